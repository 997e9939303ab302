/*
 * Robolectric tests for the scan screen's scanner, camera and analytics, with the outcomes read
 * mostly from ShadowLog entries. startScanScreen clears the log, starts the screen and waits until
 * both the server's permission answer and the scanner's init result have been logged. Further
 * tests call the camera's static size chooser and the scanner's failure-text mapping directly.
 * tearDown puts the static Host staging flag and host property back, since they would otherwise
 * carry over into later tests.
 */
package com.xiaomi.finance.identity.ui;

import static com.megvii.idcardquality.IDCardQualityResult.IDCardFailedType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.widget.TextView;

import com.megvii.idcardquality.IDCardQualityResult.IDCardFailedType;
import com.megvii.idcardquality.bean.IDCardAttr.IDCardSide;
import com.xiaomi.finance.common.net.Host;
import com.xiaomi.finance.identity.Device;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.camera.CameraManager;
import com.xiaomi.finance.identity.model.ScanIdCardManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The scan screen's scanner, camera and analytics parts. */
@RunWith(RobolectricTestRunner.class)
public class VerifyIdentityScannerTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Device.startServer();
        Device.signIn();
        Device.grant(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        Host.isStaging = false;
        System.clearProperty(Host.PROPERTY_HOST);
        mServer.stop();
    }

    private static boolean logged(String tag, String prefix) {
        // True when any entry under the tag begins with the prefix; the scanner's init result is
        // matched this way.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(prefix));
    }

    /** Starts the screen and waits for the permission answer and the scanner's init. */
    private static Activity startScanScreen() {
        // Clearing the log first stops entries from an earlier start from satisfying the waits
        // below.
        ShadowLog.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyIdentityActivity.class)
                .putExtra("partnerId", "P").putExtra("logId", "L").putExtra("isBind", true);
        Activity activity = Robolectric.buildActivity(VerifyIdentityActivity.class, intent).setup().get();
        Device.await(() -> logged("Identity", "getPermission onResponse:")
                && logged("Identity", "ScanIdCardManager init result:"));
        return activity;
    }

    @Test
    public void licenceIsRefusedSoNoScanStarts() {
        Activity activity = startScanScreen();
        // The licence check is refused here, so init logs false and no front-side scan is started.
        assertTrue(logged("LicenseManager", "licence refused"));
        assertTrue(logged("Identity", "ScanIdCardManager init result:false"));
        // The permission was given (the screen stays), yet the front scan never starts.
        assertFalse(activity.isFinishing());
        assertFalse(logged("ScanIdCardModel", "scanFrontSide"));
        // With no scan running, the result title stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.scan_result_title)).getText().toString());
    }

    @Test
    public void cameraOpensWithPreviewSize1280x720WhenSurfaceAppears() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // 1280x720 is added to the supported sizes; the assertion below reads the same Parameters
        // object, so the test relies on the screen's camera using it.
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        camera.release();
        TextureView preview = startScanScreen().findViewById(R.id.preview);
        SurfaceTexture surface = new SurfaceTexture(0);

        // A portrait 1080x1920 surface appearing makes the screen open the camera and pick its
        // preview size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        assertEquals(camera.new Size(1280, 720), parameters.getPreviewSize());
        assertEquals(camera.new Size(1280, 720), CameraManager.getInstance().getCameraPreviewSize());
        // Destroying the surface closes the camera, as the CameraManager log line confirms.
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        assertTrue(logged("CameraManager", "Camera is closed"));
    }

    private static void pressHome(Activity activity) {
        // The home item is handled by the fragment in the content container; it must report the
        // item as handled and finish the screen.
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                .onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenEventIsRecordedWithCommonParamsUnlessStaging() {
        // Device model and build incremental are faked so the event's common parameters are known
        // values.
        ShadowBuild.setDevice("dev1");
        ShadowBuild.setVersionIncremental("V9");
        pressHome(startScanScreen());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("MiStat");
        // Exactly one event is logged under the analytics tag when the screen is left through the
        // home item.
        assertEquals(1, events.size());
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("recordCountEvent category=identity key=click_scanning"));
        assertTrue(event, event.contains("partnerId=P") && event.contains("model=dev1")
                && event.contains("system_version=V9"));

        // With staging on, no event is recorded; the log was cleared by startScanScreen, so the
        // list is empty.
        Host.isStaging = true;
        pressHome(startScanScreen());
        assertTrue(ShadowLog.getLogsForTag("MiStat").isEmpty());
    }

    @Test
    public void nearestRatioSizePrefers1280x720ThenNearestRatioThenWidth() {
        Camera camera = Shadow.newInstanceOf(Camera.class);
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(camera.new Size(640, 480),
                camera.new Size(1920, 1080), camera.new Size(1280, 960)));
        // A portrait 1080x1920 surface is compared as 1920x1080.
        assertEquals(camera.new Size(1920, 1080),
                CameraManager.getNearestRatioSize(sizes, 1080, 1920, true));
        // Unswapped, 4:3 is nearest, and of the two 4:3 sizes the wider wins.
        assertEquals(camera.new Size(1280, 960),
                CameraManager.getNearestRatioSize(sizes, 1080, 1920, false));
        // 1280x720 now wins even though 960x1280 compared as 1280x960 is an exact 4:3 match with
        // 1280x960, so that preferred size comes before ratio.
        sizes.add(camera.new Size(1280, 720));
        assertEquals(camera.new Size(1280, 720),
                CameraManager.getNearestRatioSize(sizes, 960, 1280, true));
    }

    @Test
    public void failureTypesMapToTheirTextsAndWrongSideNamesTheOtherSide() {
        Context context = RuntimeEnvironment.getApplication();
        // The second constructor argument is null; only the text mapping is used here.
        ScanIdCardManager manager = new ScanIdCardManager(context, null);
        IDCardFailedType[] types = {QUALITY_FAILED_TYPE_NOIDCARD, QUALITY_FAILED_TYPE_BLUR,
                QUALITY_FAILED_TYPE_BRIGHTNESSTOOHIGH, QUALITY_FAILED_TYPE_BRIGHTNESSTOOLOW,
                QUALITY_FAILED_TYPE_OUTSIDETHEROI, QUALITY_FAILED_TYPE_SIZETOOLARGE,
                QUALITY_FAILED_TYPE_SIZETOOSMALL, QUALITY_FAILED_TYPE_SPECULARHIGHLIGHT,
                QUALITY_FAILED_TYPE_TILT, QUALITY_FAILED_TYPE_SHADOW};
        int[] texts = {R.string.verify_scan_failed_type_no_id, R.string.verify_scan_failed_type_blur,
                R.string.verify_scan_failed_type_brightness_too_high,
                R.string.verify_scan_failed_type_brightness_too_low,
                R.string.verify_scan_failed_type_outside_the_roi,
                R.string.verify_scan_failed_type_size_too_large,
                R.string.verify_scan_failed_type_size_too_small,
                R.string.verify_scan_failed_type_specular_high_light,
                R.string.verify_scan_failed_type_tilt, R.string.verify_scan_failed_type_shadow};
        for (int i = 0; i < types.length; i++) {
            // These ten failure types give the same text whichever side is being scanned; back is
            // passed as the side.
            assertEquals(context.getString(texts[i]),
                    manager.errorType2HumanStr(types[i], IDCardSide.IDCARD_SIDE_BACK));
        }
        // A wrong-side failure names the other side: scanning the front gives the wrong_side_back
        // text, and scanning the back gives wrong_side_front.
        assertEquals(context.getString(R.string.verify_scan_failed_type_wrong_side_back),
                manager.errorType2HumanStr(QUALITY_FAILED_TYPE_WRONGSIDE, IDCardSide.IDCARD_SIDE_FRONT));
        assertEquals(context.getString(R.string.verify_scan_failed_type_wrong_side_front),
                manager.errorType2HumanStr(QUALITY_FAILED_TYPE_WRONGSIDE, IDCardSide.IDCARD_SIDE_BACK));
    }
}

/*
 * Robolectric tests drive the capture screen through photographing both card sides, uploading each
 * to a stub server, committing, and handling the result screen. setUp starts a fresh server, signs
 * in and grants account, camera and storage permissions; tearDown stops the server.
 * photographBothSides answers the camera intents with a red and then a blue JPEG, waiting for the
 * back and commit buttons to become enabled, which marks each upload as finished. The tests cover
 * a successful commit passed back to the caller, a commit made after the server has been stopped,
 * and an upload rejected because of an unknown process id.
 */
package com.xiaomi.finance.identity.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.xiaomi.finance.identity.Device;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.data.VerifyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubserver.StubServer;

/** Both sides photographed by the camera app, uploaded and committed. */
@RunWith(RobolectricTestRunner.class)
public class ImageCaptureActivityTest {
    /**
     * A new server is started for each test and stopped in tearDown, so a test can stop it early
     * to simulate network failure.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Device.startServer();
        Device.signIn();
        Device.grant(GET_ACCOUNTS, CAMERA, WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps its roots in a static cache, but each test has a new files folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static ImageCaptureActivity start(String processId) {
        // A null processId is still put as an extra; the tests pass a string only when they want
        // the upload refused.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCaptureActivity.class)
                .putExtra("partnerId", "P").putExtra("processId", processId)
                .putExtra("isBind", true);
        // setup() takes the activity through create, start and resume, so it has already launched
        // its first camera intent.
        return Robolectric.buildActivity(ImageCaptureActivity.class, intent).setup().get();
    }

    /** Both sides photographed and uploaded; returns the commit button, enabled. */
    private static View photographBothSides(ImageCaptureActivity activity) throws Exception {
        // nextStarted returns the camera intent the screen launched, and takePhoto answers it with
        // a red JPEG.
        Device.takePhoto(activity, Device.nextStarted(activity), Device.jpeg(Color.RED));
        View back = activity.findViewById(R.id.shoot_back_button);
        // The back button is enabled only after the front upload completes; await polls until it
        // is enabled.
        Device.await(back::isEnabled);
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());

        // Clicking back launches a second camera intent, which the next nextStarted call picks up.
        back.performClick();
        Device.takePhoto(activity, Device.nextStarted(activity), Device.jpeg(Color.BLUE));
        View commit = activity.findViewById(R.id.commit_button);
        Device.await(commit::isEnabled);
        return commit;
    }

    @Test
    public void photographsUploadsAndCommitsBothSides() throws Exception {
        ImageCaptureActivity activity = start(null);
        photographBothSides(activity).performClick();

        Intent shown = Device.nextStarted(activity);
        // 200 is the success code handed to the result screen in the verifyResult extra.
        assertEquals(200, ((VerifyResult) shown.getParcelableExtra("verifyResult")).getErrorCode());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shown).setup().get();
        assertTrue(Device.texts(result.getWindow().getDecorView())
                .contains(result.getString(R.string.verify_identity_result_success)));
        result.findViewById(R.id.bt_complete).performClick();
        // The result screen's own result code is fed back to the capture screen as if it had
        // returned from startActivityForResult.
        shadowOf(activity).receiveResult(shown, shadowOf(result).getResultCode(), null);

        // The capture screen then reports RESULT_OK with a successful VerifyResult to its caller
        // and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        VerifyResult returned = shadowOf(activity).getResultIntent().getParcelableExtra("verifyResult");
        assertTrue(returned.isSuccess());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCommitShowsTheNetworkResult() throws Exception {
        ImageCaptureActivity activity = start(null);
        View commit = photographBothSides(activity);
        // Stopping the server after both uploads makes only the commit request fail; the result
        // screen then gets error code -1.
        mServer.stop();
        commit.performClick();

        Intent shown = Device.nextStarted(activity);
        assertEquals(-1, ((VerifyResult) shown.getParcelableExtra("verifyResult")).getErrorCode());
    }

    @Test
    public void failedUploadOffersUploadAgainOrClose() throws Exception {
        // The stub server did not issue this process id, so the first upload fails and the failure
        // dialog appears.
        ImageCaptureActivity activity = start("not-from-the-server");
        Device.takePhoto(activity, Device.nextStarted(activity), Device.jpeg(Color.RED));
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.verify_upload_failed),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.re_upload),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the negative button, after which result
        // code 10 is set and the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

package com.xiaomi.finance.identity.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.finance.identity.Device;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.data.VerifyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The entry screen signs in and hands over to the verify screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * processId is present but empty, and the verify screen is expected to receive it as "" rather
     * than null.
     */
    private static final Uri URI = Uri.parse("identity://verify?partnerId=P&processId=&isBind=true");

    private static MainActivity start(Uri uri) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
    }

    @Test
    public void opensVerifyScreenAndPassesItsResultOn() {
        // Granting and signing in before the screen starts lets it go straight to the verify
        // screen.
        Device.grant(GET_ACCOUNTS, CAMERA);
        Device.signIn();
        MainActivity main = start(URI);

        Intent verify = Device.nextStarted(main);
        assertEquals(VerifyIdentityActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("P", verify.getStringExtra("partnerId"));
        assertEquals("", verify.getStringExtra("processId"));
        assertTrue(verify.getBooleanExtra("isBind", false));

        Intent result = new Intent().putExtra("verifyResult", new VerifyResult(200, null));
        // Simulates the verify screen returning; the same Intent object must come back as this
        // screen's result (assertSame).
        shadowOf(main).receiveResult(verify, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertSame(result, shadowOf(main).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedPermissionSignInRetryAndMissingUri() {
        MainActivity denied = start(URI);
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        // One result per requested permission, all denied, so the screen gives up and finishes.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(denied.isFinishing());

        Device.grant(GET_ACCOUNTS, CAMERA);
        MainActivity signIn = start(URI);
        Device.signIn(); // the user signs in, but no authenticator of the account type answers
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signIn.getString(R.string.alert_msg_add_account_error),
                shadowOf(retry).getMessage().toString());
        // The positive button retries, and this time the verify screen is started.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VerifyIdentityActivity.class.getName(),
                Device.nextStarted(signIn).getComponent().getClassName());

        // Built without an intent URI, the screen ends with result code 12.
        MainActivity noUri = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(12, shadowOf(noUri).getResultCode());
        assertTrue(noUri.isFinishing());
    }
}

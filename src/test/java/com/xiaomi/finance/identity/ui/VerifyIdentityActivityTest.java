/*
 * Robolectric tests for the verify screen's start-up, with a stub server running during each test.
 * With an account signed in and partner P, the screen asks the server for permission and its
 * presenter keeps the returned processId next to the partnerId. Without an account it shows an
 * account-changed dialog and then finishes with result code 12; without a partner it shows a toast
 * and ends with 12 straight away.
 */
package com.xiaomi.finance.identity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.finance.identity.Device;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.presenter.VerifyIdentityPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The scan screen gets a process from the server before scanning. */
@RunWith(RobolectricTestRunner.class)
public class VerifyIdentityActivityTest {
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Device.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static VerifyIdentityActivity start(String partnerId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyIdentityActivity.class)
                .putExtra("partnerId", partnerId).putExtra("isBind", true);
        // No processId extra is set, so the screen has to obtain one from the server.
        return Robolectric.buildActivity(VerifyIdentityActivity.class, intent).setup().get();
    }

    @Test
    public void asksServerForPermissionAndKeepsProcessId() {
        Device.signIn();
        VerifyIdentityActivity activity = start("P");
        // The presenter is reached through the private fields mFragment and mPresenter; renaming
        // either breaks this test.
        VerifyIdentityPresenter presenter = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mFragment"), "mPresenter");
        // The permission request is asynchronous, so the test waits until the presenter's extras
        // hold a non-empty processId.
        Device.await(() -> !TextUtils.isEmpty(presenter.getExtras().getString("processId")));
        assertEquals("P", presenter.getExtras().getString("partnerId"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingAccountOrPartnerEndsWith12() {
        // No sign-in in this test, so the screen finds no account.
        VerifyIdentityActivity noAccount = start("P");
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog changed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(noAccount.getString(R.string.error_account_changed),
                shadowOf(changed).getMessage().toString());
        // The screen finishes some time after the dialog appears, so the test waits for that
        // before reading the code.
        Device.await(noAccount::isFinishing);
        assertEquals(12, shadowOf(noAccount).getResultCode());

        Device.signIn();
        VerifyIdentityActivity noPartner = start(null);
        // A null partner is rejected during setup itself: the toast and the result code are
        // already set when start returns.
        assertEquals(noPartner.getString(R.string.permission_exception),
                ShadowToast.getTextOfLatestToast());
        assertEquals(12, shadowOf(noPartner).getResultCode());
        assertTrue(noPartner.isFinishing());
    }
}

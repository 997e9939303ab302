package com.xiaomi.finance.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiuiAccountManagerTest {

    @Test
    public void badTokenIsInvalidatedAndRetriedOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(context);
        Account account = new Account("10001", "com.xiaomi");
        am.addAccountExplicitly(account, null, null);
        // with an authenticator, a missing token is answered with its sign-in intent, no token
        shadowOf(am).addAuthenticator("com.xiaomi");
        IAccountManager manager = AccountManagerFactory.createAccountManager();

        // not of the form serviceToken,security: invalidated, fetched once more (no token), given
        // up; giving up resets the count, so the second bad token is invalidated as well
        for (int i = 0; i < 2; i++) {
            am.setAuthToken(account, "identity-api", "broken");
            assertNull(manager.loadAccountInfo(context));
            assertNull(am.peekAuthToken(account, "identity-api"));
        }

        am.setAuthToken(account, "identity-api", "tok,sec");
        AccountInfo info = manager.loadAccountInfo(context);
        assertEquals("10001", info.getUserId());
        assertEquals("tok", info.getServiceToken());
        assertEquals("tok,sec", info.getAuthToken());
    }
}

/*
 * Runs HttpClient requests against a stub server that the Host system property points at. Each
 * test gets a fresh server and may sign in an account, then polls the main looper until the
 * request's single callback arrives. The tests check that account cookies reach the server, that a
 * missing account and an unknown path both fail with their codes, and that cancelling a request
 * whose answer is already posted suppresses the callback.
 */
package com.xiaomi.finance.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.xiaomi.finance.identity.data.Response;
import com.xiaomi.finance.identity.net.request.AuthRequest;
import com.xiaomi.finance.identity.net.request.GetPermissionRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private StubServer mServer;
    private Context mContext;
    private HttpClient mClient;

    /** Records the one callback a request gets. */
    private static class Result implements RequestCallback<Response> {
        /**
         * Only one of the two fields is set, depending on which callback fires.
         */
        Response data;
        ErrorInfo err;

        @Override
        public void onResponse(Response data) {
            this.data = data;
        }

        @Override
        public void onFailed(ErrorInfo err) {
            this.err = err;
        }

        boolean done() {
            return data != null || err != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and baseUrl reports it.
        mServer = new StubServer(0, "Zhang San");
        System.setProperty(Host.PROPERTY_HOST, mServer.baseUrl());
        mContext = RuntimeEnvironment.getApplication();
        mClient = HttpClient.getInstance(mContext);
    }

    @After
    public void tearDown() {
        // Cleared so that later tests do not send requests to this stopped server.
        System.clearProperty(Host.PROPERTY_HOST);
        mServer.stop();
    }

    private void signIn() {
        Account account = new Account("10001", "com.xiaomi");
        AccountManager am = AccountManager.get(mContext);
        am.addAccountExplicitly(account, null, null);
        // The token has the form serviceToken,security, so the request's serviceToken cookie
        // becomes "tok".
        am.setAuthToken(account, "identity-api", "tok,sec");
    }

    /**
     * Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
     * callbacks posted there run. On a timeout it still returns the result, and the caller's
     * asserts then fail.
     */
    private Result run(AuthRequest<Response> request, Result result) throws InterruptedException {
        mClient.enqueue(request);
        for (int i = 0; i < 500 && !result.done(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void authRequestCarriesAccountCookies() throws Exception {
        signIn();
        Result result = new Result();
        GetPermissionRequest request = new GetPermissionRequest("log", "P1", result);
        run(request, result);

        assertNull(result.err);
        // the stub server refuses a request without both cookies
        assertTrue(result.data.isSuccess());
        assertNotNull(result.data.getProcessId());
        // userId comes from the account name and serviceToken from the part of the auth token
        // before the comma.
        assertEquals("10001", request.getCookies().get("userId"));
        assertEquals("tok", request.getCookies().get("serviceToken"));
    }

    @Test
    public void failuresAndCancel() throws Exception {
        Result result = new Result();
        // No account is signed in yet, so the request fails with CODE_NO_ACCOUNT, which is read
        // from the error's toString text.
        run(new GetPermissionRequest("log", "P1", result), result);
        assertNull(result.data);
        assertTrue(result.err.toString().contains("code=" + ErrorInfo.CODE_NO_ACCOUNT));

        signIn();
        result = new Result();
        // The stub server does not serve this path, and its HTTP status comes back as the error
        // code.
        run(new AuthRequest<>(0, "no/such/path", TypeToken.get(Response.class), result), result);
        assertNull(result.data);
        assertTrue(result.err.toString().contains("code=404"));

        // a request whose answer is already on its way to the main thread gets no callback
        result = new Result();
        GetPermissionRequest request = new GetPermissionRequest("log", "P1", result);
        mClient.enqueue(request);
        // Loops while the main looper is idle, so it stops as soon as the answer has been posted
        // there but before that post runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        mClient.cancel(request);
        // A null request must not throw.
        mClient.cancel(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(result.done());
    }
}

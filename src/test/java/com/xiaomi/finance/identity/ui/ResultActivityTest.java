/*
 * Robolectric tests check, for each VerifyResult error code, the texts the result screen shows,
 * the result code each button sets and the intent it starts. A stub server runs for each test,
 * with an account signed in and permissions granted. For 100009 the account is first bound to a
 * card by sending the app's own permission, upload and commit requests, so the screen can query
 * the bound name from the server. Codes covered: 200 success, -1 network failure, 100009 account
 * already bound, 100010 identity bound to another account.
 */
package com.xiaomi.finance.identity.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.xiaomi.finance.common.net.ErrorInfo;
import com.xiaomi.finance.common.net.HttpClient;
import com.xiaomi.finance.common.net.RequestCallback;
import com.xiaomi.finance.common.net.request.BaseRequest;
import com.xiaomi.finance.identity.Device;
import com.xiaomi.finance.identity.R;
import com.xiaomi.finance.identity.data.CardSide;
import com.xiaomi.finance.identity.data.Response;
import com.xiaomi.finance.identity.data.VerifyResult;
import com.xiaomi.finance.identity.net.request.CommitRequest;
import com.xiaomi.finance.identity.net.request.GetPermissionRequest;
import com.xiaomi.finance.identity.net.request.UploadRequest;
import com.xiaomi.finance.identity.util.IdentityConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Function;

import stubserver.StubServer;

/** The result screen's texts and buttons per error code. */
@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    /**
     * Extra key under which the hybrid web screen receives its URL; the link and clearing buttons
     * are checked through it.
     */
    private static final String URL_EXTRA = "com.miui.sdk.hybrid.extra.URL";
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Device.startServer();
        Device.signIn();
        Device.grant(GET_ACCOUNTS, CAMERA);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static String s(int id, Object... args) {
        // Formats a string resource with the given arguments, as the screen does for the name and
        // link placeholders.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static ResultActivity show(int code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("verifyResult", new VerifyResult(code, null));
        // Only the error code is set; the second VerifyResult argument is null in every case.
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static List<String> texts(Activity activity) {
        // The screen's visible texts in layout order, compared as a whole list so an extra or
        // reordered text fails.
        return Device.texts(activity.getWindow().getDecorView());
    }

    /**
     * Every button tested here both sets a result code and finishes the screen.
     */
    private static void assertClickGives(Activity activity, int buttonId, int resultCode) {
        activity.findViewById(buttonId).performClick();
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void successAndNetworkError() {
        ResultActivity success = show(200);
        assertEquals(asList(s(R.string.verify_identity_result_success),
                s(R.string.verify_identity_result_success_desc), s(R.string.complete)), texts(success));
        // Complete gives 31; for -1, rescan gives 30.
        assertClickGives(success, R.id.bt_complete, 31);

        ResultActivity network = show(-1);
        assertEquals(asList(s(R.string.verify_identity_result_failed),
                s(R.string.verify_identity_result_failed_desc_network_exception),
                s(R.string.rescan)), texts(network));
        assertClickGives(network, R.id.bt_rescan, 30);
    }

    @Test
    public void accountBoundToAnotherIdentityShowsTheQueriedName() {
        bindAccountToCard();
        ResultActivity activity = show(100009);
        TextView hint = activity.findViewById(R.id.clear_identity_hint);
        // The hint is filled in asynchronously once the server returns the bound name, so the test
        // waits for the name to appear.
        Device.await(() -> hint.getText().toString().contains(Device.NAME));

        String link = s(R.string.clear_identity_info);
        assertEquals(asList(s(R.string.verify_identity_result_failed),
                s(R.string.verify_identity_result_failed_desc_xiaomi_id_has_bound, Device.NAME),
                s(R.string.verify_identity_result_failed_hint_xiaomi_id_has_bound, Device.NAME, link),
                s(R.string.rescan)), texts(activity));
        Spanned text = (Spanned) hint.getText();
        // Takes the first clickable span; its range must cover exactly the link text that was
        // formatted into the hint.
        ClickableSpan span = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(link, text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());

        // Clicking the link opens the hybrid screen at the clear-identity URL and finishes this
        // screen.
        span.onClick(hint);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(IdentityConstants.URL_CLEAR_IDENTITY_INFO, web.getStringExtra(URL_EXTRA));
        assertTrue(activity.isFinishing());
        // A fresh screen is built because the previous one has already finished.
        assertClickGives(show(100009), R.id.bt_rescan, 30);
    }

    @Test
    public void identityBoundToAnotherAccountOffersSignInOrClearing() {
        ResultActivity signIn = show(100010);
        assertEquals(asList(s(R.string.verify_identity_result_failed),
                s(R.string.verify_identity_result_failed_desc_identity_has_bound),
                s(R.string.hint_1_question), s(R.string.hint_1_answer),
                s(R.string.hint_2_question), s(R.string.hint_2_answer),
                s(R.string.login_original_account), s(R.string.clear_identity)), texts(signIn));
        // Both the login and the clearing buttons set 32; login also opens the account sync
        // settings action.
        assertClickGives(signIn, R.id.bt_login, 32);
        assertEquals("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS",
                shadowOf(signIn).getNextStartedActivity().getAction());

        ResultActivity clear = show(100010);
        assertClickGives(clear, R.id.bt_clear_identity_anonymous, 32);
        assertEquals(IdentityConstants.URL_CLEAR_IDENTITY_ANONYMOUS,
                shadowOf(clear).getNextStartedActivity().getStringExtra(URL_EXTRA));
    }

    /** Binds the signed-in account to a card through the app's own requests. */
    private static void bindAccountToCard() {
        // The permission request returns the process id that the uploads and the commit must
        // carry.
        String processId = send(cb -> new GetPermissionRequest("P", "P", cb)).getProcessId();
        // A plain green 160x100 bitmap serves as both sides; the commit with bind true must return
        // 200.
        Bitmap card = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.GREEN);
        send(cb -> new UploadRequest(processId, "P", CardSide.FRONT, card, cb));
        send(cb -> new UploadRequest(processId, "P", CardSide.BACK, card, cb));
        assertEquals(200, send(cb -> new CommitRequest(processId, "P", true, cb)).getErrorCode());
    }

    private static Response send(Function<RequestCallback<Response>, BaseRequest<Response>> request) {
        // A one-element array lets the anonymous callback store the response in a captured final
        // variable.
        Response[] response = new Response[1];
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).enqueue(request.apply(
                new RequestCallback<Response>() {
                    @Override
                    public void onResponse(Response data) {
                        response[0] = data;
                    }

                    @Override
                    public void onFailed(ErrorInfo err) {
                        // Any failed request raises an AssertionError carrying the error's text.
                        throw new AssertionError(err.toString());
                    }
                }));
        // enqueue returns at once; polling until the callback has stored a response makes send
        // synchronous.
        Device.await(() -> response[0] != null);
        return response[0];
    }
}

/*
 * Robolectric tests for the hybrid web screen. It is started by its intent action, as the app
 * starts it, and the test first checks that the manifest resolves that action to HybridActivity.
 * It must load the given URL in a WebView with JavaScript enabled and title itself with
 * default_title, or with the app name when no title is given. The dialPhone method of the page's
 * JavaScript object is also called through reflection: it opens the dialer only for a non-empty
 * number.
 */
package com.xiaomi.finance.identity.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xiaomi.finance.identity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {
    /**
     * The URL is only checked as the last one loaded, not fetched.
     */
    private static final String URL = "http://127.0.0.1/help.html";

    /** Starts the screen the way the system does: by the action the app sends. */
    private static HybridActivity start(String title) {
        Context context = RuntimeEnvironment.getApplication();
        // The package is set so the action resolves within this app only.
        Intent intent = new Intent("com.xiaomi.finance.identity.intent.action.HYBRID")
                .setPackage(context.getPackageName())
                .putExtra("com.miui.sdk.hybrid.extra.URL", URL)
                .putExtra("default_title", title);
        assertEquals(HybridActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
    }

    private static WebView webView(HybridActivity activity) {
        // The WebView is the first child of the hybrid view container.
        return (WebView) ((ViewGroup) activity.findViewById(miui.R.id.hybrid_view)).getChildAt(0);
    }

    @Test
    public void showsUrlWithGivenTitleOrAppName() {
        HybridActivity activity = start("Help");
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals("Help", activity.getActionBar().getTitle());

        // With a null default_title the title falls back to the app name.
        activity = start(null);
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
    }

    @Test
    public void dialPhoneOpensDialerOnlyForNumber() throws Exception {
        HybridActivity activity = start("Help");
        // The object registered on the WebView under the name jsObj, as a page's script would
        // reach it.
        Object jsObj = shadowOf(webView(activity)).getJavascriptInterface("jsObj");
        Method dialPhone = jsObj.getClass().getMethod("dialPhone", String.class);
        // setAccessible lets the reflective call go through even when the interface's class is not
        // public.
        dialPhone.setAccessible(true);

        dialPhone.invoke(jsObj, "");
        // Idling the main looper runs any posted work, so an activity started this way would
        // already be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialPhone.invoke(jsObj, "10086");
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is passed on as a tel: URI in an ACTION_DIAL intent.
        assertEquals("tel:10086", dial.getDataString());
    }
}

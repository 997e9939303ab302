/*
 * Opens a web page in the MIUI hybrid activity, titles its action bar from the launching intent,
 * and gives the page a JavaScript bridge that can open the phone dialer. Callers go through
 * startHybrid, which packs the URL and title into the intent that getContentView reads while it
 * sets up the view.
 */
package com.xiaomi.finance.identity.ui.hybrid;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.xiaomi.finance.identity.R;

import miui.app.ActionBar;
import miui.hybrid.HybridSettings;
import miui.hybrid.HybridView;

public class HybridActivity extends miui.hybrid.HybridActivity {

    private static final String HYBRID_EXTRA_KEY_DEFAULT_TITLE = "default_title";

    /**
     * Extras are copied first, so the URL and title put afterwards replace any same-named keys in
     * them. The package is pinned to the calling app, so only its own handler for the action is
     * matched.
     */
    public static void startHybrid(Fragment fragment, String uriString, String title, Bundle extras) {
        Intent intent = new Intent("com.xiaomi.finance.identity.intent.action.HYBRID");
        intent.setPackage(fragment.getActivity().getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.miui.sdk.hybrid.extra.URL", uriString);
        intent.putExtra(HYBRID_EXTRA_KEY_DEFAULT_TITLE, title);
        fragment.startActivity(intent);
    }

    @Override
    protected View getContentView() {
        View view = super.getContentView();
        initHybridView(view);
        initTitle();
        return view;
    }

    private void initTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A missing or empty title extra falls back to the app name.
            if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra(HYBRID_EXTRA_KEY_DEFAULT_TITLE))) {
                actionBar.setTitle(getIntent().getStringExtra(HYBRID_EXTRA_KEY_DEFAULT_TITLE));
            } else {
                actionBar.setTitle(R.string.app_name);
            }
        }
    }

    /**
     * Points the hybrid base class at the hybrid_config XML resource.
     */
    protected int getConfigResId() {
        return R.xml.hybrid_config;
    }

    private void initHybridView(View view) {
        HybridView hybridView = (HybridView) view.findViewById(miui.R.id.hybrid_view);
        HybridSettings hybridSettings = hybridView.getSettings();
        hybridSettings.setUseWideViewPort(true);
        hybridSettings.setDomStorageEnabled(true);
        hybridSettings.setJavaScriptEnabled(true);
        // Pages reach the bridge under the name jsObj, for example jsObj.dialPhone(number).
        hybridView.addJavascriptInterface(new JsObject(), "jsObj");
    }

    private class JsObject {
        @JavascriptInterface
        public void dialPhone(final String phoneNumber) {
            // The dialer is started from the UI thread, and a null or empty number does nothing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // ACTION_DIAL only opens the dialer with the number filled in, and the
                        // user still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL
                                , Uri.parse("tel:" + phoneNumber));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });

        }
    }
}

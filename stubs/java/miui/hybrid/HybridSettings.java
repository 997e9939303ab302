// Stands in for the phone framework's miui.hybrid.HybridSettings: the settings of the WebView
// inside a HybridView.
package miui.hybrid;

import android.webkit.WebSettings;

public class HybridSettings {
    private WebSettings mWebSettings;

    HybridSettings(WebSettings webSettings) {
        mWebSettings = webSettings;
    }

    public void setUseWideViewPort(boolean use) {
        mWebSettings.setUseWideViewPort(use);
    }

    public void setDomStorageEnabled(boolean flag) {
        mWebSettings.setDomStorageEnabled(flag);
    }

    public void setJavaScriptEnabled(boolean flag) {
        mWebSettings.setJavaScriptEnabled(flag);
    }
}

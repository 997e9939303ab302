// Stands in for the phone framework's miui.hybrid.HybridView: a view holding a WebView that shows
// the page.
package miui.hybrid;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Wraps one full-size WebView and passes settings, script interfaces and page loads to it.
 */
public class HybridView extends FrameLayout {
    private WebView mWebView;

    public HybridView(Context context) {
        super(context);
        mWebView = new WebView(context);
        addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public HybridSettings getSettings() {
        return new HybridSettings(mWebView.getSettings());
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }
}

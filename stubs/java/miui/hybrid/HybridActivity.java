// Stands in for the phone framework's miui.hybrid.HybridActivity: an activity showing a
// HybridView that loads the page named by its intent when its config allows it.
package miui.hybrid;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import miui.app.Activity;

public class HybridActivity extends Activity {
    private static final String TAG = "HybridActivity";
    private static final String EXTRA_URL = "com.miui.sdk.hybrid.extra.URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // Loaded once the content view is set up, so the settings and script interfaces that
        // subclasses add in getContentView apply to the first page.
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (!TextUtils.isEmpty(url) && isAllowed(url, getConfigResId())) {
            HybridView hybridView = (HybridView) findViewById(miui.R.id.hybrid_view);
            hybridView.loadUrl(url);
        }
    }

    protected View getContentView() {
        FrameLayout contentView = new FrameLayout(this);
        HybridView hybridView = new HybridView(this);
        hybridView.setId(miui.R.id.hybrid_view);
        contentView.addView(hybridView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return contentView;
    }

    /**
     * The xml resource holding the config; 0 when there is none.
     */
    protected int getConfigResId() {
        return 0;
    }

    /**
     * Whether the config lets the page load: an access element whose origin is "*" or begins the
     * url. Without a config every page loads.
     */
    private boolean isAllowed(String url, int configResId) {
        if (configResId == 0) {
            return true;
        }
        XmlResourceParser parser = getResources().getXml(configResId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "access".equals(parser.getName())) {
                    String origin = parser.getAttributeValue(null, "origin");
                    if ("*".equals(origin) || (origin != null && url.startsWith(origin))) {
                        return true;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "failed to read hybrid config", e);
        } finally {
            parser.close();
        }
        Log.w(TAG, "page not allowed by the hybrid config: " + url);
        return false;
    }
}

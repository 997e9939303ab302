// Stands in for the cloud SDK's CloudUtils: the host rewrite (from the system property
// "micloud.host", e.g. "http://127.0.0.1:8090"), the user agent and the redirect a body asks for.
package com.xiaomi.micloudsdk.request.utils;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class CloudUtils {
    private static final String HOST_PROPERTY = "micloud.host";
    private static final int MAX_REDIRECT_COUNT = 15;

    public static boolean shouldUpdateHost() {
        return !TextUtils.isEmpty(System.getProperty(HOST_PROPERTY));
    }

    /**
     * Puts the scheme and host of the setting in place of the url's; path and query stay. The flag
     * is not used by this stand-in.
     */
    public static String updateRequestHost(String url, boolean isSecure) {
        String host = System.getProperty(HOST_PROPERTY);
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        Uri target = Uri.parse(host);
        return uri.buildUpon().scheme(target.getScheme())
                .encodedAuthority(target.getEncodedAuthority()).build().toString();
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return TextUtils.isEmpty(agent) ? "MiCloudSdk" : agent;
    }

    /**
     * Returns the location of a body of the form {"code":302,"data":{"redirectUrl":...}}, else
     * null. Throws once redirectCount reaches 15.
     */
    public static String checkRedirect(String response, int redirectCount) throws IOException {
        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            return null;
        }
        JSONObject data = obj.optJSONObject("data");
        if (obj.optInt("code") != 302 || data == null
                || TextUtils.isEmpty(data.optString("redirectUrl"))) {
            return null;
        }
        if (redirectCount >= MAX_REDIRECT_COUNT) {
            throw new IOException("Too many redirects: " + redirectCount);
        }
        return data.optString("redirectUrl");
    }
}

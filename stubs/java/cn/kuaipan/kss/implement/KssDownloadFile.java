// Stands in for the KSS transfer SDK's KssDownloadFile: a plain HTTP GET of the "url" given in the
// answer's "kss" object, written to the target file.
package cn.kuaipan.kss.implement;

import android.content.Context;
import android.text.TextUtils;

import cn.kuaipan.kss.KssDef;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KssDownloadFile {
    private static final int TIMEOUT_MS = 30000;

    /** Without a token the account cannot be named: 401. */
    public static HttpClientProxyHelper getDownloadProxyHelper(Context context, String userId,
            ExtendedAuthToken token) throws CloudServerException {
        if (token == null || TextUtils.isEmpty(token.authToken)) {
            throw new CloudServerException(HttpURLConnection.HTTP_UNAUTHORIZED);
        }
        return new HttpClientProxyHelper(userId, token.authToken);
    }

    public KssDef.KssAPIResult downloadFile(Context context, HttpClientProxyHelper helper,
            KssDef.OnUpDownload listener, JSONObject data, File toSave)
            throws JSONException, IOException {
        String url = data.getJSONObject("kss").getString("url");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Cookie", helper.getCookie());
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return KssDef.KssAPIResult.Error;
            }
            long total = conn.getContentLengthLong();
            long done = 0;
            try (InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(toSave)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (listener != null) {
                        listener.onProgress(done, total);
                    }
                }
            }
            return KssDef.KssAPIResult.OK;
        } finally {
            conn.disconnect();
        }
    }
}

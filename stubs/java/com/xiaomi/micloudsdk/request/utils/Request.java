// Stands in for the cloud SDK's request helper: sends a GET or form POST over HttpURLConnection,
// with the signed-in account's encrypted name as the cUserId cookie, and returns the body.
package com.xiaomi.micloudsdk.request.utils;

import android.text.TextUtils;

import com.xiaomi.micloudsdk.exception.CloudServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Request {
    private static final int TIMEOUT_MS = 30000;

    /** What the host app tells the SDK about its account. */
    public interface RequestEnv {
        /** The account name in the encrypted form the server takes as cUserId; null if none. */
        String queryEncryptedAccountName();
    }

    private static volatile RequestEnv sRequestEnv = new RequestEnv() {
        @Override
        public String queryEncryptedAccountName() {
            return null;
        }
    };

    public static void setRequestEnv(RequestEnv env) {
        sRequestEnv = env;
    }

    public static RequestEnv getRequestEnv() {
        return sRequestEnv;
    }

    public static String secureGet(String url, Map<String, String> params)
            throws IOException, CloudServerException, IllegalBlockSizeException,
            BadPaddingException {
        String query = encodeParams(params);
        if (!TextUtils.isEmpty(query)) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return request("GET", url, null);
    }

    public static String securePost(String url, Map<String, String> params)
            throws IOException, CloudServerException, IllegalBlockSizeException,
            BadPaddingException {
        return request("POST", url, encodeParams(params));
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    /** Any status but 200 becomes a CloudServerException, which reads a Retry-After. */
    private static String request(String method, String url, String body)
            throws IOException, CloudServerException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", CloudUtils.getUserAgent());
            String account = getRequestEnv().queryEncryptedAccountName();
            if (!TextUtils.isEmpty(account)) {
                conn.setRequestProperty("Cookie", "cUserId=" + account);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new CloudServerException(code, conn);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}

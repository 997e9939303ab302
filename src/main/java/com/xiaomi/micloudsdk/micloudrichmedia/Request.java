/*
 * Builds signed HTTP requests to the rich-media cloud service, sends them, and follows redirects
 * that the server announces in the decoded response body. Subclasses supply the HTTP method and
 * base parameters. getParamsWithSignature adds the extra parameters and a signature, and request()
 * places the result in the query string. request() opens the connection through getConn and, on
 * HTTP 200, passes it to connect, which reads and decodes the body and recurses on a new
 * connection when CloudUtils.checkRedirect returns a location. Server error codes recognised by
 * CloudServerException are thrown; other failures are logged and yield null.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.utils.CloudUtils;
import com.xiaomi.micloudsdk.utils.CloudCoder;
import com.xiaomi.micloudsdk.utils.MiCloudConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must provide getHttpMethod and getParams, may set mUrl to replace the default
 * endpoint, and may override sendDataInRedirect to write a body on redirected connections.
 */
abstract class Request {
    public static final int CHUNK_SIZE_WIFI = 102400;
    public static final int HTTP_REQUEST_DELAY_MS = 5000;
    /**
     * getConn uses this value for both the read timeout and the connect timeout.
     */
    public static final int HTTP_REQUEST_TIMEOUT_MS = 30000;
    public static final int CHUNK_SIZE_3G = 51200;
    public static final int CHUNK_SIZE_2G = 20480;
    /**
     * Default endpoint when mUrl is empty; before signing, getParamsWithSignature passes it
     * through String.format with the user id.
     */
    protected static final String URL_2 = MiCloudConstants.URL.URL_RICH_MEDIA_BASE + "/mic/file/v2/user/full";

    /**
     * Extra parameters from addParam; because this is a HashMap, a repeated name replaces the
     * earlier value, and its iteration order does not matter since signing sorts by name.
     */
    private final Map<String, String> mExtParams;
    protected String mUrl;

    /**
     * Returns null for an empty url, or when the URL is malformed or openConnection fails, because
     * those exceptions are only printed; a later IOException leaves a partly configured connection
     * that is still returned.
     */
    protected HttpURLConnection getConn(String url, String cookieString, int redirectCount)
            throws CloudServerException {
        if (TextUtils.isEmpty(url))
            return null;

        if (CloudUtils.shouldUpdateHost())
            url = CloudUtils.updateRequestHost(url, false);
        MiCloudRichMediaManager2.log("The connection url is:" + url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(HTTP_REQUEST_TIMEOUT_MS);
            conn.setConnectTimeout(HTTP_REQUEST_TIMEOUT_MS);
            conn.setRequestMethod(getHttpMethod());
            if (!TextUtils.isEmpty(cookieString)) {
                conn.setRequestProperty("Cookie", cookieString);
            }
            conn.setRequestProperty("User-Agent", CloudUtils.getUserAgent());
            // The first request (count 0) omits this header, and each redirect hop sends its hop
            // number, e.g. 1 on the first redirect.
            if (redirectCount > 0)
                conn.setRequestProperty("X-XIAOMI-REDIRECT-COUNT", redirectCount + "");
            conn.setRequestProperty("X-XIAOMI-SUPPORT-REDIRECT", "true");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    protected String getTargetUrl(String baseUrl, String params) {
        if (!TextUtils.isEmpty(params)) {
            return String.format("%s?%s", baseUrl, params);
        } else {
            return baseUrl;
        }
    }

    protected abstract String getHttpMethod();

    protected String getBaseUrl() {
        String baseUrl;
        if (!TextUtils.isEmpty(mUrl))
            baseUrl = mUrl;
        else
            baseUrl = URL_2;
        return baseUrl;
    }

    protected abstract List<NameValuePair> getParams(String security)
            throws UnsupportedEncodingException, IllegalBlockSizeException,
            BadPaddingException;

    public Request() {
        mUrl = null;
        mExtParams = new HashMap();
    }

    /**
     * Returns this so calls can be chained; the value is encoded with the token's security only
     * when getParamsWithSignature runs.
     */
    public Request addParam(String name, String value) {
        mExtParams.put(name, value);
        return this;
    }

    /**
     * Starts from the subclass pairs (an empty list if null), appends the encoded extra pairs,
     * copies all of them into a TreeMap so they are signed in name order, and appends the
     * signature pair only after signing, so the signature does not sign itself.
     */
    public List<NameValuePair> getParamsWithSignature(String security, String userId)
            throws UnsupportedEncodingException,
            IllegalBlockSizeException, BadPaddingException {
        List<NameValuePair> pairs = getParams(security);

        if (pairs == null) {
            pairs = new ArrayList<NameValuePair>();
        }
        NameValuePair pair;
        if (!mExtParams.isEmpty()) {
            Set<Map.Entry<String, String>> extSet = mExtParams.entrySet();
            String key, value;
            for (Map.Entry<String, String> temp : extSet) {
                key = temp.getKey();
                value = temp.getValue();

                value = CloudCoder.encodeString(security, value, "UTF-8");
                pair = new BasicNameValuePair(key, value);
                pairs.add(pair);
            }
        }
        // If two pairs share a name, the list keeps both but the map keeps only the later value,
        // so only that value is signed.
        TreeMap map = new TreeMap();
        for (NameValuePair nameValuePair : pairs) {
            map.put(nameValuePair.getName(), nameValuePair.getValue());
        }
        String baseUrl = getBaseUrl();
        String signature = CloudCoder.generateSignature(getHttpMethod(),
                String.format(baseUrl, userId), map, security);
        pairs.add(new BasicNameValuePair("signature", signature));
        return pairs;
    }


    /**
     * token must be non-null because its security value is read at once. The result is null after
     * any IO, JSON or crypto failure, after a non-200 status that is not a server error, or when a
     * redirect hop yields no body.
     */
    public JSONObject request(String userId, ExtendedAuthToken token, final String cookieString) throws CloudServerException {

        HttpURLConnection conn = null;
        JSONObject resultObj = null;
        BufferedReader br = null;
        String responseStr = "";
        try {
            List<NameValuePair> pairs = getParamsWithSignature(token.security, userId);

            String postParameters = URLEncodedUtils.format(pairs, "UTF-8");
            String baseUrl = getBaseUrl();
            String targetUrl = getTargetUrl(baseUrl,postParameters);
            conn = getConn(targetUrl, cookieString, 0);
            if (conn == null) {
                return null;
            }
            // Makes it happen
            conn.connect();

            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Redirect count 0 tells connect that this connection is already connected and its
                // status checked, so it reads the body directly.
                responseStr = connect(conn,token, cookieString, 0);
                // A redirect hop that fails without a server error code gives no body.
                if (responseStr != null) {
                    resultObj = new JSONObject(responseStr);
                }

            }else if(CloudServerException.isMiCloudServerException(statusCode)){
                throw new CloudServerException(statusCode, conn);
            } else {
                MiCloudRichMediaManager2
                        .log(String.format("The responsed message is %s, code is " +
                                        "%d",
                                conn.getResponseMessage(), statusCode));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Decoding failures in connect surface here as IllegalArgumentException; they are
            // logged and rethrown instead of being swallowed like the other errors.
            Log.d("Request","Bad base 64 exception: " + getBaseUrl() +
                    " response:" + responseStr);
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only the first connection is closed here; each redirect connection is closed inside
            // connect.
            if (conn != null) {
                // Close the connection now
                conn.disconnect();
            }
        }
        return resultObj;
    }

    /**
     * Returns the decoded body of the last hop in the redirect chain. Example: the first call
     * (count 0) finds location L, opens L with count 1, and recurses; that call connects, sends
     * data, checks the status, and returns its own decoded body unless it is redirected again.
     */
    protected String connect(HttpURLConnection conn,ExtendedAuthToken token, final String cookieString, int redirectCount) throws IOException, IllegalBlockSizeException, BadPaddingException, CloudServerException {
        if(redirectCount > 0) {
            // Connections from getConn are not yet connected; sendDataInRedirect must run after
            // connect and before getResponseCode, so the body is written before the response is
            // read.
            conn.connect();
            sendDataInRedirect(conn);
            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                if(CloudServerException.isMiCloudServerException(statusCode)){
                    throw new CloudServerException(statusCode,conn);
                }else {
                    MiCloudRichMediaManager2.log(String.format("The responsed message is %s, code is " +
                                    "%d",
                            conn.getResponseMessage(), statusCode));
                    return null;
                }

            }
        }
        // Lines are joined without separators, so the line breaks in the encoded body are dropped
        // before decoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String output;
        while ((output = br.readLine()) != null) {
            sb.append(output);
        }
        String responseStr = sb.toString();
        // An empty body is rejected before decoding, so callers get an IOException instead of an
        // empty string.
        if (TextUtils.isEmpty(responseStr)) {
            throw new IOException("empty response is invalid.");
        }
        try {
            responseStr = CloudCoder.decodeString(token.security, responseStr, "UTF-8");
        } catch (IllegalArgumentException e) {
            Log.d("Request","IllegalArgumentException Response:" + responseStr + " url:" + conn.getURL() );
            throw e;
        }

        if (!TextUtils.isEmpty(responseStr)) {
            // checkRedirect gets the current hop count along with the decoded body and returns a
            // non-empty location only when another hop is needed.
            String location = CloudUtils.checkRedirect(responseStr, redirectCount);

            if (!TextUtils.isEmpty(location)) {
                int redirectCountNew = redirectCount +1;
                HttpURLConnection connection = getConn(location, cookieString, redirectCountNew);
                if (connection == null) {
                    return null;
                }
                try {
                    responseStr = connect(connection,token, cookieString, redirectCountNew);
                } finally {
                    connection.disconnect();
                }
            }
        }
        return responseStr;
    }

    /**
     * Default does nothing; only connect calls it, and only for redirected connections.
     */
    protected void sendDataInRedirect(HttpURLConnection conn) throws IOException,
            IllegalBlockSizeException, BadPaddingException {
        return;
    }

    /**
     * Returns null when no cached file exists. Otherwise it reads the whole file into memory and
     * deletes the file in the finally block, so leftover data can be taken only once, even if
     * reading fails partway.
     */
    protected ByteArrayOutputStream getTemporaryDownloadData(Context context, String downloadFileName){
        ByteArrayOutputStream bo = null;
        // The path is the app cache directory plus the given name, the same path that
        // saveTemporaryDownloadedData writes.
        File temporaryDownloadFile = new File(context.getCacheDir() + File.separator + downloadFileName);
        if(temporaryDownloadFile.exists()){
            MiCloudRichMediaManager2.log(String.format("getTemporaryDownloadData:The temporary downloaded file %s exist", temporaryDownloadFile.getName()));
            InputStream in = null;
            try {
                in = new FileInputStream(temporaryDownloadFile);
                bo = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len = 0;
                while ((len = in.read(buff)) != -1) {
                    bo.write(buff,0,len);
                }
                bo.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(in != null){
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Deletion also runs after a read error, so bytes read before the failure are
                // returned and the rest are discarded.
                temporaryDownloadFile.delete();
            }
        }
        return bo;
    }

    /**
     * Writes the entire buffer to the cache file, replacing any earlier content. Errors are only
     * printed, so on failure the caller is not told that nothing was saved.
     */
    protected void saveTemporaryDownloadedData(Context context, ByteArrayOutputStream totalByteBuffer, String downloadFileName){
        FileOutputStream out = null;
        try {
            MiCloudRichMediaManager2.log(String.format("Save temporary downloaded data" +
                    " to file %s", downloadFileName));
            out = new FileOutputStream(context.getCacheDir() + File.separator + downloadFileName);
            out.write(totalByteBuffer.toByteArray());
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Downloads one stored file into memory. When signed, the url gets the query that
 * getParamsWithSignature builds from token.security and the user id. When resumable, bytes saved
 * from a broken earlier attempt seed the buffer, and a Range header asks for the rest: a 206
 * appends to them, a 200 starts over. The finished bytes are decoded with the hex content key when
 * one is set, and they must match the expected SHA-1 before they are returned.
 */
package com.xiaomi.micloudsdk.micloudrichmedia;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.micloudsdk.data.ExtendedAuthToken;
import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.exception.RichmediaServerFailureException;
import com.xiaomi.micloudsdk.utils.CloudCoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Downloads one stored file. The bytes are decoded with the hex content key when there is one,
 * and must match the SHA-1 the server gave.
 */
class DownloadRequest extends Request {
    /**
     * Hex string; null or empty means the bytes are returned undecoded.
     */
    private final String mCkey;
    /**
     * Compared, ignoring case, with the SHA-1 of the decoded bytes; when resumable it also keys
     * the saved partial data.
     */
    private final String mFileSha1;
    /** Keeps the bytes of a broken download in the cache dir and asks for the rest next time. */
    private final boolean mResumable;

    /**
     * Not resumable: each attempt starts with an empty buffer.
     */
    DownloadRequest(String url, String ckey, String fileSha1) {
        this(url, ckey, fileSha1, false);
    }

    DownloadRequest(String url, String ckey, String fileSha1, boolean resumable) {
        mUrl = url;
        mCkey = ckey;
        mFileSha1 = fileSha1;
        mResumable = resumable;
    }

    @Override
    protected String getHttpMethod() {
        return "GET";
    }

    @Override
    protected List<NameValuePair> getParams(String security) {
        return new ArrayList<NameValuePair>();
    }

    byte[] download(Context context, String userId, ExtendedAuthToken token, String cookie)
            throws IOException, CloudServerException, DecoderException,
            IllegalBlockSizeException, BadPaddingException, RichmediaServerFailureException {
        // Signed by default, so token must not be null on this path.
        return download(context, userId, token, cookie, true);
    }

    /**
     * A signed download carries the signature of the token's security; a public one is a plain
     * GET of the url.
     */
    byte[] download(Context context, String userId, ExtendedAuthToken token, String cookie,
            boolean signed) throws IOException, CloudServerException, DecoderException,
            IllegalBlockSizeException, BadPaddingException, RichmediaServerFailureException {
        String url = mUrl;
        // token is read only when signed is true.
        if (signed) {
            url = getTargetUrl(mUrl, URLEncodedUtils.format(
                    getParamsWithSignature(token.security, userId), "UTF-8"));
        }
        // When resumable is off or no saved data is returned, an empty buffer is used.
        ByteArrayOutputStream buffer = mResumable
                ? getTemporaryDownloadData(context, mFileSha1) : null;
        if (buffer == null) {
            buffer = new ByteArrayOutputStream();
        }
        HttpURLConnection conn = getConn(url, cookie, 0);
        if (conn == null) {
            throw new IOException("Cannot open " + mUrl);
        }
        try {
            // Must be set before getResponseCode sends the request; 5000 saved bytes give Range:
            // bytes=5000-.
            if (buffer.size() > 0) {
                conn.setRequestProperty("Range", "bytes=" + buffer.size() + "-");
            }
            int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The whole file comes again.
                buffer.reset();
            } else if (statusCode != HttpURLConnection.HTTP_PARTIAL) {
                // Any status other than 200 or 206 fails: a MiCloud server status as
                // CloudServerException, anything else as RichmediaServerFailureException.
                if (CloudServerException.isMiCloudServerException(statusCode)) {
                    throw new CloudServerException(statusCode, conn);
                }
                throw new RichmediaServerFailureException(
                        "Download failed with status " + statusCode);
            }
            InputStream in = conn.getInputStream();
            try {
                byte[] buff = new byte[8192];
                int len;
                while ((len = in.read(buff)) != -1) {
                    buffer.write(buff, 0, len);
                }
            } catch (IOException e) {
                // Only a read error in the middle of the body saves the buffer, earlier saved
                // bytes included, for the next attempt; a failed status or connection saves
                // nothing here.
                if (mResumable) {
                    saveTemporaryDownloadedData(context, buffer, mFileSha1);
                }
                throw e;
            } finally {
                in.close();
            }
        } finally {
            // Runs after success and after every failure above.
            conn.disconnect();
        }
        byte[] data = buffer.toByteArray();
        // Runs on the complete buffer, after the connection is closed.
        if (!TextUtils.isEmpty(mCkey)) {
            data = CloudCoder.decodeStream(Hex.decodeHex(mCkey.toCharArray()), data);
        }
        // The digest is taken after decoding, so a wrong content key also fails here.
        if (!mFileSha1.equalsIgnoreCase(CloudCoder.getDataSha1Digest(data))) {
            throw new RichmediaServerFailureException("The downloaded data does not match "
                    + mFileSha1);
        }
        return data;
    }
}

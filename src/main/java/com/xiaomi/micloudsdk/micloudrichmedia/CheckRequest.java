package com.xiaomi.micloudsdk.micloudrichmedia;

import com.xiaomi.micloudsdk.utils.CloudCoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks whether the server already holds a file of this type and digest; the answer carries its
 * fileId or shareId, and for MiXin 2.0 the temp id and hosting server of a new upload.
 */
class CheckRequest extends UploadRequest {
    CheckRequest(UploadEntity file, String url) {
        super(file);
        mUrl = url;
    }

    @Override
    protected List<NameValuePair> getParams(String security)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type",
                CloudCoder.encodeString(security, mFile.getType(), "UTF-8")));
        params.add(new BasicNameValuePair("digest",
                CloudCoder.encodeString(security, mFile.getHexDigest(), "UTF-8")));
        return params;
    }

    @Override
    protected String getBaseUrl() {
        return super.getBaseUrl() + "/check";
    }
}

/*
 * Supplies the GET parameters and endpoint for asking where a stored file can be fetched: the base
 * url plus /download, with the id and the type each encoded by CloudCoder using the caller's
 * security.
 */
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
 * Asks where a stored file can be downloaded. A MiXin 2.0 file is named by its shareId, others by
 * their fileId.
 */
class DownloadUrlRequest extends Request {
    private final String mFileId;
    private final String mType;

    DownloadUrlRequest(String fileId, String type, String url) {
        mFileId = fileId;
        mType = type;
        mUrl = url;
    }

    @Override
    protected String getHttpMethod() {
        return "GET";
    }

    @Override
    protected List<NameValuePair> getParams(String security)
            throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The parameter name follows the type: when isMiXin2 accepts the type, the id goes as
        // shareId, otherwise as fileId; type is sent in both cases.
        String idName = MiCloudRichMediaSupportedFileType.isMiXin2(mType) ? "shareId" : "fileId";
        params.add(new BasicNameValuePair(idName,
                CloudCoder.encodeString(security, mFileId, "UTF-8")));
        params.add(new BasicNameValuePair("type",
                CloudCoder.encodeString(security, mType, "UTF-8")));
        return params;
    }

    @Override
    protected String getBaseUrl() {
        // Appended to the parent's base URL, in the same way CheckRequest appends /check.
        return super.getBaseUrl() + "/download";
    }
}

package com.xiaomi.micloudsdk.micloudrichmedia;

import org.json.JSONObject;

/**
 * Where an uploaded file is kept: its fileId, and the shareId when it was shared.
 */
public class UploadResult {
    public String fileId;
    public String shareId;

    static UploadResult fromJson(JSONObject data) {
        UploadResult result = new UploadResult();
        result.fileId = data.optString("fileId", null);
        result.shareId = data.optString("shareId", null);
        return result;
    }

    @Override
    public String toString() {
        return "UploadResult{fileId=" + fileId + ", shareId=" + shareId + "}";
    }
}

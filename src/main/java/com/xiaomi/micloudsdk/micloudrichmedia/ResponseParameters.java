package com.xiaomi.micloudsdk.micloudrichmedia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of a rich-media answer: code (0 is success), description and data.
 */
class ResponseParameters {
    int mCode;
    String mDescription;
    /** Null when the answer has no "data" object. */
    JSONObject mData;

    /** A missing "code" throws JSONException. */
    static ResponseParameters parseResponse(JSONObject obj) throws JSONException {
        ResponseParameters response = new ResponseParameters();
        response.mCode = obj.getInt("code");
        response.mDescription = obj.optString("description");
        response.mData = obj.optJSONObject("data");
        return response;
    }
}

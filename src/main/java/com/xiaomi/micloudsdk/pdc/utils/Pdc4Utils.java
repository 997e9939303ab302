/*
 * Turns replies from the cloud sync server into typed operation results. requestServer sends a GET
 * or POST through Request's secure calls and parses the JSON body into a SyncOperationResult. It
 * also maps transport and HTTP failures to an error type and a retry delay. Each parse method then
 * takes that SyncOperationResult and builds the Result of one operation type, decoding every
 * record through parseSyncRecord. Apart from the constants, no state is shared between calls.
 */
package com.xiaomi.micloudsdk.pdc.utils;

import android.util.Log;

import com.xiaomi.micloudsdk.exception.CloudServerException;
import com.xiaomi.micloudsdk.request.utils.Request;
import com.xiaomi.opensdk.exception.RetriableException;
import com.xiaomi.opensdk.pdc.BatchUploadOperation;
import com.xiaomi.opensdk.pdc.Constants;
import com.xiaomi.opensdk.pdc.DownloadOperation;
import com.xiaomi.opensdk.pdc.FetchChildrenOperation;
import com.xiaomi.opensdk.pdc.FetchRecordOperation;
import com.xiaomi.opensdk.pdc.FetchRecordsByIndexOperation;
import com.xiaomi.opensdk.pdc.SyncException;
import com.xiaomi.opensdk.pdc.SyncRecord;
import com.xiaomi.opensdk.pdc.UploadOperation;
import com.xiaomi.opensdk.pdc.asset.AssetUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pdc4Utils {
    /**
     * 300 * 1000 = 300000. This is the retry delay used for every retriable outcome that carries
     * no delay of its own from the server.
     */
    private static final int DEFAULT_RETRY_TIME = 300 * 1000;
    private static final String TAG = Pdc4Utils.class.getSimpleName();

    /**
     * Mutable holder for one server reply, or for a failure synthesized by requestServer. The
     * no-argument constructor leaves isSuccess false, errorType null and retryTime 0, so each
     * caller sets the fields it needs.
     */
    public static class SyncOperationResult {
        public boolean isSuccess;
        public Constants.ErrorType errorType;
        public String description;
        public long retryTime;
        public String result;
        public JSONObject data;

        public int code;
        public String reason;

        public SyncOperationResult() {
        }

        /**
         * Requires an integer "code" field; getInt throws JSONException without it, and
         * requestServer turns that into a SyncException. The server's "reason" text is stored in
         * result, and description defaults to an empty string when absent.
         */
        public SyncOperationResult(JSONObject obj) throws JSONException, SyncException {
            this.result = obj.optString("reason");
            this.description = obj.optString("description");
            this.code = obj.getInt("code");
            this.errorType = convertErrorCode(this.code);
            // isSuccess is decided from the code alone, before the retriable override below. A
            // reply with code 0 and "retriable": true therefore has isSuccess true but errorType
            // RETRIABLE_ERROR.
            this.isSuccess = (this.errorType == Constants.ErrorType.OK);
            boolean isRetriable = obj.optBoolean("retriable");
            // The server's retriable flag overrides whatever convertErrorCode chose. For example,
            // code 40000 maps to UNRETRIABLE_ERROR, but with "retriable": true it becomes
            // RETRIABLE_ERROR with retryTime 300000.
            if (isRetriable) {
                this.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                this.retryTime = DEFAULT_RETRY_TIME;
            }
            // data is null when the reply has no "data" object. The parse methods that read data
            // on success depend on success replies carrying it.
            this.data = obj.optJSONObject("data");
        }
    }

    /**
     * Code 0 is OK, the five listed codes are retriable, and 52000 asks for a full resync. Every
     * other value, including codes not listed here, falls through to UNRETRIABLE_ERROR, so a new
     * server code is treated as permanent until it is added here.
     */
    public static Constants.ErrorType convertErrorCode(int code) throws SyncException {
        switch (code) {
            case 0:
                return Constants.ErrorType.OK;
            case 10001:
            case 10009:
            case 10011:
            case 50002:
            case 53000:
                return Constants.ErrorType.RETRIABLE_ERROR;
            case 10008:
            case 40000:
            case 40001:
            case 40002:
            case 40003:
            case 40004:
            case 40005:
            case 50003:
            case 50017:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 40006:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
            case 52000:
                return Constants.ErrorType.NEED_RESYNC;
            default:
                return Constants.ErrorType.UNRETRIABLE_ERROR;
        }
    }

    /**
     * Server-reported errors come back as a result with isSuccess false, not as an exception.
     * Encoding, cipher, non-retriable I/O and JSON failures are thrown as SyncException, and HTTP
     * status failures are folded into the returned result.
     */
    public static SyncOperationResult requestServer(boolean isGet, String url, Map<String, String> payload)
            throws SyncException {
        String ret;
        SyncOperationResult result;
        try {
            Log.v(TAG, "requestServer started at " + url + "  isGet : " + isGet);

            if (isGet) {
                ret = Request.secureGet(url, payload);
            } else {
                ret = Request.securePost(url, payload);
            }
            // A body that is not a JSON object fails here, and a reply without "code" fails inside
            // the constructor. Both end in the JSONException handler below.
            JSONObject retObj = new JSONObject(ret);
            result = new SyncOperationResult(retObj);
            if (!result.isSuccess) {
                Log.w(TAG, "Got error: " + ret);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (BadPaddingException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IOException e) {
            Log.e(TAG, "requestServer error", e);
            // Only I/O errors that RetriableException classifies as retriable become a
            // RETRIABLE_ERROR result with the default delay; all other I/O errors are thrown.
            if (RetriableException.isRetriableException(e)) {
                result = new SyncOperationResult();
                result.isSuccess = false;
                result.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                result.retryTime = DEFAULT_RETRY_TIME;
            } else {
                throw new SyncException("requestServer error:" + e);
            }
        } catch (CloudServerException e) {
            Log.e(TAG, "requestServer error:" + e.getStatusCode(), e);
            result = new SyncOperationResult();
            // 503 keeps the retry delay carried on the exception, while 500 uses the default
            // 300000. 401 and 403 become AUTH_FAILED with retryTime left at 0. Any other status is
            // unretriable, with the exception message copied into description.
            switch (e.getStatusCode()) {
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    result.isSuccess = false;
                    result.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    result.retryTime = e.retryTime;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    result.isSuccess = false;
                    result.errorType = Constants.ErrorType.RETRIABLE_ERROR;
                    result.retryTime = DEFAULT_RETRY_TIME;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    result.isSuccess = false;
                    result.errorType = Constants.ErrorType.AUTH_FAILED;
                    break;
                default:
                    result.isSuccess = false;
                    result.errorType = Constants.ErrorType.UNRETRIABLE_ERROR;
                    result.description = e.getMessage();
                    break;
            }

        } catch (JSONException e) {
            Log.e(TAG, "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        }
        return result;
    }
	//服务器返回的记录.
    public static SyncRecord parseSyncRecord(JSONObject obj) throws SyncException {
        long eTag = obj.optLong("eTag", -1L);
        String id = obj.optString("id", null);
        String uniqueKey = obj.optString("uniqueKey", null);
        String parentId = obj.optString("parentId", null);
        String type = obj.optString("type", null);
        Constants.RecordStatus status;
        String statusStr = obj.optString("status", null);
        if ("normal".equals(statusStr)) {
            status = Constants.RecordStatus.NORMAL;
        } else if ("deleted".equals(statusStr)) {
            status = Constants.RecordStatus.DELETED;
        } else {
            throw new SyncException("Unknown status " + statusStr + " for " + id);
        }
        JSONObject content = obj.optJSONObject("contentJson");

        JSONArray assets = obj.optJSONArray("assetList");
        if (assets != null) {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, content,
                    AssetUtils.parseJSONArrayToEntities(assets, type), status);
        } else {
            return new SyncRecord(eTag, id, uniqueKey, parentId, type, content, null, status);
        }
    }

    /**
     * On success, data must be present and its "conflictType" must be one of the four known
     * strings. A missing conflictType reads as an empty string and throws. With no conflict, the
     * saved record comes from "record"; with any conflict, the server's copy comes from
     * "conflictRecord". Exactly one of the two records is therefore non-null. A failed reply
     * yields NONE with both records null.
     */
    public static UploadOperation.Result parseUploadResult(SyncOperationResult input) throws SyncException {
        UploadOperation.Result result;
        try {
            if (input.isSuccess) {
                String conflictTypeString = input.data.optString("conflictType");
                Constants.ConflictType conflictType;
                if ("none".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.NONE;
                } else if ("eTag".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.ETAG;
                } else if ("id".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.ID;
                } else if ("uniqueKey".equals(conflictTypeString)) {
                    conflictType = Constants.ConflictType.UNIQUE_KEY;
                } else {
                    throw new SyncException("Unknown conflict type " + conflictTypeString);
                }
                SyncRecord record;
                SyncRecord conflictRecord;
                if (conflictType == Constants.ConflictType.NONE) {
                    // getJSONObject throws when the expected object is missing, and the catch
                    // below rewraps that as SyncException.
                    JSONObject recordObj = input.data.getJSONObject("record");
                    record = parseSyncRecord(recordObj);
                    conflictRecord = null;
                } else {
                    JSONObject conflictRecordObj = input.data.getJSONObject("conflictRecord");
                    conflictRecord = parseSyncRecord(conflictRecordObj);
                    record = null;
                }
                result = new UploadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, conflictType, record, conflictRecord);
            } else {
                result = new UploadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, Constants.ConflictType.NONE, null, null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseUploadResult error ", e);
            throw new SyncException("parseUploadResult error " + e);
        }
        return result;
    }

    /**
     * On success, syncToken, hasMore and records are required, while a missing watermark reads as
     * 0. Records keep the server's order. A failed reply carries watermark -1, a null token,
     * hasMore false and a null record list, so callers must check isSuccess before paging.
     */
    public static DownloadOperation.Result parseDownloadResult(SyncOperationResult input) throws SyncException {
        DownloadOperation.Result result;
        try {
            if (input.isSuccess) {
                long watermark = input.data.optLong("watermark");
                String syncToken = input.data.getString("syncToken");
                boolean hasMore = input.data.getBoolean("hasMore");
                JSONArray records = input.data.getJSONArray("records");
                ArrayList<SyncRecord> syncRecords = new ArrayList<SyncRecord>(records.length());
                for (int i = 0; i < records.length(); i++) {
                    JSONObject recordObj = records.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(recordObj);
                    syncRecords.add(record);
                }
                result = new DownloadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, watermark, syncToken, hasMore, syncRecords);
            } else {
                result = new DownloadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, -1L, null, false, null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseDownloadResult error ", e);
            throw new SyncException("parseDownloadResult error " + e);
        }
        return result;
    }

    /**
     * Each entry of "list" is itself a full reply with its own code, so it is parsed through the
     * SyncOperationResult constructor and then parseUploadResult. A failed entry does not fail the
     * batch; it is logged with a fresh Throwable for a stack trace and kept at its index, so
     * results line up with the list positions.
     */
    public static BatchUploadOperation.Result parseBatchUploadResult(SyncOperationResult input) throws SyncException {
        BatchUploadOperation.Result result;
        try {
            if (input.isSuccess) {
                JSONArray list = input.data.optJSONArray("list");
                if (list != null) {
                    ArrayList<UploadOperation.Result> results = new ArrayList<>(list.length());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject subResult = list.getJSONObject(i);
                        UploadOperation.Result parsedResult = parseUploadResult(new SyncOperationResult(subResult));
                        if (!parsedResult.isSuccess()) {
                            Log.w(TAG, "Sub item " + i + " got error: " + subResult, new Throwable());
                        }
                        results.add(parsedResult);
                    }
                    // Returns directly only when the list exists. A successful reply without
                    // "list" falls through and gets a null result list, the same as a failed
                    // reply.
                    return new BatchUploadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, results);
                }

            }
            result = new BatchUploadOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, null);
        } catch (JSONException e) {
            Log.e(TAG, "parseBatchUploadResult error ", e);
            throw new SyncException("parseBatchUploadResult error " + e);
        }
        return result;
    }

    /**
     * Only optional lookups are used, so no JSONException can arise here. A successful reply
     * without "record" yields success with a null record, which callers must tell apart from a
     * failure by isSuccess.
     */
    public static FetchRecordOperation.Result parseFetchRecordResult(SyncOperationResult input) throws SyncException {
        FetchRecordOperation.Result result;
        if (input.isSuccess) {
            JSONObject record = input.data.optJSONObject("record");
            SyncRecord syncRecord;
            if (record != null) {
                syncRecord = parseSyncRecord(record);
            } else {
                syncRecord = null;
            }
            result = new FetchRecordOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, syncRecord);
        } else {
            result = new FetchRecordOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, null);
        }
        return result;
    }

    /**
     * A successful reply without data is handled like a failure: null cursor, hasMore false and a
     * null record list, while isSuccess and errorType are still copied from input. cursor is null
     * when the server sends none, and hasMore and records are required.
     */
    public static FetchChildrenOperation.Result parseFetchChildrenResult(SyncOperationResult input) throws SyncException {
        FetchChildrenOperation.Result result;
        if (input.isSuccess && input.data != null) {
            try {
                String cursor = input.data.optString("cursor", null);
                boolean hasMore = input.data.getBoolean("hasMore");
                JSONArray records = input.data.getJSONArray("records");
                ArrayList<SyncRecord> syncRecords = new ArrayList<SyncRecord>(records.length());
                for (int i = 0; i < records.length(); i++) {
                    JSONObject recordObj = records.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(recordObj);
                    syncRecords.add(record);
                }
                result = new FetchChildrenOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, cursor, hasMore, syncRecords);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            result = new FetchChildrenOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, null, false, null);
        }
        return result;
    }

    /**
     * Same shape as parseFetchChildrenResult, but paging uses the optional "beginKey" object,
     * passed through unchanged and null when absent, instead of a string cursor.
     */
    public static FetchRecordsByIndexOperation.Result parseFetchRecordsByIndexResult(SyncOperationResult input) throws SyncException {
        FetchRecordsByIndexOperation.Result result;
        if (input.isSuccess && input.data != null) {
            try {
                boolean hasMore = input.data.getBoolean("hasMore");
                JSONArray records = input.data.getJSONArray("records");
                JSONObject beginKey = input.data.optJSONObject("beginKey");
                ArrayList<SyncRecord> syncRecords = new ArrayList<SyncRecord>(records.length());
                for (int i = 0; i < records.length(); i++) {
                    JSONObject recordObj = records.getJSONObject(i);
                    SyncRecord record = parseSyncRecord(recordObj);
                    syncRecords.add(record);
                }
                result = new FetchRecordsByIndexOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, beginKey, hasMore, syncRecords);
            } catch (JSONException e) {
                Log.e(TAG, "FetchChildrenOperation error ", e);
                throw new SyncException("FetchChildrenOperation error " + e);
            }
        } else {
            result = new FetchRecordsByIndexOperation.Result(input.isSuccess, input.description, input.errorType, input.retryTime, input.result, null, false, null);
        }
        return result;
    }
}

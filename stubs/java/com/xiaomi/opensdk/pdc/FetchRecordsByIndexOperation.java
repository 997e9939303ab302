// Stands in for the open SDK's FetchRecordsByIndexOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

import org.json.JSONObject;

import java.util.List;

/**
 * Holds one index-query answer: begin key, more-pages flag and records, kept as given.
 */
public class FetchRecordsByIndexOperation {
    public static class Result extends OperationResult {
        public final JSONObject beginKey;
        public final boolean hasMore;
        public final List<SyncRecord> records;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result, JSONObject beginKey,
                boolean hasMore, List<SyncRecord> records) {
            super(success, description, errorType, retryTime, result);
            this.beginKey = beginKey;
            this.hasMore = hasMore;
            this.records = records;
        }
    }
}

// Stands in for the open SDK's FetchChildrenOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

import java.util.List;

public class FetchChildrenOperation {
    public static class Result extends OperationResult {
        public final String cursor;
        public final boolean hasMore;
        public final List<SyncRecord> records;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result, String cursor,
                boolean hasMore, List<SyncRecord> records) {
            super(success, description, errorType, retryTime, result);
            this.cursor = cursor;
            this.hasMore = hasMore;
            this.records = records;
        }
    }
}

// Stands in for the open SDK's FetchRecordOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

public class FetchRecordOperation {
    public static class Result extends OperationResult {
        public final SyncRecord record;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result, SyncRecord record) {
            super(success, description, errorType, retryTime, result);
            this.record = record;
        }
    }
}

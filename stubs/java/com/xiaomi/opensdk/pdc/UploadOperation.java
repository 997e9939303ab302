// Stands in for the open SDK's UploadOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

public class UploadOperation {
    public static class Result extends OperationResult {
        public final Constants.ConflictType conflictType;
        public final SyncRecord record;
        public final SyncRecord conflictRecord;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result, Constants.ConflictType conflictType,
                SyncRecord record, SyncRecord conflictRecord) {
            super(success, description, errorType, retryTime, result);
            this.conflictType = conflictType;
            this.record = record;
            this.conflictRecord = conflictRecord;
        }
    }
}

// Stands in for the open SDK's BatchUploadOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

import java.util.List;

public class BatchUploadOperation {
    public static class Result extends OperationResult {
        /** One result per sub-item, failed ones included. */
        public final List<UploadOperation.Result> results;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result,
                List<UploadOperation.Result> results) {
            super(success, description, errorType, retryTime, result);
            this.results = results;
        }
    }
}

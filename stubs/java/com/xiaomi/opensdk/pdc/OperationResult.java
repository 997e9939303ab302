// Stands in for the open SDK's common part of the PDC operation results.
package com.xiaomi.opensdk.pdc;

public class OperationResult {
    public final boolean success;
    public final String description;
    public final Constants.ErrorType errorType;
    /** Milliseconds to wait before retrying. */
    public final long retryTime;
    /** The server's reason text. */
    public final String result;

    public OperationResult(boolean success, String description, Constants.ErrorType errorType,
            long retryTime, String result) {
        this.success = success;
        this.description = description;
        this.errorType = errorType;
        this.retryTime = retryTime;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }
}

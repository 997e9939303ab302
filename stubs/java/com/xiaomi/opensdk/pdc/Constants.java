// Stands in for the open SDK's PDC Constants: the error types, record states and upload conflicts.
package com.xiaomi.opensdk.pdc;

public class Constants {
    public enum ErrorType {
        OK, RETRIABLE_ERROR, UNRETRIABLE_ERROR, NEED_RESYNC, AUTH_FAILED
    }

    public enum RecordStatus {
        NORMAL, DELETED
    }

    public enum ConflictType {
        NONE, ETAG, ID, UNIQUE_KEY
    }
}

// Stands in for the open SDK's DownloadOperation: its Result holds what the PDC server
// answered.
package com.xiaomi.opensdk.pdc;

import java.util.List;

/**
 * Holds one download answer: watermark, sync token, more-pages flag and records, kept as given.
 */
public class DownloadOperation {
    public static class Result extends OperationResult {
        public final long watermark;
        public final String syncToken;
        public final boolean hasMore;
        public final List<SyncRecord> records;

        public Result(boolean success, String description, Constants.ErrorType errorType,
                long retryTime, String result, long watermark,
                String syncToken, boolean hasMore, List<SyncRecord> records) {
            super(success, description, errorType, retryTime, result);
            this.watermark = watermark;
            this.syncToken = syncToken;
            this.hasMore = hasMore;
            this.records = records;
        }
    }
}

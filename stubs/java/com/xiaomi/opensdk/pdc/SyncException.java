// Stands in for the open SDK's SyncException: a PDC request or answer that cannot be used.
package com.xiaomi.opensdk.pdc;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}

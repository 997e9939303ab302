// Stands in for the open SDK's RetriableException: tells which IO errors are worth a retry.
package com.xiaomi.opensdk.exception;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class RetriableException extends IOException {
    /** Time-outs and refused connections are retriable. */
    public static boolean isRetriableException(IOException e) {
        return e instanceof RetriableException || e instanceof SocketTimeoutException
                || e instanceof ConnectException;
    }
}

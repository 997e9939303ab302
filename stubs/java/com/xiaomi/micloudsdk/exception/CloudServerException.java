// Stands in for the cloud SDK's CloudServerException: an HTTP error status of the cloud server,
// with the delay a 503 asks for.
package com.xiaomi.micloudsdk.exception;

import java.net.HttpURLConnection;

public class CloudServerException extends Exception {
    /** The status codes the cloud server uses for its own errors. */
    private static final int[] SERVER_CODES = {
            HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_ACCEPTABLE,
            HttpURLConnection.HTTP_INTERNAL_ERROR, HttpURLConnection.HTTP_UNAVAILABLE
    };

    public final int statusCode;
    /** Milliseconds, from the Retry-After header (in seconds); 0 when there is none. */
    public long retryTime;

    public CloudServerException(int statusCode) {
        super("Cloud server error, status " + statusCode);
        this.statusCode = statusCode;
    }

    public CloudServerException(int statusCode, HttpURLConnection conn) {
        this(statusCode);
        String retryAfter = conn.getHeaderField("Retry-After");
        if (retryAfter != null) {
            try {
                retryTime = Long.parseLong(retryAfter.trim()) * 1000L;
            } catch (NumberFormatException e) {
                retryTime = 0;
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static boolean isMiCloudServerException(int statusCode) {
        for (int code : SERVER_CODES) {
            if (code == statusCode) {
                return true;
            }
        }
        return false;
    }
}

// Stands in for the cloud SDK's CloudParameterError: the server found a request parameter wrong.
package com.xiaomi.micloudsdk.exception;

public class CloudParameterError extends Exception {
    public CloudParameterError(String message) {
        super(message);
    }
}

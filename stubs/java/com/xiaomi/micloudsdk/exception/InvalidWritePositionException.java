// Stands in for the cloud SDK's InvalidWritePositionException: the server refused to write an
// upload chunk at its offset.
package com.xiaomi.micloudsdk.exception;

public class InvalidWritePositionException extends Exception {
    public InvalidWritePositionException(String message) {
        super(message);
    }
}

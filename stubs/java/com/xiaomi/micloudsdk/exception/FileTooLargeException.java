// Stands in for the cloud SDK's FileTooLargeException: the server refused a file over its size
// limit.
package com.xiaomi.micloudsdk.exception;

public class FileTooLargeException extends Exception {
    public FileTooLargeException(String message) {
        super(message);
    }
}

// Stands in for the cloud SDK's RichmediaServerFailureException: a rich-media request to the
// cloud server failed.
package com.xiaomi.micloudsdk.exception;

public class RichmediaServerFailureException extends Exception {
    public RichmediaServerFailureException(String message) {
        super(message);
    }
}

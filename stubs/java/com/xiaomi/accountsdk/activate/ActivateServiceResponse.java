// Stands in for the account SDK's com.xiaomi.accountsdk.activate.ActivateServiceResponse: hands
// the activation service's answer to the caller's response.
package com.xiaomi.accountsdk.activate;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public class ActivateServiceResponse {
    private static final String TAG = "ActivateServiceResponse";
    private final IActivateServiceResponse mResponse;

    public ActivateServiceResponse(IActivateServiceResponse response) {
        mResponse = response;
    }

    public void onResult(Bundle value) {
        try {
            mResponse.onResult(value);
        } catch (RemoteException e) {
            Log.w(TAG, "failed to deliver result", e);
        }
    }

    public void onError(int code, String message) {
        try {
            mResponse.onError(code, message);
        } catch (RemoteException e) {
            Log.w(TAG, "failed to deliver error", e);
        }
    }
}

// Stands in for the account SDK's SIM activation service interface
// com.xiaomi.accountsdk.activate.IActivateServiceResponse: the answer to an activation prompt.
package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivateServiceResponse extends IInterface {
    void onResult(Bundle value) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    abstract class Stub extends Binder implements IActivateServiceResponse {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

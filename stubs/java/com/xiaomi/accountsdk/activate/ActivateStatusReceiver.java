// Stands in for the account SDK's com.xiaomi.accountsdk.activate.ActivateStatusReceiver: SIM
// slots as the platform's TelephonyManager sees them, activation kept in this process.
package com.xiaomi.accountsdk.activate;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivateStatusReceiver {
    private static final int STATUS_NOT_ACTIVATED = 1;
    private static final int STATUS_ACTIVATED = 3;

    private static final Set<Integer> sActivatedSlots = new HashSet<>();
    private static final List<ActivateStatusListener> sListeners = new CopyOnWriteArrayList<>();

    public enum Event {
        ACTIVATED
    }

    public interface ActivateStatusListener {
        void onActivateStatusChanged(int slotId, Event event, Bundle data);
    }

    /**
     * A slot counts as holding a SIM unless its state is absent or unknown.
     */
    public static boolean isSimInserted(int slotId) {
        TelephonyManager tm = (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm.getSimState(slotId);
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 1 = not activated, 3 = activated; activation finishes at once here, so 2 (activating) is
     * never reported.
     */
    public static int getActivateStatus(int slotId) {
        synchronized (sActivatedSlots) {
            return isSimInserted(slotId) && sActivatedSlots.contains(slotId) ? STATUS_ACTIVATED : STATUS_NOT_ACTIVATED;
        }
    }

    public static void addListener(ActivateStatusListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(ActivateStatusListener listener) {
        sListeners.remove(listener);
    }

    static void setActivated(final int slotId) {
        synchronized (sActivatedSlots) {
            sActivatedSlots.add(slotId);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ActivateStatusListener listener : sListeners) {
                    listener.onActivateStatusChanged(slotId, Event.ACTIVATED, new Bundle());
                }
            }
        });
    }
}

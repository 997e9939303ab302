// Stands in for the account SDK's com.xiaomi.accountsdk.activate.ActivateManager: a prompt
// activates an inserted SIM at once, with no dialog and no message sent.
package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.os.Bundle;

public class ActivateManager {
    /** Any value other than 1 (declined) tells the caller the SIM is activated. */
    private static final int PROMPT_RESULT_ACTIVATED = 0;
    private static final int ERROR_NO_SIM = 1;

    public static void promptActivate(Context context, int simIndex, int purpose, int options, String caller,
            ActivateServiceResponse response) {
        if (!ActivateStatusReceiver.isSimInserted(simIndex)) {
            response.onError(ERROR_NO_SIM, "no sim in slot " + simIndex);
            return;
        }
        ActivateStatusReceiver.setActivated(simIndex);
        Bundle result = new Bundle();
        result.putInt("prompt_activate_result", PROMPT_RESULT_ACTIVATED);
        response.onResult(result);
    }
}

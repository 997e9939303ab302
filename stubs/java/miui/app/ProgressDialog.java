// Stands in for the phone framework's miui.app.ProgressDialog: the framework ProgressDialog.
package miui.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }
}

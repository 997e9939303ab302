// Stands in for the phone framework's miui.app.ActionBar: the framework's window action bar,
// working on the bar views of the activity's window.
package miui.app;

import com.android.internal.app.WindowDecorActionBar;

public class ActionBar extends WindowDecorActionBar {
    public ActionBar(android.app.Activity activity) {
        super(activity);
    }
}

// Stands in for the phone framework's miui.app.Activity: a plain Activity whose action bar is a
// miui.app.ActionBar acting on the window's real bar.
package miui.app;

public class Activity extends android.app.Activity {
    private ActionBar mMiuiActionBar;

    /**
     * Null when the window has no action bar.
     */
    @Override
    public ActionBar getActionBar() {
        if (mMiuiActionBar == null && super.getActionBar() != null) {
            mMiuiActionBar = new ActionBar(this);
        }
        return mMiuiActionBar;
    }
}

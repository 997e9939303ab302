// Stands in for the phone framework's miui.external.ApplicationDelegate: a context over the
// application that receives the application's onCreate.
package miui.external;

import android.content.ContextWrapper;

public class ApplicationDelegate extends ContextWrapper {
    public ApplicationDelegate() {
        super(null);
    }

    void attach(android.app.Application application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }
}

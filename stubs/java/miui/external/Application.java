// Stands in for the phone framework's miui.external.Application: an Application that hands its
// start-up to the delegate it creates.
package miui.external;

public abstract class Application extends android.app.Application {
    private ApplicationDelegate mApplicationDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        mApplicationDelegate = onCreateApplicationDelegate();
        mApplicationDelegate.attach(this);
        mApplicationDelegate.onCreate();
    }
}

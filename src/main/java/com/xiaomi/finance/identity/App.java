/*
 * Supplies a MIUI application delegate whose onCreate runs the base setup and then initializes the
 * shared analytics manager with the application context.
 */
package com.xiaomi.finance.identity;

import com.xiaomi.finance.identity.analytics.AnalyticsManager;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class App extends Application{
    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate() {
            @Override
            public void onCreate() {
                super.onCreate();
                // Runs after super.onCreate(), so analytics starts only once the base delegate has
                // finished its own setup.
                AnalyticsManager.get().init(getApplicationContext());
            }
        };
    }
}

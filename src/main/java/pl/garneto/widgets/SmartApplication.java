/*
 * Starts push handling with PushManager.initialize when the app process is created.
 */
package pl.garneto.widgets;

import android.app.Application;

public final class SmartApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        PushManager.initialize(this);
    }
}

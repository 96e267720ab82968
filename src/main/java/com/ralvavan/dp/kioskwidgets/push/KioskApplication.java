/*
 * Logs each lifecycle step of the application object at error level under one tag, then defers to
 * the platform's default behaviour.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.app.Application;
import android.util.Log;

public class KioskApplication extends Application {

    /**
     * Default constructor.
     */
    public KioskApplication() {
        // This entry appears before the onCreate one, because the platform constructs the
        // application object first.
        Log.e("KioskApplication", "KioskApplication");
    }

    @Override
    public void onCreate() {
        Log.e("KioskApplication", "onCreate");
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Log.e("KioskApplication", "onTerminate");
        super.onTerminate();
    }
}

package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Base of the app's Application: KioskConstants finds the issue folders through it.
 */
public class GDApplication extends Application {
}

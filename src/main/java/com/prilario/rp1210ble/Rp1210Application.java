/*
 * Both statics stay null until they are set: getAppContext until onCreate has run, and
 * getBleWrapObject until setBleWrapObject is called.
 */
package com.prilario.rp1210ble;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the app context for BleCentral, and the BleWrap object that the
 * activity hands over for the native side to call.
 */
public class Rp1210Application extends Application
{
    private static Context appContext;
    private static BleWrap bleWrapObject;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The application context outlives every activity, so keeping it in a static holds no
        // screen alive.
        appContext = getApplicationContext();
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static void setBleWrapObject(BleWrap bleWrap)
    {
        bleWrapObject = bleWrap;
    }

    // Read by native-lib through JNI
    public static BleWrap getBleWrapObject()
    {
        return bleWrapObject;
    }
}

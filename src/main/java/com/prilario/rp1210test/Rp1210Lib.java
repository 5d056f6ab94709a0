/*
 * Declares the JNI methods the test screen calls; its static block loads nuln3r32 and then nbl2r32
 * once, when the class is first initialized.
 */
package com.prilario.rp1210test;

public class Rp1210Lib {

    static {
        System.loadLibrary("nuln3r32");
        System.loadLibrary("nbl2r32");
    }
    public native short Connect(String path);
    public native String GetVersions();
    public native int GetProductId();
    public native String GetFirmwareStatus();
    public native short UpdateFirmware();
    public native short Disconnect();
    public native void Rp1210Test(String path);
    public native String[] ScanBle(String path);
    public native void WiFiConfig(String device_name);
}

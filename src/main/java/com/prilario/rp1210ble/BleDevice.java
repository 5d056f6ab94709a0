package com.prilario.rp1210ble;

import android.bluetooth.BluetoothDevice;

/**
 * Keeps a scanned device with the name it was found under.
 */
public class BleDevice
{
    public String deviceName; //The name of the BLE adapter
    public BluetoothDevice device; //Used to save discovered device from scan

    public BleDevice(String devicename, BluetoothDevice device)
    {
        this.deviceName = devicename;
        this.device = device;
    }
}

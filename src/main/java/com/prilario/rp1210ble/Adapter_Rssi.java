package com.prilario.rp1210ble;

/**
 * Pairs an adapter name with its latest RSSI reading; both fields are public and mutable.
 */
public class Adapter_Rssi
{
    public String adapter_name; //The name of the BLE adapter
    public int rssi;            //The current RSSI of the BLE adapter

    public Adapter_Rssi(String adapter_name, int rssi)
    {
        this.adapter_name = adapter_name;
        this.rssi = rssi;
    }
}

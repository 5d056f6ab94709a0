/*
 * Event kinds passed to callbacks, each carrying an integer code; fromInt turns a code back into
 * its constant.
 */
package com.prilario.rp1210ble;

public enum Indication
{
    UNDEFINED(0),
    BLE_CONNECT(1),
    BLE_DISCONNECT(2),
    BLE_BOND_WITH_DEVICE(3),
    BT_MANAGER_STATE(4),
    DISCOVER_ADAPTER_RSSI(5),
    SERVICE_DISCOVERY_DONE(6),
    /**
     * 32 and 33 equal the command ids 0x20 and 0x21 that BinaryCmds maps to these two events.
     */
    GET_DEV_INFO(32),
    UPDATE_DEV_INFO(33);

    private int numVal;

    Indication(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }

    public static Indication fromInt(int x) {
        switch(x) {
            case 1:
                return BLE_CONNECT;
            case 2:
                return BLE_DISCONNECT;
            case 3:
                return BLE_BOND_WITH_DEVICE;
            case 4:
                return BT_MANAGER_STATE;
            case 5:
                return DISCOVER_ADAPTER_RSSI;
            case 6:
                return SERVICE_DISCOVERY_DONE;
            case 32:
                return GET_DEV_INFO;
            case 33:
                return UPDATE_DEV_INFO;
        }
        // Code 0 and any unlisted code return null rather than UNDEFINED.
        return null;
    }

}

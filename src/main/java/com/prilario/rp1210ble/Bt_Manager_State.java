/*
 * Five named states with no stored codes, distinguished only by ordinal.
 */
package com.prilario.rp1210ble;

public enum Bt_Manager_State
{
    BT_STATE_UNKNOWN,
    BT_STATE_POWERED_ON,
    BT_STATE_POWERED_OFF,
    BT_STATE_RESETTING,
    BT_STATE_UNSUPPORTED;
}

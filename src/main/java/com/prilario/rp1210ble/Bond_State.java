/*
 * Bond states; convert picks one by ordinal, so byte 2 gives NOT_BONDED.
 */
package com.prilario.rp1210ble;

public enum Bond_State
{
    BONDED,
    BONDING,
    NOT_BONDED,
    NONE;

    public static Bond_State convert(byte value)
    {
        return values()[value];
    }
}

package com.prilario.rp1210ble;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

//This is a private class that lists the binary command ids and maps them to indications
final class BinaryCmds
{
    /**
     * Command ids sent to the adapter; the matching Indication values (32, 33) share these
     * numbers.
     */
    public static final byte CMD_ID_GET_DEV_INFO = 0x20;
    public static final byte CMD_ID_UPDATE_DEV_INFO = 0x21;
    /**
     * A response id is its command id with this bit set, e.g. 0x20 | 0x40 = 0x60.
     */
    public final static byte RSP_BIT = 0x40;
    public final static byte RSP_ID_GET_DEV_INFO = CMD_ID_GET_DEV_INFO | RSP_BIT;
    public final static byte RSP_ID_UPDATE_DEV_INFO = CMD_ID_UPDATE_DEV_INFO | RSP_BIT;

    @SuppressLint("UseSparseArrays")  //Ignore the lint warning that recommends SparseArray instead of HashMap
            public static Map<Byte, Indication> map = new HashMap<>();

    static
    {
        // Only command ids are keys here, so looking up a response id such as 0x60 returns null.
        map.put(CMD_ID_GET_DEV_INFO, Indication.GET_DEV_INFO);
        map.put(CMD_ID_UPDATE_DEV_INFO, Indication.UPDATE_DEV_INFO);
    }
}

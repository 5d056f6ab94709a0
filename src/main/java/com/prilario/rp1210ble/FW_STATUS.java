/*
 * Pairs each firmware status with an integer code and maps codes back to constants, so fromInt
 * undoes getNumVal for codes 0 to 7.
 */
package com.prilario.rp1210ble;

public enum FW_STATUS
{
    FW_STATUS_QUERY(0),
    FW_STATUS_UPGRADE_IN_PROGRESS(1),
    FW_STATUS_UPGRADE_FINISHED(2),
    FW_STATUS_DEVICE_IN_SYNC(3),
    FW_STATUS_DEVICE_NEWER(4),
    FW_STATUS_DEVICE_OLDER(5),
    FW_STATUS_UPDATE_NOT_SUPPORTED(6),
    FW_STATUS_UPGRADE_FAILED(7),
    /**
     * INTERNAL_ERROR holds -1, which fromInt does not map, so passing its getNumVal back to
     * fromInt gives null.
     */
    INTERNAL_ERROR(-1);

    private int numVal;

    FW_STATUS(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }

    public static FW_STATUS fromInt(int x) {
        switch(x) {
            case 0:
                return FW_STATUS_QUERY;
            case 1:
                return FW_STATUS_UPGRADE_IN_PROGRESS;
            case 2:
                return FW_STATUS_UPGRADE_FINISHED;
            case 3:
                return FW_STATUS_DEVICE_IN_SYNC;
            case 4:
                return FW_STATUS_DEVICE_NEWER;
            case 5:
                return FW_STATUS_DEVICE_OLDER;
            case 6:
                return FW_STATUS_UPDATE_NOT_SUPPORTED;
            case 7:
                return FW_STATUS_UPGRADE_FAILED;
        }
        // Any code outside 0 to 7, including -1, returns null, so callers must check before
        // switching on the result.
        return null;
    }

}

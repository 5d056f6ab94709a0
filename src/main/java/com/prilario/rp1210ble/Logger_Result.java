/*
 * Result codes reported by operations and callbacks, each tied to a byte value from 0x00 to 0x1D.
 * fromByte maps a received byte back to its constant, and getNumVal goes the other way. The codes
 * are consecutive and follow declaration order, so each constant's ordinal equals its code.
 * fromByte still uses an explicit switch, so reordering constants would not break it.
 */
package com.prilario.rp1210ble;

public enum Logger_Result
{
    /**
     * BleWrap counts only this value as success: bleConnect must return it, and a disconnect event
     * carrying any other result marks the exchange failed, so sendCmdMessage returns null.
     */
    LOGGER_RESULT_OK(0x00),
    LOGGER_RESULT_ERROR(0x01),
    LOGGER_RESULT_ERROR_CONNECT(0x02),
    LOGGER_RESULT_ERROR_READ(0x03),
    LOGGER_RESULT_ERROR_NO_STORED_LOG_RECORDS(0x04),
    LOGGER_RESULT_NULL_PTR(0x05),
    LOGGER_RESULT_INVALID_INDEX(0x06),
    LOGGER_RESULT_INVALID_PROTOCOL(0x07),
    LOGGER_RESULT_LIST_FULL(0x08),
    LOGGER_RESULT_INVALID_PARAMETER(0x09),
    LOGGER_RESULT_INVALID_PARAM_TYPE(0x0A),
    LOGGER_RESULT_INVALID_LIST_NAME(0x0B),
    LOGGER_RESULT_LIST_NOT_FOUND(0x0C),
    LOGGER_RESULT_COMMAND_TIMEOUT(0x0D),
    LOGGER_RESULT_LIST_LOCKED(0x0E),
    LOGGER_RESULT_LIST_NOT_SAVED(0x0F),
    LOGGER_RESULT_RECORD_PURGE_FAILED(0x10),
    LOGGER_RESULT_FIRMWARE_UPDATE_FAILED(0x11),
    LOGGER_RESULT_BUFFER_LENGTH_ERROR(0x12),
    LOGGER_RESULT_INVALID_FLOW_CONTROL(0x13),
    LOGGER_RESULT_INVALID_COMMAND(0x14),
    LOGGER_RESULT_UNINITIALIZED(0x15),
    LOGGER_RESULT_REQUEST_PENDING(0x16),
    LOGGER_RESULT_BUSY(0x17),
    LOGGER_RESULT_CHAR_WRITE_ERROR(0x18),
    LOGGER_RESULT_INVALID_RECORD(0x19),
    LOGGER_RESULT_NOT_CONNECTED(0x1A),
    LOGGER_RESULT_AUTHENTICATION_ERROR(0x1B),
    LOGGER_RESULT_ADAPTER_LOCKED(0x1C),
    LOGGER_RESULT_RESPONSE_PENDING(0x1D);

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private int numVal;

    Logger_Result(int numVal)
    {
        this.numVal = numVal;
    }

    public int getNumVal()
    {
        return numVal;
    }

    /**
     * The parameter is a signed byte, so raw values 0x80 to 0xFF arrive negative and match no
     * case; for example, (byte)0xFF and 0x1E both give null.
     */
    public static Logger_Result fromByte(byte x) {
        switch(x) {
            case 0x00:
                return LOGGER_RESULT_OK;
            case 0x01:
                return LOGGER_RESULT_ERROR;
            case 0x02:
                return LOGGER_RESULT_ERROR_CONNECT;
            case 0x03:
                return LOGGER_RESULT_ERROR_READ;
            case 0x04:
                return LOGGER_RESULT_ERROR_NO_STORED_LOG_RECORDS;
            case 0x05:
                return LOGGER_RESULT_NULL_PTR;
            case 0x06:
                return LOGGER_RESULT_INVALID_INDEX;
            case 0x07:
                return LOGGER_RESULT_INVALID_PROTOCOL;
            case 0x08:
                return LOGGER_RESULT_LIST_FULL;
            case 0x09:
                return LOGGER_RESULT_INVALID_PARAMETER;
            case 0x0A:
                return LOGGER_RESULT_INVALID_PARAM_TYPE;
            case 0x0B:
                return LOGGER_RESULT_INVALID_LIST_NAME;
            case 0x0C:
                return LOGGER_RESULT_LIST_NOT_FOUND;
            case 0x0D:
                return LOGGER_RESULT_COMMAND_TIMEOUT;
            case 0x0E:
                return LOGGER_RESULT_LIST_LOCKED;
            case 0x0F:
                return LOGGER_RESULT_LIST_NOT_SAVED;
            case 0x10:
                return LOGGER_RESULT_RECORD_PURGE_FAILED;
            case 0x11:
                return LOGGER_RESULT_FIRMWARE_UPDATE_FAILED;
            case 0x12:
                return LOGGER_RESULT_BUFFER_LENGTH_ERROR;
            case 0x13:
                return LOGGER_RESULT_INVALID_FLOW_CONTROL;
            case 0x14:
                return LOGGER_RESULT_INVALID_COMMAND;
            case 0x15:
                return LOGGER_RESULT_UNINITIALIZED;
            case 0x16:
                return LOGGER_RESULT_REQUEST_PENDING;
            case 0x17:
                return LOGGER_RESULT_BUSY;
            case 0x18:
                return LOGGER_RESULT_CHAR_WRITE_ERROR;
            case 0x19:
                return LOGGER_RESULT_INVALID_RECORD;
            case 0x1A:
                return LOGGER_RESULT_NOT_CONNECTED;
            case 0x1B:
                return LOGGER_RESULT_AUTHENTICATION_ERROR;
            case 0x1C:
                return LOGGER_RESULT_ADAPTER_LOCKED;
            case 0x1D:
                return LOGGER_RESULT_RESPONSE_PENDING;
        }
        // Unknown bytes give null rather than LOGGER_RESULT_ERROR. In BleWrap a null result still
        // differs from LOGGER_RESULT_OK, so a disconnect that carries it is treated as an error.
        return null;
    }
}

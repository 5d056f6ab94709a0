package com.prilario.rp1210ble;

import android.util.Log;

import java.util.Arrays;

///////////////////////////////////////////////////////////////////////////
//This class serves as an amalgamation of several classes and functions to
//provide wrapped call functionality to the BleCentral class
///////////////////////////////////////////////////////////////////////////
public class BleWrap
{
    /**
     * Created lazily by the first scan or send and then shared by every call, as is all other
     * state here.
     */
    private static BleCentral bleCentral = null;
    private static boolean signalled = false;
    private static Object lock = new Object();
    private static boolean gotError = false;
    /**
     * Scan window in milliseconds for each Thread.sleep below.
     */
    private static int duration = 3000;

    //You can set the internal signal flag and wake up the thread that is waiting for it
    private static void setSignal()
    {
        // Must hold lock so the notify reaches a thread blocked in waitForSignal.
        synchronized (lock)
        {
            signalled = true;
            lock.notify();
        }

    }

    //Set the signal flag back to false
    private synchronized static void resetSignal()
    {
        signalled = false;
    }

    /**
     * Returns once signalled or, when timeout is above 0, once that many milliseconds have
     * passed, then clears the flag; with timeout 0 it waits for the signal alone.
     */
    private static void waitForSignal(long timeout)
    {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (lock)
        {
            while (!signalled && (timeout == 0 || System.currentTimeMillis() < deadline))
            {
                try
                {
                    lock.wait(timeout); //Wake up after the timeout to re-verify the condition
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        //Clear the flag once the signal has been consumed
        signalled = false;
    }

    // This object implements the callback interface to receive events from BLE layer
    private final static IOT_CALLBACK.Null mIotCallback = new IOT_CALLBACK.Null() {
        @Override
        public void callback
                (
                        Indication indication,
                        Logger_Result callback_result,
                        Object data
                ) {
            // The base implementation does nothing.
            super.callback(indication, callback_result, data);

            switch (indication)
            {
                case GET_DEV_INFO:
                case UPDATE_DEV_INFO:
                case SERVICE_DISCOVERY_DONE: //Once all of the services have been discovered, we can continue after connecting
                    setSignal();
                    break;

                case BLE_DISCONNECT:
                    // A disconnect always wakes the waiter; only a non-OK result marks it as an
                    // error.
                    if (callback_result != Logger_Result.LOGGER_RESULT_OK)
                    {
                        gotError = true;
                    }
                    setSignal();
                    break;

                case BLE_BOND_WITH_DEVICE:
                {
                    // For this indication data must be a Bond_State, or the cast throws
                    // ClassCastException.
                    Bond_State bondState = (Bond_State) data;
                    // BONDING and NOT_BONDED do not wake the waiter.
                    if (bondState == Bond_State.BONDED)
                    {
                        setSignal();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    //Scan for BLE Devices and return a string containing discovered devices.
    public static String scan(String devicePrefix)
    {
        // Result format is "name,0,address" per device, joined by ';', and stays empty when
        // nothing is found.
        String returnString = "";

        if (bleCentral == null)
        {
            bleCentral = new BleCentral();
            bleCentral.bleLoadLib(mIotCallback);
        }

        bleCentral.bleScanStart(devicePrefix);

        try
        {
            Thread.sleep(duration);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // One retry with a restarted scan, so the worst case is about 2 x 3000 ms.
        if (bleCentral.mBluetoothDeviceList.size() == 0)
        {
            bleCentral.bleScanStop();
            bleCentral.bleScanStart(devicePrefix);

            try
            {
                Thread.sleep(duration);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        //If we get no devices after two tries indicate an error
        if (bleCentral.mBluetoothDeviceList.size() == 0) {
            // Only logged; the caller still gets an empty string.
            Log.e("RP1210BLE", "No results from scan!");
        }

        //Stop scanning if it hasn't already stopped
        bleCentral.bleScanStop();

        //Get all of the discovered devices into a single string to return
        for (int i = 0; i < bleCentral.mBluetoothDeviceList.size(); ++i) {
            // deviceName and device must be non-null here, or the concatenation or getAddress
            // fails.
            BleDevice bleDevice = bleCentral.mBluetoothDeviceList.get(i);
            returnString += bleDevice.deviceName + ",0," + bleDevice.device.getAddress();
            //Add the semicolon between devices, not at the end
            if (i + 1 < bleCentral.mBluetoothDeviceList.size()) {
                returnString += ";";
            }
        }
        return returnString;
    }

    //Connect/Send Command/Wait for response/Disconnect
    static public byte[] sendCmdMessage(String deviceName, byte[] command, int commandLen, boolean waitForResponse, int timeout)
    {
        // Returns null on connect failure, on a failed disconnect before services are found, or
        // when there is no response data to copy.
        byte[] cmdRespData;

        if(bleCentral == null)
        {
            bleCentral = new BleCentral();
            bleCentral.bleLoadLib(mIotCallback);
        }

        // initialize
        gotError = false;//init flag
        // Clears any signal left by an earlier call so the connect wait cannot end early.
        resetSignal();//init signal/flag

        //We need to scan before we can connect
        if (bleCentral.mBluetoothDeviceList.size() == 0)
        {
            //The last used devices will not be in the list, so scan with the proper prefix
            if (deviceName.startsWith("USBL3"))
            {
                // NBL2 names are scanned with the "BL2" prefix; any other name starts no scan but
                // still waits the full duration.
                bleCentral.bleScanStart("USBL3");
            }
            else if (deviceName.startsWith("BL2") || deviceName.startsWith("NBL2"))
            {
                bleCentral.bleScanStart("BL2");
            }

            try
            {
                Thread.sleep(duration);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            bleCentral.bleScanStop();
        }

        //Connect to the supplied deviceName and wait for a signal (notification of the successful connection)
        if (bleCentral.bleConnect(deviceName) == Logger_Result.LOGGER_RESULT_OK)
        {
            // Blocks until service discovery finishes or the link drops.
            waitForSignal(0);
        }
        else
        {
            return null;
        }

        //If there was an error, return null
        if (gotError)
        {
            // gotError is only set by a failed BLE_DISCONNECT during the connect wait.
            return null;
        }

        //Reset the signal, this wait was to wait for the service discovery done event that happens after a connection is established
        resetSignal();

        //Now that we are connected, we can send the command message
        bleCentral.SendCmdMessage(command, commandLen);

        //Wait for the response to the command or the disconnect signal
        waitForSignal(timeout);

        //Reset the signal before disconnecting
        resetSignal();

        //Disconnect from the device
        bleCentral.bleDisconnect();

        //Only the get device info command returns response data
        if (command[0] == BinaryCmds.CMD_ID_GET_DEV_INFO && bleCentral.g_cmd_resp_data != null)
        {
            // command must hold at least one byte. The copy gives the caller its own array.
            cmdRespData = Arrays.copyOf(bleCentral.g_cmd_resp_data, bleCentral.g_cmd_resp_data.length);
        }
        else
        {
            cmdRespData = null;
        }

        return cmdRespData;
    }
}

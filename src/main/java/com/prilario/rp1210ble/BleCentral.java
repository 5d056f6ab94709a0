/*
 * Finds adapters by LE scan, connects GATT to one of them and exchanges commands with it over the
 * VCI service. bleScanStart fills mBluetoothDeviceList, and bleConnect picks an entry by exact
 * name, makes a fresh TxQueue and starts the connection. The GATT callbacks then discover
 * services, enable notifications on the command read characteristic and report
 * SERVICE_DISCOVERY_DONE. mCmdWriteCharacteristic is set only during that setup, so SendCmdMessage
 * needs bleConnect and that report first, and bleLoadLib must run before any callback fires. Each
 * answer is parsed in onCharacteristicChanged, passed to mCallback, kept in g_cmd_resp_data and
 * used to wake the queued item waiting for it.
 */
package com.prilario.rp1210ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

///////////////////////////////////////////////////////////////////////////
//The BLE central that BleWrap drives: scans for adapters, connects GATT,
//subscribes to the command answers and sends commands through the TxQueue
///////////////////////////////////////////////////////////////////////////
public class BleCentral
{
    public final String LOGTAG = "RP1210BLE";
    /**
     * The scan callback fills it with one entry per address, and every bleScanStart empties it
     * first, so it shows only what the latest scan found; bleConnect takes the first entry whose
     * name equals the one asked for.
     */
    public List<BleDevice> mBluetoothDeviceList = new ArrayList<BleDevice>();
    /**
     * SendCmdMessage sets it to null before queuing, and every answer on the command read
     * characteristic overwrites it, whichever command that answer belongs to.
     */
    public byte[] g_cmd_resp_data = null; //Payload of the last command answer
    private IOT_CALLBACK mCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCmdWriteCharacteristic;
    private TxQueue mTxQueue;
    private String mScanPrefix;

    //Keep the callback for the events
    public void bleLoadLib(IOT_CALLBACK callback)
    {
        mCallback = callback;
    }

    //The scanner of the Bluetooth adapter that the app context has now; null while Bluetooth is off
    private BluetoothLeScanner getScanner()
    {
        BluetoothManager manager = (BluetoothManager) Rp1210Application.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is looked up again on each call rather than kept, so turning Bluetooth on or
        // off between calls is seen.
        return manager.getAdapter().getBluetoothLeScanner();
    }

    //Each device whose name holds the prefix is listed once
    private final ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // A match anywhere in the name counts, not only at its start: prefix USBL3 takes
            // USBL3-0001 and passes over NBL2-0003. Devices without a name are skipped.
            if (name == null || !name.contains(mScanPrefix))
            {
                return;
            }
            // The scanner reports the same device again and again, so an address already listed
            // ends the call here.
            for (BleDevice bleDevice : mBluetoothDeviceList)
            {
                if (bleDevice.device.getAddress().equals(device.getAddress()))
                {
                    return;
                }
            }
            Log.d(LOGTAG, "Found " + name + " " + device.getAddress());
            mBluetoothDeviceList.add(new BleDevice(name, device));
        }
    };

    public void bleScanStart(String devicePrefix)
    {
        mScanPrefix = devicePrefix;
        mBluetoothDeviceList.clear();
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null)
        {
            Log.e(LOGTAG, "Bluetooth is off");
            return;
        }
        scanner.startScan(mScanCallback);
    }

    public void bleScanStop()
    {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
        {
            // stopScan must get the same ScanCallback object that startScan got, which is why the
            // callback is held in a final field.
            scanner.stopScan(mScanCallback);
        }
    }

    //Connect GATT to a scanned device; the connection goes on in the callbacks below
    public Logger_Result bleConnect(String deviceName)
    {
        for (BleDevice bleDevice : mBluetoothDeviceList)
        {
            if (bleDevice.deviceName.equals(deviceName))
            {
                // A queue per link, so a stopped queue's thread never holds up the next link
                mTxQueue = new TxQueue(mCallback);
                // autoConnect is false, so this is a direct attempt whose outcome arrives later in
                // onConnectionStateChange; OK here means only that the attempt started.
                mGatt = bleDevice.device.connectGatt(Rp1210Application.getAppContext(), false, mGattCallback);
                if (mGatt == null)
                {
                    return Logger_Result.LOGGER_RESULT_ERROR_CONNECT;
                }
                mTxQueue.setGatt(mGatt);
                return Logger_Result.LOGGER_RESULT_OK;
            }
        }
        Log.e(LOGTAG, "No scanned device named " + deviceName);
        return Logger_Result.LOGGER_RESULT_ERROR_CONNECT;
    }

    //Queue the command for the command write characteristic; its answer comes as a notification
    public void SendCmdMessage(byte[] command, int commandLen)
    {
        g_cmd_resp_data = null;
        TxQueue.TxQueueItem item = mTxQueue.new TxQueueItem();
        item.characteristic = mCmdWriteCharacteristic;
        item.type = TxQueue.TxQueueItemType.WriteCharacteristic;
        // Only the first commandLen bytes are sent; a commandLen beyond the array pads the copy
        // with zero bytes, as Arrays.copyOf does.
        item.dataToWrite = Arrays.copyOf(command, commandLen);
        // The first byte is the command id. An id missing from BinaryCmds.map gives
        // Indication.UNDEFINED, and the queue reports a rejected write under this indication.
        item.indication = BinaryCmds.map.getOrDefault(command[0], Indication.UNDEFINED);
        item.log = true;
        mTxQueue.addToTxQueue(item);
    }

    public void bleDisconnect()
    {
        // The queue thread is stopped before the link goes down; closing the GATT and reporting
        // BLE_DISCONNECT happen later, in onConnectionStateChange.
        mTxQueue.stopTxQueueThread();
        mGatt.disconnect();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.d(LOGTAG, "Connected, discovering services");
                gatt.discoverServices();
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.d(LOGTAG, "Disconnected, status " + status);
                // close releases this GATT for good, and a new bleConnect makes a new one. The
                // disconnect is reported as OK only when status is GATT_SUCCESS.
                gatt.close();
                mCallback.callback(Indication.BLE_DISCONNECT, status == BluetoothGatt.GATT_SUCCESS ?
                        Logger_Result.LOGGER_RESULT_OK : Logger_Result.LOGGER_RESULT_ERROR_CONNECT, null);
            }
        }

        //Enable the notifications of the command answers
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            BluetoothGattService service = gatt.getService(IoTServices.Service.UUID_VCI_SERVICE);
            // A failed discovery, or a device without the VCI service, ends the link here and is
            // reported like a failed connection.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null)
            {
                Log.e(LOGTAG, "No VCI service on the device");
                gatt.close();
                mCallback.callback(Indication.BLE_DISCONNECT, Logger_Result.LOGGER_RESULT_ERROR_CONNECT, null);
                return;
            }
            mCmdWriteCharacteristic = service.getCharacteristic(IoTServices.Characteristic.UUID_CMD_WRITE);
            BluetoothGattCharacteristic cmdRead = service.getCharacteristic(IoTServices.Characteristic.UUID_CMD_READ);
            // Notifications need both this local switch and the client configuration descriptor
            // written on the device below; SERVICE_DISCOVERY_DONE waits for that write to finish.
            gatt.setCharacteristicNotification(cmdRead, true);
            BluetoothGattDescriptor descriptor = cmdRead.getDescriptor(IoTServices.Descriptor.CHAR_CLIENT_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // This is the only descriptor written, so its completion marks the end of setup: from
            // here on, commands can be sent and their answers arrive.
            mCallback.callback(Indication.SERVICE_DISCOVERY_DONE, status == BluetoothGatt.GATT_SUCCESS ?
                    Logger_Result.LOGGER_RESULT_OK : Logger_Result.LOGGER_RESULT_ERROR, null);
        }

        //An answer is [command id | RSP_BIT][Logger_Result byte][payload]
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if (!characteristic.getUuid().equals(IoTServices.Characteristic.UUID_CMD_READ))
            {
                return;
            }
            // mTxQueue is read once, so this answer wakes an item of a single queue even if
            // bleConnect replaces the field meanwhile.
            TxQueue txQueue = mTxQueue;
            byte[] value = characteristic.getValue();
            // Clearing RSP_BIT from the first byte gives back the command id. The cast is needed
            // because ~ works on int, and an id that is not in the map yields null.
            Indication indication = BinaryCmds.map.get((byte) (value[0] & ~BinaryCmds.RSP_BIT));
            // The payload is every byte from index 2 on; a 2-byte answer gives an empty array, not
            // null.
            g_cmd_resp_data = Arrays.copyOfRange(value, 2, value.length);
            if (indication != null)
            {
                mCallback.callback(indication, Logger_Result.fromByte(value[1]), g_cmd_resp_data);
            }
            // Ends the queue's wait for this indication
            TxQueue.TxQueueItem item = txQueue.getCurrentTxQueueItem();
            // An answer with an unknown id still ends the wait of whichever item is current.
            if (item != null)
            {
                // notify needs the item's monitor. indicated is set under that monitor first, so a
                // waiter that checks the flag before it waits does not miss an answer that came
                // early.
                synchronized (item)
                {
                    item.indicated = true;
                    item.notify();
                }
            }
        }
    };
}

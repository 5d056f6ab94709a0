/*
 * Drives TxQueue on its own, with a GATT from Robolectric's Bluetooth shadows. errors records each
 * report to the queue's callback as indication and result, and written records each value the
 * stack confirms in onCharacteristicWrite. Each test adds items, sleeps while the queue's worker
 * sends them, then compares both lists. The worker is stopped after every test.
 */
package com.prilario.rp1210ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TxQueueTest
{
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<String> written = Collections.synchronizedList(new ArrayList<>());
    /**
     * The data argument is ignored. Both lists are synchronized because they are filled off the
     * test thread.
     */
    private final TxQueue queue = new TxQueue((indication, result, data) -> errors.add(indication + " " + result));

    @Before
    public void connect()
    {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        queue.setGatt(manager.getAdapter().getRemoteDevice("00:1B:2C:3D:4E:01").connectGatt(context, false,
                new BluetoothGattCallback()
                {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                    {
                        written.add(new String(characteristic.getValue()));
                    }
                }));
    }

    @After
    public void stop()
    {
        queue.stopTxQueueThread();
    }

    // The stack rejects a write to a characteristic that belongs to no service
    private void add(String command, boolean inService)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(IoTServices.Characteristic.UUID_CMD_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (inService)
        {
            // The service object itself is dropped: addCharacteristic links the characteristic to
            // it, and that link is what lets the write through.
            new BluetoothGattService(IoTServices.Service.UUID_VCI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    .addCharacteristic(characteristic);
        }
        TxQueue.TxQueueItem item = queue.new TxQueueItem();
        item.characteristic = characteristic;
        item.type = TxQueue.TxQueueItemType.WriteCharacteristic;
        item.dataToWrite = command.getBytes();
        // A rejected item carries GET_DEV_INFO so that its error report can be told apart;
        // accepted items carry UNDEFINED.
        item.indication = inService ? Indication.UNDEFINED : Indication.GET_DEV_INFO;
        item.log = true;
        queue.addToTxQueue(item);
    }

    @Test
    public void aRejectedWriteIsReportedOnceAndTheNextItemIsSent() throws Exception
    {
        add("rejected", false);
        add("next", true);
        // 1500 ms lets the queue report the rejection and move on. The expected lists show that
        // the rejected item is neither retried nor allowed to block the next one.
        Thread.sleep(1500);
        assertEquals(List.of("GET_DEV_INFO LOGGER_RESULT_CHAR_WRITE_ERROR"), errors);
        assertEquals(List.of("next"), written);
    }

    @Test
    public void itemsAddedBackToBackAreSentInTurnByOneWorker() throws Exception
    {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        add("first", true);
        add("second", true);
        Thread.sleep(300);
        long workers = Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> !before.contains(thread.getKey()) && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith(TxQueue.class.getName())))
                .count();
        // The second add reuses the worker that the first one started, and the items go out in the
        // order they were added.
        assertEquals(1, workers);
        assertEquals(List.of("first", "second"), written);
    }
}

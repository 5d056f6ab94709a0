/*
 * Used by the tests and the start to plug adapters in before a scan. Addresses end in 01, 02 and
 * so on by position in the plugIn call. The wrapping GATT callback hands each event to the app's
 * own callback before it answers a command write.
 */
package com.prilario.rp1210ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE adapters, on Robolectric's Bluetooth shadows: each advertises its name to
 * LE scans, accepts GATT, exposes the VCI service and answers the command protocol that
 * BleCentral speaks. GET_DEV_INFO answers the device info as key=value lines, UPDATE_DEV_INFO
 * merges the key=value lines it carries into it, and any other command id is answered with
 * LOGGER_RESULT_INVALID_COMMAND. Answers come from another thread, as a real adapter's would.
 */
public class SimulatedBleAdapter
{
    public final Map<String, String> deviceInfo = new LinkedHashMap<>();
    private final BluetoothDevice device;

    /** Turns Bluetooth on and plugs in an adapter with each of the names. */
    public static List<SimulatedBleAdapter> plugIn(String... names)
    {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<SimulatedBleAdapter> adapters = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
        {
            adapters.add(new SimulatedBleAdapter(adapter, names[i], String.format("00:1B:2C:3D:4E:%02X", i + 1)));
        }
        return adapters;
    }

    private SimulatedBleAdapter(BluetoothAdapter adapter, String name, String address)
    {
        deviceInfo.put("name", name);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void accept(BluetoothGatt gatt)
    {
        BluetoothGattService service = new BluetoothGattService(IoTServices.Service.UUID_VCI_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic cmdRead = notifying(IoTServices.Characteristic.UUID_CMD_READ);
        service.addCharacteristic(notifying(IoTServices.Characteristic.UUID_DATA_READ));
        service.addCharacteristic(writable(IoTServices.Characteristic.UUID_DATA_WRITE));
        service.addCharacteristic(cmdRead);
        service.addCharacteristic(writable(IoTServices.Characteristic.UUID_CMD_WRITE));

        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(cmdRead);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
            {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (characteristic.getUuid().equals(IoTServices.Characteristic.UUID_CMD_WRITE))
                {
                    byte[] answer = answer(characteristic.getValue());
                    new Thread(() -> {
                        cmdRead.setValue(answer);
                        app.onCharacteristicChanged(gatt, cmdRead, answer);
                    }).start();
                }
            }
        });
        new Thread(() -> shadowGatt.notifyConnection(device.getAddress())).start();
    }

    private static BluetoothGattCharacteristic notifying(java.util.UUID uuid)
    {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(IoTServices.Descriptor.CHAR_CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static BluetoothGattCharacteristic writable(java.util.UUID uuid)
    {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** [command id | RSP_BIT][Logger_Result byte][payload] */
    private synchronized byte[] answer(byte[] command)
    {
        Logger_Result result = Logger_Result.LOGGER_RESULT_OK;
        StringBuilder payload = new StringBuilder();
        if (command[0] == BinaryCmds.CMD_ID_GET_DEV_INFO)
        {
            deviceInfo.forEach((key, value) -> payload.append(key).append('=').append(value).append('\n'));
        }
        else if (command[0] == BinaryCmds.CMD_ID_UPDATE_DEV_INFO)
        {
            for (String line : new String(command, 1, command.length - 1, StandardCharsets.UTF_8).split("\n"))
            {
                int equals = line.indexOf('=');
                if (equals > 0)
                {
                    deviceInfo.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        }
        else
        {
            result = Logger_Result.LOGGER_RESULT_INVALID_COMMAND;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(command[0] | BinaryCmds.RSP_BIT);
        answer.write(result.getNumVal());
        answer.writeBytes(payload.toString().getBytes(StandardCharsets.UTF_8));
        return answer.toByteArray();
    }
}

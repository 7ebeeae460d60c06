/*
 * Stand-in for the anti-snore device (a device is not rebuilt), on Robolectric's Bluetooth
 * shadows. It offers four services of seven characteristics each; a write to the sixth is a
 * command, "00" on the seventh asks for the stored packets, which it notifies on the seventh.
 * Its packets come from a text file: hex, one packet a line, the first line its settings packet,
 * the rest its stored packets.
 */
package com.lorvolio.mastermoni.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.clj.fastble.utils.HexUtil;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AntiSnoreDevice extends BluetoothGattCallback
        implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every command received, in hex, in order. */
    public final List<String> commands = new ArrayList<>();
    private final List<String> stored = new ArrayList<>();
    private String settings;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public void load(Path packets) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(packets)) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim().toLowerCase());
            }
        }
        settings = lines.get(0);
        stored.clear();
        stored.addAll(lines.subList(1, lines.size()));
    }

    /** Answers every connectGatt made to this address. */
    public void attach(Context context, String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this);
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        for (int s = 1; s <= 4; s++) {
            BluetoothGattService service = new BluetoothGattService(uuid(0xfff0 + s), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int c = 1; c <= 7; c++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(0xff00 + c),
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                shadow.allowCharacteristicNotification(characteristic);
            }
            shadow.addDiscoverableService(service);
        }
        gatt.connect();
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicWrite(gatt, characteristic, status);
        String command = HexUtil.formatHexString(characteristic.getValue());
        commands.add(command);
        List<BluetoothGattCharacteristic> places = characteristic.getService().getCharacteristics();
        BluetoothGattCharacteristic seventh = places.get(6);
        int place = places.indexOf(characteristic) + 1;
        if (place == 6 && command.equals("bb00")) {
            notify(seventh, settings);
        } else if (place == 6 && command.equals("aa00")) {
            stored.clear();
        } else if (place == 7 && command.equals("00")) {
            for (String packet : stored.isEmpty() ? List.of("ff00") : new ArrayList<>(stored)) {
                notify(seventh, packet);
            }
        }
    }

    private void notify(BluetoothGattCharacteristic characteristic, String packet) {
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] value = HexUtil.hexStringToBytes(packet);
            characteristic.setValue(value);
            // Each notification reaches the app's callback at once, inside the same
            // onCharacteristicWrite call and before it returns, whereas on a phone Android
            // delivers every GATT callback on its own, from its Bluetooth callback thread.
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}

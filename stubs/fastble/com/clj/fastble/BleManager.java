/* Replacement for FastBle (com.clj.fastble; no registry serves it), over Android's own Bluetooth API: only what this app calls. */
package com.clj.fastble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Map<BleDevice, Connection> connections = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private Handler main;
    private int reConnectCount;
    private long connectOverTime = 10000;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Takes any Context, where FastBle's init takes an Application.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        main = new Handler(Looper.getMainLooper());
    }

    public BleManager setReConnectCount(int count) {
        reConnectCount = count;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * FastBle first checks that Bluetooth is on, reports onConnectFail if it is not, and returns
     * the BluetoothGatt. This stub checks nothing and returns nothing.
     */
    public void connect(String mac, BleGattCallback callback) {
        callback.onStartConnect();
        new Connection(new BleDevice(adapter.getRemoteDevice(mac)), callback).attempt();
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice);
        return connection == null ? null : connection.gatt;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null && connection.gatt.setCharacteristicNotification(characteristic, true)) {
            connection.notifies.put(characteristic, callback);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (connection.gatt.writeDescriptor(descriptor)) {
                return;
            }
            connection.notifies.remove(characteristic);
        }
        main.post(() -> callback.onNotifyFailure(new BleException("notify not opened on " + characteristicUuid)));
    }

    /**
     * Sends data in a single write and reports it as packet 1 of 1. FastBle by default splits data
     * over 20 bytes into several writes and counts them.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        // Posted, so a write asked for from another thread runs on the main looper like the rest.
        main.post(() -> {
            Connection connection = connections.get(bleDevice);
            BluetoothGattCharacteristic characteristic = connection == null ? null : connection.find(serviceUuid, characteristicUuid);
            if (characteristic != null) {
                connection.writes.put(characteristic, callback);
                characteristic.setValue(data);
                if (connection.gatt.writeCharacteristic(characteristic)) {
                    return;
                }
                connection.writes.remove(characteristic);
            }
            callback.onWriteFailure(new BleException("write not made on " + characteristicUuid));
        });
    }

    public void destroy() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
    }

    /** One device's connection; its gatt callbacks are handed to the app on the main looper. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<BluetoothGattCharacteristic, BleNotifyCallback> notifies = new HashMap<>();
        final Map<BluetoothGattCharacteristic, BleWriteCallback> writes = new HashMap<>();
        final Runnable timeout = () -> retry("not connected within " + connectOverTime + " ms");
        BluetoothGatt gatt;
        int tries;
        boolean connected;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        void attempt() {
            connections.put(bleDevice, this);
            main.postDelayed(timeout, connectOverTime);
            gatt = bleDevice.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        void retry(String why) {
            close();
            // Retries at once after closing, where FastBle waits its reconnect interval between
            // tries, 5000 ms unless set.
            if (tries++ < reConnectCount) {
                attempt();
            } else {
                callback.onConnectFail(bleDevice, new BleException(why));
            }
        }

        void close() {
            connections.remove(bleDevice);
            main.removeCallbacks(timeout);
            gatt.disconnect();
            gatt.close();
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        /** Runs on the main looper, unless this gatt was closed or forgotten meanwhile. */
        private void on(BluetoothGatt from, Runnable step) {
            main.post(() -> {
                if (from == gatt && connections.get(bleDevice) == this) {
                    step.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt from, int status, int newState) {
            on(from, () -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        retry("services not discovered");
                    }
                } else if (connected) {
                    // A drop: a disconnect asked for here forgets the device first and is not reported.
                    connected = false;
                    connections.remove(bleDevice);
                    // Always passes false as the active-disconnect flag; FastBle passes true for a
                    // disconnect the app asked for.
                    callback.onDisConnected(false, bleDevice, gatt, status);
                } else {
                    retry("connect failed, status " + status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt from, int status) {
            on(from, () -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    retry("services not discovered, status " + status);
                    return;
                }
                main.removeCallbacks(timeout);
                connected = true;
                callback.onConnectSuccess(bleDevice, gatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt from, BluetoothGattDescriptor descriptor, int status) {
            on(from, () -> {
                BleNotifyCallback notify = notifies.get(descriptor.getCharacteristic());
                if (notify == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notify.onNotifySuccess();
                } else {
                    notifies.remove(descriptor.getCharacteristic());
                    notify.onNotifyFailure(new BleException("notify not opened, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt from, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            on(from, () -> {
                BleWriteCallback write = writes.remove(characteristic);
                if (write == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    write.onWriteSuccess(1, 1, value);
                } else {
                    write.onWriteFailure(new BleException("write failed, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            on(from, () -> {
                BleNotifyCallback notify = notifies.get(characteristic);
                if (notify != null) {
                    notify.onCharacteristicChanged(value);
                }
            });
        }
    }
}

/* Replacement for FastBle (com.clj.fastble; no registry serves it), over Android's own Bluetooth API: only what this app calls. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}

/* Replacement for FastBle (com.clj.fastble; no registry serves it), over Android's own Bluetooth API: only what this app calls. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

/*
 * Holds one compile-time constant giving the Bluetooth device's hardware address.
 */
package com.lorvolio.mastermoni.const_

class BleDeviceConst {
    companion object {
        const val DEVICE_MAC_ADDRESS = "80:80:80:80:80:80" // 蓝牙设备的MAC地址
    }
}

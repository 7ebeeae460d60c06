/*
 * Receives Bluetooth commands from Flutter by method name and forwards each one to
 * BluetoothHelper. registerWith must run first: it opens the channel and builds the handler, and
 * building the handler configures the shared BleManager. onMethodCall maps each name to one helper
 * call and replies on the same result. Most branches reply with the string "success", while the
 * connection and power queries return the helper's value instead.
 */
package com.lorvolio.mastermoni.plugin

import android.app.Activity
import com.clj.fastble.BleManager
import com.lorvolio.mastermoni.BluetoothHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterMethodChannel private constructor(private val mActivity: Activity): MethodChannel.MethodCallHandler
{
    companion object {
        // 设备信息接口
        private const val BLE_CHANNEL = "com.skyme.antiSnore.bleInvokeChannel"
        private const val BLE_METHOD_CONNECT = "bleConnect"
        private const val BLE_METHOD_DISCONNECT = "bleDisconnect"
        private const val BLE_METHOD_GET_DEVICE_POWER = "getBleDevicePower"
        private const val BLE_METHOD_SET_PARAMS = "bleSetDeviceParams"
        private const val BLE_METHOD_DELETE_DATA = "bleDeleteData"
        private const val BLE_METHOD_REFRESH_DATA = "bleRefreshData"
        private const val BLE_METHOD_IS_CONNECTED = "isBleConnected"


        private var mMethodChannel: MethodChannel? = null

        @JvmStatic
        fun registerWith(activity: Activity, messenger: BinaryMessenger) {
            mMethodChannel = MethodChannel(messenger, BLE_CHANNEL)

            val channel = FlutterMethodChannel(activity)

            mMethodChannel!!.setMethodCallHandler(channel)
        }

        /**
         * Only disconnects through the helper; the channel and its handler stay registered.
         */
        fun onDestroy() {
            BluetoothHelper.disconnectDevice()
        }

    }

    // Runs for each handler instance, so every registerWith call initializes BleManager again with
    // the activity. It allows 3 reconnect attempts and a 15000 ms (15 s) connect timeout.
    init {
        BleManager.getInstance().init(mActivity)
        BleManager.getInstance().setReConnectCount(3)
            .setConnectOverTime(15000L)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method

        when(method)
        {
            BLE_METHOD_CONNECT ->
            {
                BluetoothHelper.connectDevice()

                result.success("success")
            }

            BLE_METHOD_DISCONNECT ->
            {
                BluetoothHelper.disconnectDevice()

                result.success("success")
            }

            BLE_METHOD_IS_CONNECTED ->
            {

                result.success(BluetoothHelper.isDeviceConnected())
            }

            BLE_METHOD_DELETE_DATA ->
            {
                // The reply goes out before the delete runs, so Flutter learns only that the
                // request was accepted, not whether the deletion worked.
                result.success("success")

                BluetoothHelper.delDataAction()
            }

            BLE_METHOD_REFRESH_DATA ->
            {
                // As with delete, "success" is reported ahead of the refresh itself.
                result.success("success")

                BluetoothHelper.refreshData()
            }

            BLE_METHOD_GET_DEVICE_POWER ->
            {
                result.success(BluetoothHelper.getDevicePower())
            }

            BLE_METHOD_SET_PARAMS ->
            {
                // Both arguments must be present; otherwise the reply is "failed" and the helper
                // is never called.
                val hasCommand = call.hasArgument("command")
                val hasType = call.hasArgument("type")

                if (hasCommand && hasType) {
                    // type is read as Number so either integer width from Flutter is accepted,
                    // then narrowed to Int.
                    BluetoothHelper.setDeviceParams(call.argument("command")!!, call.argument<Number>("type")!!.toInt())

                    result.success("success")
                } else {
                    result.success("failed")
                }
            }
        }
    }

}

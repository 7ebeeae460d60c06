/*
 * Pushes native messages to the Flutter side over a single event stream. registerWith creates the
 * channel and installs a handler instance. When Flutter starts listening, onListen stores the sink
 * in a companion field that both send methods post through. Anything sent before a listener
 * attaches is dropped without error, because the sink is still null.
 */
package com.lorvolio.mastermoni.plugin

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class FlutterEventChannel private constructor(private val mActivity: Activity) : EventChannel.StreamHandler
{

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        mEventSink = events
    }

    override fun onCancel(arguments: Any?) {

    }

    companion object {
        private const val TAG = "EventChannel"
        private const val BLE_EVENT_CHANNEL = "com.skyme.antiSnore.bleEventChannel"

        private var mEventChannel: EventChannel? = null
        private var mEventSink: EventChannel.EventSink? = null

        @JvmStatic
        fun registerWith(activity: Activity, messenger: BinaryMessenger) {
            mEventChannel = EventChannel(messenger, BLE_EVENT_CHANNEL)
            val channel = FlutterEventChannel(activity)
            mEventChannel!!.setStreamHandler(channel)
        }

        fun sendMessage(data: Any) {
            // Serializes with the runtime class, so the JSON carries the concrete object's fields
            // rather than only those of the declared type.
            val json = Gson().toJson(data, data.javaClass)
            Log.i(TAG, "sendMessage: $json")
            mEventSink?.success(json)
        }

        fun sendMessageStr(data: String) {
            Log.i(TAG, "sendMessage: $data")
            mEventSink?.success(data)
        }
    }

}

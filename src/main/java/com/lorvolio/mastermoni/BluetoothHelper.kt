/*
 * Keeps one BLE link to a fixed device through FastBle, pulls settings and snore records from it,
 * and sends the results to Flutter as beans on FlutterEventChannel. connectDevice starts the link.
 * On success the handler posts a message that picks characteristics by position and opens
 * notifications. The notify callback then queues a settings read and, 500 ms later, a data
 * request. All writes go through mWriteDataQueue one at a time, and each successful write starts
 * the next. Notifications with head ff are collected until an end packet, and then
 * processSnoreData turns them into detail and total beans. Commands from Flutter pass through
 * MainHandler, which retries them every 50 ms while a write or a data fetch is in progress.
 */
package com.lorvolio.mastermoni

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.lorvolio.mastermoni.bean.BleDeviceParamsBean
import com.lorvolio.mastermoni.bean.BleReceivingStatusBean
import com.lorvolio.mastermoni.bean.BleRefreshBean
import com.lorvolio.mastermoni.bean.BleStatusBean
import com.lorvolio.mastermoni.bean.SnoreDetailBean
import com.lorvolio.mastermoni.bean.SnoreDetailDataBean
import com.lorvolio.mastermoni.bean.SnoreTotalDataBean
import com.lorvolio.mastermoni.const_.BleDeviceConst
import com.lorvolio.mastermoni.plugin.FlutterEventChannel
import com.lorvolio.mastermoni.util.DateUtil
import com.lorvolio.mastermoni.util.StringUtil
import java.lang.ref.WeakReference
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

/**
 * As a Kotlin object, every field below is a single process-wide instance, shared by the FastBle
 * callbacks and MainHandler.
 */
object BluetoothHelper {
    private const val TAG = "BluetoothHelper"

    /**
     * The public message codes double as the type argument of setDeviceParams, and all three take
     * the same write path in MainHandler.
     */
    private const val MESSAGE_CONNECT_SUCCESS = 10000
    const val MESSAGE_SENSITIVITY_COMMAND = 10001
    const val MESSAGE_STRENGTH_COMMAND = 10002
    const val MESSAGE_DELAY_TIME_COMMAND = 10003
    const val MESSAGE_REFRESH_DATA = 10004

    /**
     * Only REFRESH_DATA changes behaviour: with it set, the end packet or ff00 reports a refresh
     * result to Flutter, and the field is then reset to NONE.
     */
    enum class NativeCmd{
        NONE,
        CONNECT_DEVICE,
        REFRESH_DATA
    }

    /**
     * Non-null means connected, as isDeviceConnected reports; releaseDevice clears it together
     * with mBleGatt.
     */
    private var mBleDevice: BleDevice? = null

    private var mBleGatt: BluetoothGatt? = null

    /**
     * Both are chosen by position in getBleCharacteristic; queue entries tagged 6 go to the write
     * characteristic, any other tag goes to the read characteristic, which is also the notify
     * source.
     */
    private var mWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var mReadCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * MainHandler holds back commands and refreshes while either flag is true. mIsGettingData is
     * set by any ff notification and cleared by an end packet, ff00 or releaseDevice.
     */
    private var mIsWritingData = false
    private var mIsGettingData = false

    /**
     * These beans are mutated in place and re-sent, so Flutter always receives the same instance
     * with new values.
     */
    private val mBleStatus = BleStatusBean(isConnected = false)
    private val mBleRefreshStatus = BleRefreshBean(isRefreshSuccess = false)
    private val mBleReceivingStatus = BleReceivingStatusBean(isReceivingData = false)

    private var mNativeCmd: NativeCmd = NativeCmd.NONE

    /**
     * Each entry is [hex payload, characteristic tag], for example ["bb00", "6"].
     */
    private val mWriteDataQueue: Queue<ArrayList<String>> = LinkedList<ArrayList<String>>()
    private val mReceiverDataQueue: Queue<String> = LinkedList<String>()
    /**
     * Raw lowercase hex of every ff notification except ff00 in the current fetch, in arrival
     * order; processSnoreData consumes and clears it.
     */
    private val mReceiverDataList = ArrayList<String>()
    /**
     * Records parsed from eb packets since the last ec packet; cleared at the start of
     * processSnoreData and after each ec section.
     */
    private val mDetailDataList = ArrayList<SnoreDetailDataBean>()
    private var mSnoreTotalDataBean = SnoreTotalDataBean()
    private var mSnoreDetailBean = SnoreDetailBean()

    private val mHandler = MainHandler(this)

    /**
     * Start time from the latest ea packet, in the form yyyy-MM-dd HH:mm:00; every record slot is
     * measured from it.
     */
    private var mStartRecordTime : String? = null

    /**
     * Running sum of snore count times unit for the current section, formatted into snore_time at
     * the ec packet.
     */
    private var mSnoreTotalTime = 0

    private val mSnoreList = ArrayList<String>()

    /**
     * Last settings parsed from a bc packet; getDevicePower and the totals bean read from it.
     */
    var mBleDeviceParams = BleDeviceParamsBean()

    /**
     * Turns Bluetooth on if it is off, then connects to the fixed address. Failure and disconnect
     * both end in releaseDevice, which reports disconnected to Flutter.
     */
    fun connectDevice() {
        mNativeCmd = NativeCmd.CONNECT_DEVICE
        checkBlueToothAndOpen()
        BleManager.getInstance().connect(BleDeviceConst.DEVICE_MAC_ADDRESS, object : BleGattCallback() {
            override fun onStartConnect() {
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Log.i(TAG, "onConnectFail")
                releaseDevice()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onConnectSuccess")
                mBleDevice = bleDevice
                mBleGatt = gatt
                // Characteristic lookup and notify setup run 300 ms later on MainHandler rather
                // than inside this callback.
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_SUCCESS, 300)
                mBleStatus.isConnected = true
                // Flutter hears connected before characteristics are found; a write attempted in
                // that window meets a null characteristic and is not sent.
                FlutterEventChannel.sendMessage(mBleStatus)
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.i(TAG, "onDisConnected")
                // The GATT is closed here before releaseDevice destroys the BleManager and clears
                // the stored references.
                gatt.close()
                releaseDevice()
            }
        })
    }

    /**
     * Does nothing unless both device and GATT are stored, so calling it while disconnected has no
     * effect.
     */
    fun disconnectDevice() {
        if (mBleDevice != null && mBleGatt != null) {
            mBleGatt!!.abortReliableWrite()
            mBleGatt!!.disconnect()
            mBleGatt!!.close()
            releaseDevice()
        }
    }

    /**
     * Debounces: each call drops any pending refresh and schedules a new one 1 s later, so three
     * calls within a second lead to one data request.
     */
    fun refreshData() {
        if (mHandler.hasMessages(MESSAGE_REFRESH_DATA)) {
            mHandler.removeMessages(MESSAGE_REFRESH_DATA)
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_DATA, 1000)
    }

    fun isDeviceConnected(): Boolean {
        return mBleDevice != null
    }

    fun getDevicePower(): String {
        return mBleDeviceParams.devicePower
    }

    /**
     * type must be one of the three command codes, or MainHandler ignores the message. Removing
     * pending messages of the same type means that if an older command is waiting on the 50 ms
     * retry, only the newest one is written.
     */
    fun setDeviceParams(command: String, type: Int) {
        Log.i(TAG, "setDeviceParams: command = $command, type = $type")
        if (mHandler.hasMessages(type)) {
            mHandler.removeMessages(type)
        }
        mHandler.sendMessage(mHandler.obtainMessage().apply {
            obj = command
            what = type
        })

    }

    /**
     * Resets connection state, destroys the BleManager, drops any partial fetch and reports
     * disconnected.
     */
    private fun releaseDevice() {
        mBleDevice = null
        mBleGatt = null
        BleManager.getInstance().destroy()
        mDetailDataList.clear()
        // A fetch cut off by the disconnect is dropped, so its packets are not parsed with the next one.
        mIsGettingData = false
        mReceiverDataList.clear()
        //断开连接广播
        mBleStatus.isConnected = false
        FlutterEventChannel.sendMessage(mBleStatus)
    }

    private fun checkBlueToothAndOpen() {
        if (!BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().enableBluetooth()
        }
    }

    /**
     * Picks by position: the fourth service, and its sixth and seventh characteristics. If there
     * are fewer, the fields keep their old values, which are null after start.
     */
    private fun getBleCharacteristic() {
        val serviceList: MutableList<BluetoothGattService> = ArrayList<BluetoothGattService>()
        val characteristicsList: MutableList<BluetoothGattCharacteristic> =
            ArrayList<BluetoothGattCharacteristic>()
        for (mService in BleManager.getInstance().getBluetoothGatt(mBleDevice)
            .services) {
            serviceList.add(mService)
        }
        if (serviceList.size > 3) {
            Log.i(TAG, "getGattService success")
            for (bluetoothGattCharacteristic in serviceList[3].characteristics) {
                characteristicsList.add(bluetoothGattCharacteristic)
            }
            if (characteristicsList.size >= 7) {
                Log.i(TAG, "getBleCharacteristic success")
                mWriteCharacteristic = characteristicsList[5]
                mReadCharacteristic = characteristicsList[6]
            }
        }
    }

    private fun openNotifyCharacteristic() {
        // With no read characteristic there is no notify, and so no settings or data request
        // follows.
        val characteristic = mReadCharacteristic ?: return
        Log.i(TAG, "start notify")
        BleManager.getInstance().notify(
            mBleDevice,
            characteristic.service.uuid.toString(),
            characteristic.uuid.toString(),
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    Log.i(TAG, "onNotifySuccess")
                    //获取鼾声数据
                    mHandler.postDelayed({ askSnoreData() }, 500)
                    getSettingsParam()
                }

                override fun onCharacteristicChanged(data: ByteArray) {
                    // Two hex characters per byte: head is the first byte and code is the second.
                    val notifyData = HexUtil.formatHexString(data).lowercase()
                    val head = notifyData.substring(0, 2)
                    val code = notifyData.substring(2,4)

                    Log.i(TAG, "onCharacteristicChanged, notifyData = $notifyData")

                    // Only bc and ff heads are acted on; df, ab and fd packets are ignored.
                    when(head) {
                        "df" ->{
                        }
                        "ab" ->{
                        }
                        "bc" ->{
                            // A bc packet needs six bytes: head, strength, sensitivity, delay,
                            // power, and a version byte.
                            if(notifyData.length<12){
                                return
                            }
                            val strengthHex = notifyData.substring(2, 4)
                            val strengthIndex = getStrengthIndex(strengthHex)

                            val sensitivityHex = notifyData.substring(4, 6)
                            val sensitivityIndex = getSensitivityIndex(sensitivityHex)

                            val delayHex = notifyData.substring(6, 8)
                            val delayIndex = getDelayIndex(delayHex)

                           val powerHex = notifyData.substring(8,10)
                            val devicePower= StringUtil.hexToDecimalStr(powerHex)
                          // The version byte splits into nibbles, with firmware in the high nibble
                          // and pcba in the low one. Byte 13 gives pcba (3+10)*0.1 = V1.3 and
                          // firmware (12+1)*0.1 = V1.3.
                          val pcbaHex=  notifyData.substring(11,12)
                            val pcba =(StringUtil.hexToDecimalStr(pcbaHex).toInt()+10) *0.1
                         val   pcbaStr="V"+String.format(Locale.US, "%.1f",pcba)

                        val  firmwareHex =  notifyData.substring(10,11)
                   // Firmware V1.3 makes processSnoreData read the first ea packet with the
                   // phone-year layout.
                   val firmwareVersion =("V"+String.format(Locale.US, "%.1f", (12+StringUtil.hexToDecimalStr(firmwareHex).toInt()) *0.1))
                            mBleDeviceParams.strength=strengthIndex
                            mBleDeviceParams.sensitivity=sensitivityIndex
                            mBleDeviceParams.delay=delayIndex
                            mBleDeviceParams.devicePower=devicePower
                            mBleDeviceParams.pcbaVersion=pcbaStr
                            mBleDeviceParams.firmwareVersion=firmwareVersion

                            Log.i(TAG,"poweronCharacteristicChanged: " +
                                    "strengthIndex=${mBleDeviceParams.strength}" +
                                    ",sensitivityIndex=${mBleDeviceParams.sensitivity}" +
                                    ",delayIndex=${mBleDeviceParams.delay}" +
                                    ",power=${mBleDeviceParams.devicePower}" +
                                    ",pcba=${mBleDeviceParams.pcbaVersion}" +
                                    ",firmware=${mBleDeviceParams.firmwareVersion}" )

                            Log.i(TAG,"poweronCharacteristicChanged: " +
                                    "strengthIndex=$strengthIndex" +
                                    ",sensitivityIndex=$sensitivityIndex" +
                                    ",delayIndex=$delayIndex" +
                                    ",power=$devicePower" +
                                    ",pcba=$pcbaStr" +
                                    ",firmware=$firmwareVersion" )

                            FlutterEventChannel.sendMessage(mBleDeviceParams)
                        }
                        "fd"->{
                        }
                        "ff" ->{
                            // Any ff packet, even ff00, marks a fetch in progress until an end
                            // packet or ff00 clears the flag.
                            mIsGettingData = true
                            if(notifyData != "ff00") {
                                mBleReceivingStatus.isReceivingData = true
                                if (code == "eb") {
                                    // In eb packets the last two bytes are a record counter, and
                                    // Flutter gets a receiving notice when it is a multiple of 20,
                                    // such as 20 or 40.
                                    val countHex = notifyData.substring(notifyData.length-4,notifyData.length)
                                    val count = StringUtil.hexToDecimalStr(countHex).toInt()
                                    if (count % 20 ==0 ) {
                                        Log.i(TAG, "发送一次接收数据中通知，count=$count")
                                        FlutterEventChannel.sendMessage(mBleReceivingStatus)
                                    }
                                }
                                // ea and ec packets are stored as well, because processSnoreData
                                // uses them as section markers. This runs before the end check
                                // below, so the final ec packet is already in the list when it is
                                // parsed.
                                addReceiveSnoreData(notifyData)
                            }
                            if (code == "ec") {
                                // An ec packet ends the fetch only when its fifth byte is 01;
                                // other ec packets are only stored.
                                val endHex = notifyData.substring(8,10)
                                if (endHex=="01") {
                                    Log.i(TAG, "onCharacteristicChanged: 收到结束语句")
                                    mIsGettingData = false
                                    if (mNativeCmd == NativeCmd.REFRESH_DATA) {
                                        mBleRefreshStatus.isRefreshSuccess = true
                                        FlutterEventChannel.sendMessage(mBleRefreshStatus)
                                        mNativeCmd = NativeCmd.NONE
                                    }
                                    processSnoreData()
                                }
                            }
                            // ff00 ends the fetch with nothing stored, and a pending refresh is
                            // reported as failed.
                            if (notifyData == "ff00") {
                                mIsGettingData = false
                                if (mNativeCmd == NativeCmd.REFRESH_DATA) {
                                    mBleRefreshStatus.isRefreshSuccess = false
                                    FlutterEventChannel.sendMessage(mBleRefreshStatus)
                                    mNativeCmd = NativeCmd.NONE
                                }
                            }
                        }
                    }
                }

                override fun onNotifyFailure(exception: BleException) {
                }
            })
    }

    /**
     * Queues dd followed by the phone clock as six bytes, each two-digit decimal field becoming
     * its hex form (minute 45 becomes 2d). It then queues 00 for the read characteristic and
     * starts writing.
     */
    private fun askSnoreData() {
        val list = ArrayList<String>()
        val currentData = DateUtil.formatDate(Date(), "yyMMddHHmmss")
        var currentTimeStr = ""
        for (i in 0 until currentData.length / 2) {
            val hexString = currentData.substring(i * 2, i * 2 + 2)
            val hexInt = hexString.toInt()
            currentTimeStr += StringUtil.padding(Integer.toHexString(hexInt), 2)
        }
        Log.i(TAG, "askSnoreData: currentData=$currentData,currentTime=$currentTimeStr")
        val command = "dd$currentTimeStr"
        list.add(command)
        list.add("6")
        mWriteDataQueue.offer(list)
        val list1 = ArrayList<String>()
        list1.add("00")
        // Tag 7 selects the read characteristic in writeDataToDevice.
        list1.add("7")
        mWriteDataQueue.offer(list1)
        writeDataToDevice()
    }

    /**
     * Queues aa00 on the write characteristic and starts writing; processSnoreData calls it after
     * each ec section.
     */
    private fun delSnoreData() {
        val list = ArrayList<String>()
        Log.i(TAG, "delSnoreData: 清除了数据")
        list.add("aa00")
        list.add("6")
        mWriteDataQueue.offer(list)
        writeDataToDevice()

    }
    /**
     * Also drops the local raw packets and parsed records, so nothing already received is reported
     * afterwards.
     */
    fun delDataAction(){
        delSnoreData()
        mReceiverDataList.clear()
        mDetailDataList.clear()
    }

    /**
     * Queues bb00 on the write characteristic and starts writing.
     */
    private fun getSettingsParam() {
        val list: ArrayList<String> = ArrayList<String>()
        val command = "bb00"
        list.add(command)
        list.add("6")
        mWriteDataQueue.offer(list)
        writeDataToDevice()
    }

    /**
     * The mapping is reversed: 06 gives 0 and 02 gives 4. Any other byte also gives 0, so it
     * cannot be told apart from 06.
     */
    private fun getStrengthIndex(strengthHex: String): Int {

        return when (strengthHex) {
            "06" -> 0
            "05" -> 1
            "04" -> 2
            "03" -> 3
            "02" -> 4
            else -> {
                0
            }
        }
    }

    /**
     * 15 gives 0 and 11 gives 4; unknown bytes give 0, the same as 15.
     */
    private fun getSensitivityIndex(sensitivityHex: String): Int {
        return when (sensitivityHex) {
            "15" -> 0
            "14" -> 1
            "13" -> 2
            "12" -> 3
            "11" -> 4
            else -> {
                0
            }
        }
    }

    /**
     * Ascending: 21 gives 0 and 25 gives 4; unknown bytes give 0, the same as 21.
     */
    private fun getDelayIndex(delayHex: String): Int {
        return when (delayHex) {
            "25" -> 4
            "24" -> 3
            "23" -> 2
            "22" -> 1
            "21" -> 0
            else -> {
                0
            }
        }
    }

    /**
     * Sends one queue entry per call, and onWriteSuccess calls it again, so entries go out in
     * order. An empty queue clears mIsWritingData.
     */
    private fun writeDataToDevice() {
        val list = mWriteDataQueue.poll()
        if (list == null) {
            mIsWritingData = false
            return
        }
        // Only tag 6 picks the write characteristic; every other number picks the read
        // characteristic.
        val tag = list[1].toInt()
        val dataStr = list[0]
        val characteristic: BluetoothGattCharacteristic? = when (tag) {
            6 -> {
                mWriteCharacteristic
            }
            else -> {
                mReadCharacteristic
            }
        }
        // With no characteristic found yet, as before connecting, the write fails like any other.
        if (characteristic == null || TextUtils.isEmpty(dataStr)) {
            mIsWritingData = false
            return
        }
        Log.i(TAG, "writeDataToDevice: dataStr = $dataStr")
        mIsWritingData = true
        val writeData = HexUtil.hexStringToBytes(dataStr)
        BleManager.getInstance().write(
            mBleDevice,
            characteristic.service.uuid.toString(),
            characteristic.uuid.toString(), writeData, object : BleWriteCallback() {
                override fun onWriteSuccess(
                    current: Int,
                    total: Int,
                    justWrite: ByteArray
                ) {
                    Log.i(
                        TAG,
                        "write success, current: " + current
                                + " total: " + total
                                + " justWrite: " + HexUtil.formatHexString(justWrite, true)
                    )
                    // Chains to the next queued entry, or clears the writing flag if none is left.
                    writeDataToDevice()
                }

                override fun onWriteFailure(exception: BleException) {
                    Log.i(TAG, "onWriteFailure: $exception")
                    // Remaining entries stay queued until some later call to writeDataToDevice.
                    mIsWritingData = false}
            })
    }

    private fun addReceiveSnoreData(tmpData: String) {
        mReceiverDataList.add(tmpData)
    }

    /**
     * Walks the stored packets in order. An ea packet sets the start time and restarts relative
     * numbering. An eb packet expands into records. An ec packet sums the records so far, sends
     * totals and details, queues a delete and resets for the next section.
     */
    private fun processSnoreData() {
        mSnoreTotalDataBean = SnoreTotalDataBean()
        mSnoreDetailBean = SnoreDetailBean()
        mDetailDataList.clear()
        //清空数据
        println("mSnoreTotalDataBean,list=${mSnoreTotalDataBean}")
        println("mSnoreDetailBean,list=${mSnoreDetailBean.everMinDataList.size}")
        // mCount holds the absolute number of the last record parsed and carries across eb
        // packets.
        var mCount = 0
        // 开头数据时的记录序号
        var mStartCount = 0

        mSnoreTotalTime = 0
        for (index in 0 until mReceiverDataList.size) {
            val receiveData = mReceiverDataList[index].lowercase()
            Log.i(TAG, "processSnoreData: now process data[$index)]:$receiveData)")
            val len = receiveData.length
            // Lengths 10 and 14 pass, and so does any multiple of 8. An eb packet with n records
            // has 4 + 8n + 4 characters, so 24 passes for two records, while 18 is skipped.
            if(len!=10&&len!=14) {
                if (len % 8 > 0) {
                    Log.i(
                        TAG,
                        "processSnoreData: 无效数据data[$index]:$receiveData"
                    )
                    continue
                }
            }
            val head = receiveData.substring(0, 2)
            val code = receiveData.substring(2, 4)

            if (head == "ff" && code == "ea") {
                // The five date bytes follow ff ea, and getDateStr reads them in the layout chosen
                // by firmware and position.
                val dateStr = receiveData.substring(4, 14)
                Log.i(TAG, "processSnoreData: receiveData=$receiveData,dateStr=$dateStr")
                //开头数据
                mStartRecordTime =
                    getDateStr(
                        dateStr = dateStr,
                        mBleDeviceParams.firmwareVersion=="V1.3" && index == 0
                    )
               // A date that strToDate cannot read is replaced by a fixed fallback, so the time
               // arithmetic below still has a date.
               if( DateUtil.strToDate(mStartRecordTime) == null) {
                   Log.i(TAG, "processSnoreData: 修复mStartRecordTime=$mStartRecordTime")
                   mStartRecordTime = "2000-01-01 00:00:00"
               }
                Log.i(TAG, "processSnoreData: get date:$mStartRecordTime")
                // Record numbers after this start marker are counted relative to it, so the first
                // record after the marker gets mNowCount = 1 and a zero offset.
                mStartCount = mCount
            } else if (head == "ff" && code == "eb") {
                // After ff eb come 4-byte records, and the last two bytes give the number of the
                // final record in this packet.
                val total = receiveData.substring(4, receiveData.length - 4)
                val countStr =
                    receiveData.substring(receiveData.length - 4, receiveData.length)
                Log.i(TAG, "processSnoreData: data=${receiveData},len=${len},count=${countStr}")
                val count = StringUtil.hexToDecimalStr(countStr).toInt()
                // (length - 4) / 8 counts the records: 24 characters give 20 / 8 = 2.
                val len = (receiveData.length - 4) / 8
                Log.i(TAG, "processSnoreData: datastr=${total}),countStr=${countStr}),count=${count}),size=${len})")

                for (i in 0 until len) {
                    val mDetailData = total.substring(i * 8, (i + 1) * 8)
                    val mUnitHex = total.substring(i * 8, i * 8 + 1)
                    // In the first byte, the top two bits of the first nibble (masked with 0xc and
                    // shifted down, giving 0 to 3) pick the time unit. The low six bits of the whole
                    // byte are the snore count, so byte 85 gives unit bits 2 and count 5.
                    val mUnitBits = (StringUtil.hexToDecimalStr(mUnitHex).toInt() and 0xc) / 4
                    val mSnoreCountHex = total.substring(i * 8, i * 8 + 2)
                    val mSnoreCount = StringUtil.hexToDecimalStr(mSnoreCountHex).toInt() and 0x3f
                    // Anti-snore count is the low seven bits of the second byte and dB is the
                    // whole third byte. In the fourth byte, the high nibble is the turn count and
                    // bits 2 and 3 of the low nibble are the turn status.
                    val mAntiSnoreHex = total.substring(i * 8 + 2, i * 8 + 4)
                    val mAntiSnoreCount = StringUtil.hexToDecimalStr(mAntiSnoreHex).toInt() and 0x7f
                    val mSnoreDbHex = total.substring(i * 8 + 4, i * 8 + 6)
                    val mSnoreDb = StringUtil.hexToDecimalStr(mSnoreDbHex).toInt()
                    val mTurnCountHex = total.substring(i * 8 + 6, i * 8 + 7)
                    val mTurnCount = StringUtil.hexToDecimalStr(mTurnCountHex).toInt()
                    val mTurnStatusHex = total.substring(i * 8 + 7, i * 8 + 8)
                    val mTurnStatus = (StringUtil.hexToDecimalStr(mTurnStatusHex).toInt() and 0xc) / 4
                    // With counter 10 and two records, i = 0 gives 9 and i = 1 gives 10.
                    mCount = count-len+i+1

                    val mNowCount = mCount-mStartCount
                    // Each record covers a two-minute slot counted from the latest ffea start
                    // time. With a start of 22:00 and mNowCount = 3, the slot runs from 22:04 to
                    // 22:06.
                    val mAddTime = (mNowCount - 1) * 2
                    val mRecordStartDate =
                        DateUtil.dateToHourMin(DateUtil.dateAddMinutes(DateUtil.strToDate(mStartRecordTime), mAddTime))
                    val mRecordEndDate = DateUtil.dateToHourMin(DateUtil.dateAddMinutes(DateUtil.strToDate(mStartRecordTime), mNowCount * 2))

                    var sleepState = 0

                    // Order matters: more than 5 turns gives 0 whatever the dB; otherwise above 60
                    // dB gives 2, and anything else gives 1.
                    if (mTurnCount > 5) {
                        sleepState = 0
                    } else if (mSnoreDb > 60) {
                        sleepState = 2
                    } else {
                        sleepState = 1
                    }

                    var snorelen = 5
                    // Unit bits 0, 1, 2 and 3 map to 2, 3, 5 and 4; the initial 5 is always
                    // overwritten.
                    when (mUnitBits) {
                        //鼾声时间单位
                        0 -> {
                            snorelen = 2
                        }
                        1 -> {
                            snorelen = 3
                        }
                        2 -> {
                            snorelen = 5
                        }
                        else -> {
                            snorelen = 4
                        }
                    }
                    // An all-ones record is dropped, but mCount has already advanced, so the
                    // records after it keep their own time slots.
                    if (mDetailData == "ffffffff") {
                        Log.i(
                            "",
                            "记录无效， snoredb=${mSnoreDb})"
                        )
                        continue

                    }

                    // Out-of-range dB values are only logged, and the record is still kept.
                    if(mSnoreDb >100 ||(mSnoreDb<25 && mSnoreDb>0)){
                        Log.i(TAG, "processSnoreData: db值过高， snoredb= ${mSnoreDb})")
                    }

                   // Each record carries the date of its own slot start, so records after midnight
                   // get the next day.
                   val currentDate = DateUtil.formatDate( DateUtil.dateAddMinutes(DateUtil.strToDate(mStartRecordTime), mAddTime), "yyyy-MM-dd")

                    val mSnoreDetailDataBean = SnoreDetailDataBean()
                    with(mSnoreDetailDataBean) {
                        this.snore_count = mSnoreCount
                        this.anti_snore_count = mAntiSnoreCount
                        this.snore_db = mSnoreDb
                        this.turnRoundStatus = mTurnStatus
                        this.turnRoundCount = mTurnCount
                        this.sleepStatus = sleepState
                        this.startTime = mRecordStartDate
                        this.endTime = mRecordEndDate
                        this.date_in_total = currentDate
                        this.snore_time_unit = snorelen
                    }
                    mDetailDataList.add(mSnoreDetailDataBean)

                    // Five snores with unit 3 add 15 to the section total.
                    mSnoreTotalTime += mSnoreCount * snorelen

                }
            } else if (head == "ff" && code == "ec") {

                // Snore, anti-snore and turn counts are summed, while dB keeps the highest value
                // of any record.
                for (data1 in mDetailDataList) {
                    mSnoreTotalDataBean.snore_count += data1.snore_count
                    mSnoreTotalDataBean.anti_snore_count += data1.anti_snore_count
                    mSnoreTotalDataBean.snore_db = maxOf(mSnoreTotalDataBean.snore_db, data1.snore_db)
                    mSnoreTotalDataBean.turn_rount_count += data1.turnRoundCount
                }
                with(mSnoreTotalDataBean) {
                    snore_time = DateUtil.formatSecToHHmm(mSnoreTotalTime)
                    // A section with no records gets empty date and time strings.
                    date = mDetailDataList.firstOrNull()?.date_in_total ?: ""
                    startRecordTime = mDetailDataList.firstOrNull()?.startTime ?: ""
                    endRecordTime = mDetailDataList.lastOrNull()?.endTime ?: ""
                    devicePower = mBleDeviceParams.devicePower
                    pcba_version = mBleDeviceParams.pcbaVersion
                    firmware_version = mBleDeviceParams.firmwareVersion
                    strength = mBleDeviceParams.strength
                    sensitivity = mBleDeviceParams.sensitivity
                    delay = mBleDeviceParams.delay
                }

                Log.i(TAG, "processSnoreData: ")

                // Totals are sent before details, and the details bean receives its own list of
                // records before mDetailDataList is cleared.
                FlutterEventChannel.sendMessage(mSnoreTotalDataBean)
                //分段数据放在这里
                mSnoreDetailBean.everMinDataList.addAll(mDetailDataList)
                FlutterEventChannel.sendMessage(mSnoreDetailBean)
                //删除数据
                delSnoreData()
                mDetailDataList.clear()
                // The next session after this end packet gets its own totals and detail list.
                mSnoreTotalDataBean = SnoreTotalDataBean()
                mSnoreDetailBean = SnoreDetailBean()
                mSnoreTotalTime = 0

            }

        }
        // Raw packets are cleared whether or not an ec packet was found, so records after the last
        // ec are not reported.
        mReceiverDataList.clear()

    }

    /**
     * Without yearFromPhone the five bytes are minute, hour, day, month, year. For example
     * 1e0a0f0317 reads as minute 30, hour 10, day 15, month 3, year 20+23. With yearFromPhone the
     * fields sit one byte later, in the same reversed order, and the year comes from the phone
     * clock instead.
     */
    private fun getDateStr(dateStr: String, yearFromPhone: Boolean): String {
        val year: String
        val month: String
        val day: String
        val hour: String
        val minute: String
        if (yearFromPhone) {
            //年份取当前日期
            year = "20" + DateUtil.formatDate(Date(), "yy")
            month = StringUtil.hexToDecimalStr(dateStr.substring(8, 10), 2)
            day = StringUtil.hexToDecimalStr(dateStr.substring(6, 8), 2)
            hour = StringUtil.hexToDecimalStr(dateStr.substring(4, 6), 2)
            minute = StringUtil.hexToDecimalStr(dateStr.substring(2, 4), 2)
        } else {
            year = "20" + StringUtil.hexToDecimalStr(dateStr.substring(8, 10), 2)
            month = StringUtil.hexToDecimalStr(dateStr.substring(6, 8), 2)
            day = StringUtil.hexToDecimalStr(dateStr.substring(4, 6), 2)
            hour = StringUtil.hexToDecimalStr(dateStr.substring(2, 4), 2)
            minute = StringUtil.hexToDecimalStr(dateStr.substring(0, 2), 2)
        }
        return "$year-$month-$day $hour:$minute:00"
    }


    /**
     * Runs the connect follow-up, parameter commands and refresh requests; both command kinds wait
     * while a write or fetch is in progress.
     */
    class MainHandler internal constructor(bluetoothHelper: BluetoothHelper) :
        Handler() {
        private val helperWeakReference = WeakReference(bluetoothHelper)

        override fun handleMessage(msg: Message) {
            if (helperWeakReference.get() == null) {
                return
            }
            when (msg.what) {
                MESSAGE_CONNECT_SUCCESS -> {
                    helperWeakReference.get()!!.getBleCharacteristic()
                    helperWeakReference.get()!!.openNotifyCharacteristic()
                }
                MESSAGE_SENSITIVITY_COMMAND,
                MESSAGE_STRENGTH_COMMAND,
                MESSAGE_DELAY_TIME_COMMAND->{
                    Log.i(TAG, "handle command, isWriting = $mIsWritingData, isGetting = $mIsGettingData")
                    // The handled message is recycled after this call, so a new message carrying
                    // the same obj is posted 50 ms later, repeating until both flags are false.
                    if (mIsWritingData || mIsGettingData) {
                        val command = Message.obtain(mHandler, msg.what)
                        command.obj = msg.obj
                        mHandler.sendMessageDelayed(command, 50)
                    } else {
                        // Idle: the command is queued on the write characteristic and writing
                        // starts.
                        val list = ArrayList<String>()
                        val command = msg.obj as String
                        list.add(command)
                        list.add("6")
                        mWriteDataQueue.offer(list)
                        helperWeakReference.get()!!.writeDataToDevice()
                    }
                }
                MESSAGE_REFRESH_DATA->{
                    // Waits the same way; once idle it marks a refresh as pending so the end
                    // packet or ff00 reports its result, then requests data.
                    if (mIsWritingData || mIsGettingData) {
                        val command = Message.obtain(mHandler, msg.what)
                        mHandler.sendMessageDelayed(command, 50)
                    } else {
                        Log.i(TAG, "refresh data, detail data length = ${mDetailDataList.size}")
                        mNativeCmd = NativeCmd.REFRESH_DATA
                        helperWeakReference.get()!!.askSnoreData()
                    }
                }
            }
        }
    }


}

/*
 * Wraps the FastBle BleManager singleton to check and enable Bluetooth, set scan rules, scan,
 * connect, subscribe to notifications and write. Scan, connect and notify results are all
 * forwarded to mBleScanCallback, which by default is built with this instance. Connections run one
 * at a time: a request made while isConnecting is true goes into a FIFO queue. Each fail, success
 * or disconnect callback clears the flag and starts the next queued MAC. mGatt holds the GATT from
 * the latest successful connection.
 */
package com.seldato.batterydetector.ble.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.clj.fastble.utils.HexUtil
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.callback.MyBleConnectCallbackImpl
import com.seldato.batterydetector.ble.callback.MyBleScanCallback
import java.util.ArrayDeque
import java.util.Queue
import java.util.UUID

class BleUtils {

    private val TAG = "BleUtils"

    /**
     * Receives every scan, connection and notification event; replacing it redirects all later
     * callbacks, including those of operations already running.
     */
    var mBleScanCallback: MyBleScanCallback = MyBleConnectCallbackImpl(this)

    private val threadHandler = Handler(Looper.getMainLooper())

    /**
     * Set only in onConnectSuccess, so it refers to the most recently connected device.
     */
    var mGatt: BluetoothGatt? = null

    /**
     * 确定是否支持蓝牙
     */
    fun isSupportBle(): Boolean {
        return BleManager.getInstance().isSupportBle
    }

    /**
     * 确保蓝牙是开着的
     */
    fun isOpenAndopenBle(context: Context): Boolean {
        //判断是否开启蓝牙，没有则提示打开
        if (!BleManager.getInstance().isBlueEnable) {
            // FLAG_ACTIVITY_NEW_TASK lets the request start from a non-Activity context. The
            // method returns false at once, without waiting for the user's answer.
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return false
        }
        return true
    }

    /**
     * 配置扫描规则
     * @param names 扫描过滤的名字列表
     * @param mac 扫描过滤的mac值
     * @param uuids 扫描服务的uuid
     * @param isAuto 是否自动连接
     * @param timeOutMS 扫描持续时间
     */
    fun setting(
        names: Array<String>?,
        mac: String?,
        uuids: Array<UUID>?,
        isAuto: Boolean,
        timeOutMS: Int
    ) {
        // With names null, no name filter is set; uuids and mac are passed through as given, nulls
        // included.
        if (names == null) {
            BleManager.getInstance().initScanRule(
                BleScanRuleConfig.Builder()
                    .setServiceUuids(uuids)
                    .setDeviceMac(mac)
                    .setAutoConnect(isAuto)
                    .setScanTimeOut(timeOutMS)
                    .build()
            )

        } else {
            BleManager.getInstance().initScanRule(
                BleScanRuleConfig.Builder()
                    .setServiceUuids(uuids)
                    .setDeviceName(true, *names)
                    .setDeviceMac(mac)
                    .setAutoConnect(isAuto)
                    .setScanTimeOut(timeOutMS)
                    .build()
            )
        }
    }

    /**
     * 是否正在扫描
     */
    fun isScanning(): Boolean {
        // Any state other than idle counts as scanning.
        return BleManager.getInstance().getScanSate() != BleScanState.STATE_IDLE
    }

    fun scan() {
        // The call does nothing, and no callback fires, if a scan is already running or Bluetooth
        // is off.
        if (!isScanning() && BleManager.getInstance().isBlueEnable) {
            BleManager.getInstance().scan(object : BleScanCallback() {
                override fun onScanStarted(success: Boolean) {
                    //开始扫描
                    mBleScanCallback.onStartScan()
                }

                override fun onScanning(result: BleDevice) {
                    //扫描进行中
                    mBleScanCallback.onScanning(result)
                }

                override fun onScanFinished(scanResultList: List<BleDevice>) {
                    //扫描结束
                    mBleScanCallback.onScanComplete(scanResultList)
                }
            })
        }
    }

    fun cancelScan() {
        //停止扫描
        if (isScanning()) {
            BleManager.getInstance().cancelScan()
        }
    }

    /**
     * Guards connect so only one attempt is in flight; it is cleared in the three terminal
     * callbacks, not in onStartConnect.
     */
    var isConnecting = false

    /**
     * Holds MAC strings requested during a connection attempt, served in arrival order; duplicates
     * are kept.
     */
    private var connectDeviceQueue: Queue<String> = ArrayDeque()

    /**
     * 连接设备
     * @param scanResultMac 能获取的mac
     */
    fun connect(scanResultMac: String) {
        // The request is queued instead of started; it runs only after the current attempt fails,
        // succeeds or later disconnects.
        if (isConnecting) {
            connectDeviceQueue.offer(scanResultMac)
            return
        }
        isConnecting = true
        BleManager.getInstance().connect(scanResultMac, object : BleGattCallback() {
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException?) {
                Log.i(TAG, "onConnectFail: 连接失败$exception")
                isConnecting = false
                mBleScanCallback.onConnectFail(bleDevice)
                queueConnect()
            }

            override fun onStartConnect() {
                Log.i(TAG, "onStartConnect: 开始连接")
            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.i(TAG, "onConnectSuccess: 连接成功,fastBle已经打开服务")
                isConnecting = false
                // The GATT is stored before the callback so the handler can already use mGatt.
                mGatt = gatt
                mBleScanCallback.onServicesDiscovered(bleDevice)
                queueConnect()
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                device: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                Log.i(TAG, "onDisConnected: 断开连接")
                isConnecting = false
                // Pending outgoing messages are dropped on disconnect so they are not written to a
                // later connection.
                BleTool.bleWriteCallBackImpl.sendMsgQueue.clear()
                mBleScanCallback.onDisConnected(device)
                // Each terminal event starts at most one queued connection, which itself sets
                // isConnecting again.
                queueConnect()
            }
        })
    }

    /**
     * 读取远程设备的信号
     */
    fun readRSSI(bleDevice: BleDevice, callback: BleRssiCallback) {
        BleManager.getInstance().readRssi(bleDevice, callback)
    }

    /**
     * 实现写入
     */
    fun write(
        bleDevice: BleDevice?,
        uuid_service: String,
        uuid_write: String,
        data: ByteArray,
        callbackImpl: BleWriteCallback
    ) {
        BleManager.getInstance()
            .write(bleDevice, uuid_service, uuid_write, data, callbackImpl)
    }

    /**
     * 设置特征的值被改变时的回调
     * @param bleDevice GATT服务连接到
     */
    fun setNotifyCharacteristic(bleDevice: BleDevice) {

        // Subscribes to a fixed service and characteristic UUID pair. Success is reported through
        // onGetNotifySuccess; each notification is passed raw to onGetNotifyDataChanged.
        BleManager.getInstance().notify(
            bleDevice,
            "0000ffe0-0000-1000-8000-00805f9b34fb",
            "0000ffe4-0000-1000-8000-00805f9b34fb",
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    mBleScanCallback.onGetNotifySuccess(bleDevice)
                }

                override fun onNotifyFailure(exception: BleException) {
                    // Failure is only logged; mBleScanCallback is not told.
                    Log.e(TAG, "notify过程中失败: $exception")
                }

                override fun onCharacteristicChanged(data: ByteArray) {
                    Log.i(TAG, "notify的设备 十六进制内容为：${HexUtil.formatHexString(data)}")
                    mBleScanCallback.onGetNotifyDataChanged(bleDevice, data)
                }
            })
    }

    fun againScan() {
        // The scan is cancelled first because scan() does nothing while a scan is still running.
        cancelScan()
        scan()
    }

    fun closeConnect(device: BleDevice) {
        //断开蓝牙设备
        BleManager.getInstance().disconnect(device)
    }

    private fun queueConnect() {
        val poll = connectDeviceQueue.poll()
        if (poll != null) {
            connect(poll)
        }
    }

    fun closeAndClean() {
        // The queue is cleared before disconnecting, so disconnect callbacks find nothing to
        // connect next.
        connectDeviceQueue.clear()
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
    }

    private fun runOnMainThread(runnable: Runnable) {
        // The runnable runs inline on the main thread; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            threadHandler.post(runnable)
        }
    }

    /**
     * Read from BleManager on each access, so the list reflects the current connections.
     */
    val allConnectedDevice: List<BleDevice>?
        get() = BleManager.getInstance().allConnectedDevice

}

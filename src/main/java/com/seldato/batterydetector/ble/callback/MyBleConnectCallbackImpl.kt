/*
 * Runs the scan, connect and notify cycle for BLE devices and reports each stage as a ScanEvent on
 * EventBus, tagged with the codes in the companion object. A scanned device with a non-blank name
 * gets a connect attempt after 100 ms. A failed connect retries the same MAC, and after repeated
 * failures it falls back to a rescan, as a disconnect does. After services are discovered, notify
 * is set up 500 ms later, and notify success clears the write queue and resets the failure count.
 * Delayed steps run through delayHandler and give up if BluetoothService.instance is null.
 */
package com.seldato.batterydetector.ble.callback

import android.os.Handler
import android.util.Log
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.event.NotifyDataChangedEvent
import com.seldato.batterydetector.ble.event.ScanEvent
import com.seldato.batterydetector.ble.event.TestDataBean
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.ble.utils.BleUtils
import java.util.Locale
import org.greenrobot.eventbus.EventBus

open class MyBleConnectCallbackImpl(var bleUtils: BleUtils) :
    BleRssiCallback(), MyBleScanCallback {
    /**
     * Counts reconnects since the last link that came up (reset in onGetNotifySuccess), so after
     * the limit is hit each later failure goes straight to a rescan until a link comes up.
     */
    var againConnectFail = 0 //连接失败重连次数标志
    /**
     * Only "zh" and "en" produce the scan-start and scanning events. For any other language
     * neither event is posted, but the connect still goes ahead.
     */
    var locale_language = Locale.getDefault().language //蓝牙交互提示的语言（国际化）
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, so every
     * delayed step runs on that thread.
     */
    var delayHandler = Handler()

    //获取RSSI信号致强度的回调方法
    override fun onRssiSuccess(rssi: Int) {
        // The event carries only the rssi value and no device.
        EventBus.getDefault().post(ScanEvent("获取RSSI信号", RSSI_CONNECTED, rssi = rssi))
    }

    /**
     * RSSI read failures are ignored.
     */
    override fun onRssiFailure(exception: BleException?) {}

    //开始搜索蓝牙设备
    override fun onStartScan() {
        Log.i(TAG, "onScanStarted: 扫描开启")
        if (locale_language == "zh") {
            EventBus.getDefault().post(ScanEvent("开启扫描", START_SCAN))
        } else if (locale_language == "en") {
            EventBus.getDefault().post(ScanEvent("Open the scanning", START_SCAN))
        }
    }

    //正在搜索蓝牙设备
    override fun onScanning(scanResult: BleDevice) {
        Log.i(TAG, "onScanning: 扫描到了一个设备")

        //设备名不为空时，尝试连接
        delayHandler.postDelayed({
            // The check runs inside the delayed block, so each scanned device schedules its own
            // connect attempt.
            if (filterScanDevice(scanResult) != null) {
                //用bleUtils尝试连接
                if (locale_language == "zh") {
                    EventBus.getDefault()
                        .post(ScanEvent("扫描到设备,连接中", SCANNING, scanResult))
                } else if (locale_language == "en") {
                    EventBus.getDefault()
                        .post(ScanEvent("Scan to the device,the connection", SCANNING, scanResult))
                }
                bleUtils.connect(scanResult.getMac())
            }
        }, 100)
    }

    //搜索蓝牙设备完成
    override fun onScanComplete(scanResultList: List<BleDevice>) {
        Log.i(TAG, "onScanComplete: 扫描结束")
        // The event carries the whole result list from this scan round.
        EventBus.getDefault().post(ScanEvent("一轮扫描完成", SCAN_COMPLETED, deviceList = scanResultList))
    }

    override fun onConnectFail(scanResult: BleDevice) {
        // The service is checked both now and inside the delayed block, because it may stop during
        // the 100 ms wait.
        BluetoothService.instance?:return
        delayHandler.postDelayed({
            BluetoothService.instance ?: return@postDelayed
            // Starting from 0, failures one to five each reconnect and bring the count up to 5.
            // The sixth failure rescans and posts CONNECT_FAIL.
            if (againConnectFail > 4) {
                Log.i(TAG, "onConnectError: 多次重连失败，重新扫描")
                setAgainScan()
                EventBus.getDefault().post(ScanEvent("连接失败", CONNECT_FAIL, scanResult))
            } else {
                againConnectFail++
                //重新连接错误的设备
                Log.i(TAG, "onConnectError: 连接错误，自动重连")
                bleUtils.connect(scanResult.getMac())
            }
        }, 100)
    }

    override fun onDisConnected(scanResult: BleDevice) {
        setAgainScan()
        //重新扫描
        Log.i(TAG, "onDisConnected: 连接已断开")
        // The event is posted at once, while the rescan itself runs 100 ms later.
        EventBus.getDefault().post(ScanEvent(connect_dis, DISCONNECTED, scanResult))
    }

    //服务发现后，延时设置通知特征值并通知连接成功
    override fun onServicesDiscovered(scanResult: BleDevice) {
        Log.i(TAG, "onServicesDiscovered: 打开服务")
        delayHandler.postDelayed({
            bleUtils.setNotifyCharacteristic(scanResult)
            // The event is posted right after the notify setup call. It reuses the same success
            // message that NOTIFY_SUCCESS sends.
            EventBus.getDefault().post(ScanEvent(connect_succese_msg, SERVICES_DISCOVERED, scanResult))
        }, 500)
    }

    //进入notify使能成功，设备交互准备完毕
    override fun onGetNotifySuccess(scanResult: BleDevice) {
        // Drops anything queued during an earlier link, so the write queue starts empty on each
        // new link.
        BleTool.bleWriteCallBackImpl.sendMsgQueue.clear()
        againConnectFail = 0
        EventBus.getDefault().post(ScanEvent(connect_succese_msg, NOTIFY_SUCCESS, scanResult))
    }

    override fun onGetNotifyDataChanged(bleDevice: BleDevice, data: ByteArray) {
        BluetoothService.instance?.run {
            // The false flag marks this entry as received data. Writes are logged with true in
            // BleWriteCallBackImpl.
            testAllDataArray.add(TestDataBean(System.currentTimeMillis(), data, false))
        }
        EventBus.getDefault().post(NotifyDataChangedEvent(bleDevice,data))
    }

    //过滤符合要求的设备
    private fun filterScanDevice(scanResult: BleDevice): BleDevice? {
        // A null, empty or whitespace-only name yields null, and the device is skipped.
        if (!scanResult.name.isNullOrBlank()) {
            return scanResult
        }
        return null
    }

    private fun setAgainScan() {
        BluetoothService.instance ?: return
        delayHandler.postDelayed({
            BluetoothService.instance ?: return@postDelayed
            bleUtils.againScan()
        }, 100)
    }

    companion object {
        const val TAG = "ConnectCallbackImpl"
        /**
         * The codes 880–887 tell subscribers which stage a ScanEvent reports.
         */
        const val START_SCAN = 880 //开始扫描
        const val SCANNING = 881 //正在接收蓝牙扫描到的设备，并准备连接
        const val SCAN_COMPLETED = 882 //扫描完毕
        const val CONNECT_FAIL = 883 //连接失败
        const val DISCONNECTED = 884 //连接断开
        const val SERVICES_DISCOVERED = 885 //服务发现
        const val NOTIFY_SUCCESS = 886 //监听使能成功
        const val RSSI_CONNECTED = 887 //接收获取的RSSI信号值
        const val scan_is_saved = "扫描到已保存的设备"
        const val scan_one_device = "扫描到设备,连接中"
        const val connect_succese_msg = "设备连接成功"
        const val connect_dis = "连接断开"
        const val connect_fail = "连接错误,通信到一半通信失败"
    }
}

/*
 * Runs as an Android service that owns the BLE side of the app. onCreate records itself as the
 * running instance, initializes BleManager, listens for Bluetooth on/off broadcasts and EventBus
 * events, and starts a filtered scan. Each device notification is parsed into one shared
 * DeviceDataInfoBean and re-posted on the UI thread for views. After a notify-success event, a
 * background thread writes a periodic frame to connected devices. The companion's instance field
 * is the shared state: start, onCreate, onDestroy and closeServiceSelf set or clear it, and the
 * heartbeat loop stops once it no longer points to this service.
 */
package com.seldato.batterydetector.ble.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.clj.fastble.BleManager
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.callback.MyBleConnectCallbackImpl
import com.seldato.batterydetector.ble.event.NotifyDataChangedEvent
import com.seldato.batterydetector.ble.event.ScanEvent
import com.seldato.batterydetector.ble.event.TestAgreementDataBean
import com.seldato.batterydetector.ble.event.TestDataBean
import com.seldato.batterydetector.ble.receiver.BleSwitchStateBroadcast
import com.seldato.batterydetector.ble.utils.BleUtils
import com.seldato.batterydetector.event.DeviceDataInfoBean
import com.seldato.batterydetector.event.NotifiDataOnViewEvent
import com.seldato.batterydetector.tool.NotifyDataAgreementTool

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startService

class BluetoothService : Service(), BleSwitchStateBroadcast.OnBleSwitchChangeListener {

    /**
     * Handed out by onBind so that bound clients can reach this service object through
     * BluetoothBinder.service.
     */
    var mBinder = BluetoothBinder()
    val bleUtils by lazy { BleUtils() }

    val deviceDataInfoBean by lazy { DeviceDataInfoBean() }

    /**
     * Called by the registered receiver. Turning Bluetooth off cancels a running scan, and turning
     * it on scans again with the settings from onCreate. Other states are ignored.
     */
    override fun onBleSwitchChange(changeCode: Int) {
        when (changeCode) {
            BluetoothAdapter.STATE_OFF -> bleUtils.cancelScan()
            BluetoothAdapter.STATE_ON -> bleUtils.scan()
        }
    }

    var bleSwitchStateBroadcast: BleSwitchStateBroadcast? = null

    var testAllDataArray: ArrayList<TestDataBean> = ArrayList()
    var testAgreementDataArray: ArrayList<TestAgreementDataBean> = ArrayList()
    // This service's heartbeat thread, kept so that a reconnect starts no second one.
    private var heartbeat: Thread? = null


    companion object {
        var instance: BluetoothService? = null
        val Connected_TimeOut: Long = 8000
        /**
         * Holds the callback until onCreate runs it. Each start call that has to launch the
         * service replaces it.
         */
        private var started: () -> Unit = {}


        /**
         * 开启服务
         */
        fun start(context: Context, started: () -> Unit = {}) {
            // With a service already running, the callback runs at once on the caller's thread.
            // Otherwise it is stored and later runs from onCreate on the main thread.
            if(instance != null) {
                synchronized(BluetoothService) {
                    if(instance == null)
                        instance = BluetoothService()
                }
                started()
            } else {
                this.started = started
                context.startService<BluetoothService>()
            }
        }

    }

    override fun onCreate() {
        instance = this
        // instance is assigned first, so the callback can already use BluetoothService.instance.
        started()

        //初始化
        BleManager.getInstance().init(application)
        bleSwitchStateBroadcast = BleSwitchStateBroadcast.registerReceiver(this, this)
        //注册EventBus事件
        EventBus.getDefault().register(this)


        // 设置与扫描
        if (bleUtils.isSupportBle() && bleUtils.isOpenAndopenBle(this)) {
            val names = arrayOf("NOB_NEGT_OBD", "Liyongbluetooth")
            bleUtils.setting(names, null, null, false, -1)
            bleUtils.scan()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bleSwitchStateBroadcast)
        // Drops queued outgoing messages so that none are sent for a service that has ended.
        BleTool.bleWriteCallBackImpl.sendMsgQueue.clear()
        EventBus.getDefault().unregister(this)
        // Nulling instance also ends the polling loop in startHeartbeatThread at its next check.
        instance = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    inner class BluetoothBinder : Binder() {
        // 返回Activity和当前Service连接的实例
        val service: BluetoothService
            get() = this@BluetoothService
    }

    /**
     * Nulling instance first makes start() and the heartbeat loop treat this service as gone.
     * stopSelf then leads to onDestroy.
     */
    fun closeServiceSelf() {
        instance = null
        BleTool.bleWriteCallBackImpl.sendMsgQueue.clear()
        bleUtils.cancelScan()
        bleUtils.closeAndClean()
        stopSelf()
    }


    /**
     * BACKGROUND mode keeps parsing off the main thread. Every notification overwrites the same
     * deviceDataInfoBean, and the UI event carries that same object.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(notifyData: NotifyDataChangedEvent) {
        //数据解析
        NotifyDataAgreementTool.notifyData(notifyData.data, deviceDataInfoBean)
        // 通知UI数据更新
        runOnUiThread {
            EventBus.getDefault().post(NotifiDataOnViewEvent(notifyData.bleDevice, deviceDataInfoBean))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(scanEvent: ScanEvent) {
        when (scanEvent.type) {
            // Other scan event types are ignored here.
            MyBleConnectCallbackImpl.NOTIFY_SUCCESS -> {
                // Starts the polling thread only when this service has none running.
                if (heartbeat?.isAlive != true) startHeartbeatThread()
            }
        }
    }

    private fun startHeartbeatThread() {
        val thread = Thread(Runnable {
            // Sleeps before the first write, so the first empty frame with byte 1 goes out after 2
            // seconds. An empty device list skips the write but keeps looping; it ends once this
            // service is no longer the running instance (closed), or on a null list.
            do {
                Thread.sleep(2000)
                if (BluetoothService.instance === this@BluetoothService) {
                    val connectedDevice = bleUtils.allConnectedDevice
                    if (connectedDevice != null && connectedDevice.isNotEmpty()) {
                        BleTool.writeData(ByteArray(0), 1)
                    }
                }
            } while (BluetoothService.instance === this@BluetoothService && bleUtils.allConnectedDevice != null)
        })
        // Stored before start, so the isAlive check in onGetMessage sees this thread.
        heartbeat = thread
        thread.start()
    }

}

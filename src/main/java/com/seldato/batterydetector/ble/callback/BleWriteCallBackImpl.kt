/*
 * Handles the result of each BLE write and drives the outgoing message queue. On success it logs
 * the frame, adds it to the service's two data lists as outgoing, and posts it on EventBus. Unless
 * the frame's type byte is on the no-resend list, a background thread waits and writes the stored
 * data again, up to againTime times per entry in sendInfoHash. The queue works peek-then-poll:
 * peekAndSendMsg sends the head but keeps it, and in this class only a write result (success or
 * failure) polls it and schedules the next peek after pollSendDelayMillis.
 */
package com.seldato.batterydetector.ble.callback

import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.event.SendInfoBean
import com.seldato.batterydetector.ble.event.TestAgreementDataBean
import com.seldato.batterydetector.ble.event.TestDataBean
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.event.DataInfoBean
import java.util.ArrayDeque
import java.util.Queue
import org.greenrobot.eventbus.EventBus

class BleWriteCallBackImpl : BleWriteCallback() {
    /**
     * Keyed by the frame's type byte (index 2). The entry's againSendNum counts resends already
     * done. A missing or null entry means no resend happens.
     */
    val sendInfoHash: HashMap<Byte, SendInfoBean?> = HashMap()
    var sendMsgQueue: Queue<DataInfoBean> = ArrayDeque()
    /**
     * How long the resend thread sleeps before checking sendInfoHash. pollSendDelayMillis is the
     * separate gap between finishing one queued message and peeking the next.
     */
    var againSendDelayMillis: Long = 2500
    var pollSendDelayMillis: Long = 500
    /**
     * This is the resend cap per entry. With 3, againSendNum goes 0→1→2→3, so if each resend
     * succeeds the frame is written at most three more times.
     */
    var againTime = 3

    //这些数据类型发送成功后不做重发
    private val doNotAgainSendDataType = byteArrayOf(
        (0x01).toByte(),
        (0x1E).toByte()
    )

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
        Log.i("BleTool", "发送成功：" + ByteUtils.formatHexString(justWrite, true))

        val currentTimeMillis = System.currentTimeMillis()
        if (justWrite != null) {
            val testDataBean = TestDataBean(
                currentTimeMillis,
                justWrite,
                true
            )

            BluetoothService.instance?.run {
                testAllDataArray.add(testDataBean)
            }

            BluetoothService.instance?.run {
                testAgreementDataArray.add(TestAgreementDataBean(currentTimeMillis,justWrite,true))
            }

            EventBus.getDefault().post(testDataBean)
        }

        // The queue advances on every success before the resend check, so a resend never holds up
        // the next queued message.
        pollSendMsg()
        var doNotAgain = false
        for (aByte in doNotAgainSendDataType) {
            // Index 2 holds the type byte. For example, a frame with 0x1E there is never
            // rescheduled.
            if (justWrite != null && aByte == justWrite[2]) {
                doNotAgain = true
                break
            }
        }

        if (!doNotAgain) {
            // The entry is read only after the sleep, so any change to sendInfoHash during that
            // wait decides whether the resend happens.
            Thread {
                Thread.sleep(againSendDelayMillis)
                if (justWrite != null) {
                    val sendInfoBean = sendInfoHash[justWrite[2]]
                    if (sendInfoBean != null && sendInfoBean.againSendNum < againTime) {
                        sendInfoBean.againSendNum = sendInfoBean.againSendNum + 1
                        // The resend is itself a write, and its success re-enters onWriteSuccess,
                        // so the chain repeats until againSendNum reaches againTime.
                        BleTool.writeData(sendInfoBean.sendData, justWrite[2])
                    }
                }
            }.start()
        }
    }

    override fun onWriteFailure(exception: BleException?) {
        pollSendMsg()
        Log.i("BleTool", "发送失败$exception")
    }

    //有设备连接时弹出队列第一个，并延时发送下一个；否则清空队列
    private fun pollSendMsg() {
        // If the service or its bleUtils is null, the list is null and the queue is left
        // untouched.
        val connectedBleDeviceList = BluetoothService.instance?.bleUtils?.allConnectedDevice
        if (connectedBleDeviceList != null) {
            if (connectedBleDeviceList.isNotEmpty()) {
                // Removes the message whose write just finished, which peekAndSendMsg had left at
                // the head.
                sendMsgQueue.poll() //弹出第一个消息
                handler.postDelayed({ peekAndSendMsg() }, pollSendDelayMillis)
            } else {
                sendMsgQueue.clear()
            }
        }
    }

    //取出第一个发送但不从队列删除
    fun peekAndSendMsg() {
        // If the queue is empty nothing is sent, and the chain stops until a caller invokes this
        // again.
        val info = sendMsgQueue.peek()
        if (info != null) {
            BleTool.sendData(info.realData, info.type)
        }
    }
}

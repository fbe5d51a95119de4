/*
 * Routes outgoing BLE data through one shared, lazily created BleWriteCallBackImpl. writeData puts
 * DataInfoBean items on its sendMsgQueue. sendData frames a payload with AgreementTool and writes
 * it to the first connected device on the ffe0 service's ffe9 characteristic, recording per-type
 * resend info in sendInfoHash.
 */
package com.seldato.batterydetector.ble

import com.seldato.batterydetector.ble.callback.BleWriteCallBackImpl
import com.seldato.batterydetector.ble.event.SendInfoBean
import com.seldato.batterydetector.ble.tool.AgreementTool
import com.seldato.batterydetector.ble.utils.BleUtils
import com.seldato.batterydetector.event.DataInfoBean

class BleTool {
    companion object {
        private var bleUtils = BleUtils()
        private var agreementTool = AgreementTool()
        val bleWriteCallBackImpl by lazy { BleWriteCallBackImpl() }

        /** 向蓝牙发送数据，  */
        fun writeData(data: ByteArray, type: Byte) {
            bleWriteCallBackImpl.sendMsgQueue.offer(DataInfoBean(type, data))
            // A size of 1 right after offer means the queue was empty, so sending starts here;
            // otherwise the item just waits in the queue.
            if (bleWriteCallBackImpl.sendMsgQueue.size == 1) {
                bleWriteCallBackImpl.peekAndSendMsg()
            }
            // A payload containing a 0x10 byte is queued a second time, after the start check, so
            // this call never sends the copy itself.
            if (isHave10(data)) {
                bleWriteCallBackImpl.sendMsgQueue.offer(DataInfoBean(type, data))
            }
        }


        /** 发送指令  */
        fun sendData(data: ByteArray, type: Byte) {
            val list = bleUtils.allConnectedDevice
            if (list == null || list.isEmpty()) {
                return
            }
            var sendInfo = bleWriteCallBackImpl.sendInfoHash[type]
            if (sendInfo != null) {
                // the stored copy keeps the count from before the increment
                bleWriteCallBackImpl.sendInfoHash[type] = sendInfo.copy(againSendNum = sendInfo.againSendNum++)
            }
            // The first send of a type records its payload with count 0; later sends keep the
            // recorded data, not the new payload.
            if (bleWriteCallBackImpl.sendInfoHash[type] == null) {
                bleWriteCallBackImpl.sendInfoHash[type] = SendInfoBean(data, 0)
            }
            // Only list[0] receives the write, even when several devices are connected.
            bleUtils.write(
                    list[0],
                    "0000ffe0-0000-1000-8000-00805f9b34fb",
                    "0000ffe9-0000-1000-8000-00805f9b34fb",
                    agreementTool.sendMsgAgreement(data, type),
                    bleWriteCallBackImpl)
        }

        /**
         * Returns true at the first byte equal to 0x10, false after a full scan or for an empty
         * array.
         */
        private fun isHave10(data: ByteArray): Boolean {
            for (b in data) {
                if (b == 0x10.toByte()) {
                    return true
                }
            }
            return false
        }
    }
}

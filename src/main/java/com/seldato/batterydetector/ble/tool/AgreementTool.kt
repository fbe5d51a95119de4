/*
 * Reassembles notification chunks into whole frames, checks them, and builds outgoing command
 * frames. Incoming bytes go through getCompleteData, which buffers chunks in receiveData and takes
 * the expected body length from the header. The frame is then unstuffed by clear0X10 and checked
 * by checkInfo before a DataInfoBean is returned. receiveData and dataLength carry state between
 * calls, so chunks must arrive in order on one instance. Outgoing frames get the same XOR
 * checksum, computed over the length byte and the body.
 */
package com.seldato.batterydetector.ble.tool

import android.util.Log
import com.evnovio.kutil.ByteUtils
import com.evnovio.kutil.log
import com.seldato.batterydetector.ble.event.TestAgreementDataBean
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.event.DataInfoBean
import com.seldato.batterydetector.remote.Constants
import kotlin.experimental.xor

/**
 *
 * 处理协议数据
 *
 */
class AgreementTool {

    /**
     * Accumulates chunks until a frame is complete. It is reset to empty whenever a frame is
     * returned or discarded.
     */
    var receiveData = ByteArray(0)
    /**
     * Body length read from the header of the first chunk; it stays 0 if that chunk lacked the
     * header or was shorter than otherDataSize.
     */
    private var dataLength = 0

    /**
     * 固定开销长度 协议头占两字节，功能码和长度各占一字节，校验码占一字节，帧尾占两字节
     */
    val otherDataSize = 7

    /**
     * 校验内容
     * @param data 接收到的数据内容，包括各个字节的内容
     * @return 成功则返回DataInfoBean
     */
    fun notifyDataAgreement(data: ByteArray): DataInfoBean? {
        val completeData = getCompleteData(data) ?: return null
        val receiveInfo = clear0X10(completeData)
        // The last byte of the frame is taken as the checksum; the body is checked after 10 10
        // pairs are collapsed.
        return if (checkInfo(receiveInfo, completeData[completeData.size - 1])) {
            // Byte index 2 of the raw frame is the function code, after the two header bytes.
            val newInfo = DataInfoBean(completeData[2], receiveInfo)
            log("功能码为${ByteUtils.formatHexString(completeData[2])},正文为${ByteUtils.formatHexString(receiveInfo, true)!!}")
            // Every accepted frame is also logged into the service's list, with the flag false and
            // the function code; nothing is added if the service instance is null.
            BluetoothService.instance?.testAgreementDataArray?.add(
                TestAgreementDataBean(
                    System.currentTimeMillis(),
                    receiveInfo,
                    false,
                    completeData[2]
                )
            )
            newInfo
        } else {
            null
        }
    }

    /**
     * Builds a frame in this order: send header, type, length, data, send footer, then the
     * checksum as the final byte; no 0x10 stuffing is applied.
     */
    fun sendMsgAgreement(
        sendData: ByteArray,
        sendType: Byte
    ): ByteArray {
        //计算校验码
        var checksum = 0.toByte()
        sendData.forEach {
            checksum = checksum xor it
        }
        // The length is folded into the checksum, as checkInfo does; for data 01 02, 01^02=03 and
        // 03^02=01. Lengths above 255 wrap when converted to a byte.
        checksum = sendData.size.toByte() xor checksum
        return ByteUtils.sysByteMerge(
            Constants.sendDataHead,
            byteArrayOf(sendType, sendData.size.toByte()),
            sendData,
            Constants.sendDataFoot,
            byteArrayOf(checksum))
    }

    /**
     * 校验内容，进行校验码检测（^）
     * @param data 处理过0x10后的正文
     * @return true则正确
     */
    private fun checkInfo(data: ByteArray, checksum: Byte): Boolean {
        // An empty body is always rejected, even though its XOR would be 0.
        if (data.isEmpty()) {
            return false
        }
        var result = 0.toByte()
        data.forEach {
            result = result xor it
        }
        // Body 01 02 gives 03, and XOR with size 2 gives 01, which must equal the frame's last
        // byte.
        result = data.size.toByte() xor result
        Log.i("AgreementTool",
            "校验内容为${ByteUtils.formatHexString(data.size.toByte())}+${ByteUtils.formatHexString(data, true)}结果为${
                ByteUtils.formatHexString(result)
            }")
        return checksum == result
    }

    /**
     * 获取完整数据包，注意每次去就把数据清空并设置数据长度下一次
     * @param data 本次收到的数据
     */
    private fun getCompleteData(data: ByteArray): ByteArray? {
        //如果第一次收到，检测到头包，就设置进行这次接收的数据长度的长度
        if (receiveData.isEmpty()) {
            // The header is only looked for when the buffer is empty, so later chunks never reset
            // the expected length.
            if (data.checkIsHaveByte(*Constants.getDataHead)) {
                //如果数据长度大于等于固定开销长度则设置长度
                if (data.size >= otherDataSize) {
                    // The length byte at index 3 is masked to 0..255 so values of 0x80 and above
                    // are not negative.
                    dataLength = data[3].toInt() and 0xFF
                }
            }
        }
        receiveData = ByteUtils.sysByteMerge(receiveData, data)
        //如果接收到的数据小于数据长度+固定开销，并且本次收到的数据达到20字节，就返回
        // A stuffed 10 10 pair counts once, as it does in the length.
        if (receiveData.unstuffed().size < dataLength + otherDataSize && data.size >= 20) {
            // A full-size chunk (20 bytes or more) with the frame still short means more chunks
            // are expected, so it waits. For length 5, it waits until 12 unstuffed bytes are held.
            return null
        }
        // The footer may appear anywhere in the buffer. For example, a short last chunk ends the
        // frame here.
        return if (receiveData.checkIsHaveByte(*Constants.getDataFoot)) {
            dataLength = 0
            val completeData = receiveData
            receiveData = ByteArray(0)
            completeData
        } else {
            // No footer means the buffered bytes are dropped rather than kept for the next chunk.
            dataLength = 0
            receiveData = ByteArray(0)
            null
        }
    }

    /**
     * 取出正文，处理长度字段为0x10的情况，并把正文中成对的0x10合并为一个
     */
    private fun clear0X10(completeData: ByteArray): ByteArray {
        val list = mutableListOf<Byte>()
        // A length byte of 0x10 means the next byte is its stuffed twin, so every byte after index
        // 3 is shifted left by one, dropping index 4.
        val info = if (completeData.size > 3 && completeData[3] == 0x10.toByte()) {
            log("长度字节内容为0x10")
            completeData.forEachIndexed { index, byte ->
                if (index <= 3)
                    list.add(byte)
                else {
                    if (index + 1 <= completeData.size - 1)
                        list.add(completeData[index + 1])
                }
            }
            // The shifted frame is one byte shorter, so its body ends one index earlier.
            list.toByteArray().sliceArray(4..completeData.size - 5)
        } else {
            // The body runs from index 4 up to but not including the last three bytes; a 10-byte
            // frame yields indices 4..6.
            completeData.sliceArray(4..completeData.size - 4)
        }

        return info.unstuffed()
    }

    /**
     * 成对的0x10只保留一个
     * Each 10 10 pair becomes one 10 wherever it starts, so 01 10 10 02 becomes 01 10 02.
     */
    private fun ByteArray.unstuffed(): ByteArray {
        val list = mutableListOf<Byte>()
        var index = 0
        while (index < size) {
            if (this[index] == 0x10.toByte() && index + 1 < size && this[index + 1] == 0x10.toByte()) {
                log("发现一段内容为0x10的数据")
                index++
            }
            list.add(this[index])
            index++
        }
        return list.toByteArray()
    }

    /**
     * 检测一个两数组顺序相等的相同元素
     */
    private fun ByteArray.checkIsHaveByte(vararg head: Byte): Boolean {
        // Each start offset is tried in turn, comparing head bytes in order; it returns true once
        // head.size comparisons in a row have matched, and false for an empty head.
        var sameSize = 0
        forEachIndexed { dataIndex, _ ->
            head.forEachIndexed { headIndex, b ->
                if (headIndex + dataIndex < size && b == this[dataIndex + headIndex]) {
                    sameSize++
                } else {
                    sameSize = 0
                }
                if (sameSize == head.size) {
                    return true
                }
            }
        }
        return false
    }
}

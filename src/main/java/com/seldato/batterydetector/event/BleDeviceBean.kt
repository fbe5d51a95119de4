/*
 * Pairs a scanned BLE device with its latest battery bytes, and compares beans by device and by
 * array content rather than by array reference.
 */
package com.seldato.batterydetector.event

import com.clj.fastble.data.BleDevice

data class BleDeviceBean(
    var bleDevice: BleDevice,
    var tempByteData: ByteArray? = null // 蓄电池信息，随蓝牙信号不断变化
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleDeviceBean

        if (bleDevice != other.bleDevice) return false
        // 按内容比较字节数组
        if (!tempByteData.contentEquals(other.tempByteData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bleDevice.hashCode()
        // A null array hashes as 0, which matches equals, where two null arrays count as equal.
        result = 31 * result + (tempByteData?.contentHashCode() ?: 0)
        return result
    }
}

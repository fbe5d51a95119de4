/*
 * Holds one heartbeat payload, a type byte plus its raw data, and compares beans by type and by
 * array content.
 */
package com.seldato.batterydetector.event

/**
 * 描述：心跳原始数据类
 */

data class DataInfoBean(
    var type: Byte, // 数据类型：端子电压/蓄电池电压
    var realData: ByteArray // 数据
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DataInfoBean

        if (type != other.type) return false
        // 按内容比较字节数组
        if (!realData.contentEquals(other.realData)) return false

        return true
    }

    override fun hashCode(): Int {
        // Example: type 2 and a content hash of 5 give 31*2+5 = 67, which fits in a Byte.
        var result = type
        // 结果被截断为 Byte
        result = (31 * result + realData.contentHashCode()).toByte()
        return result.toInt()
    }
}

/*
 * Pairs bytes to send with an againSendNum count, with equality and hashing based on the array's
 * contents rather than its identity.
 */
package com.seldato.batterydetector.ble.event

data class SendInfoBean(var sendData: ByteArray, var againSendNum: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SendInfoBean

        if (!sendData.contentEquals(other.sendData)) return false
        return againSendNum == other.againSendNum
    }

    override fun hashCode(): Int {
        // Seeds the hash from the array contents, then mixes in the count with the usual 31
        // multiplier.
        var result = sendData.contentHashCode()
        result = 31 * result + againSendNum
        return result
    }
}

/*
 * Pairs a BLE device with a received byte payload, with equality and hashing based on the
 * payload's contents.
 */
package com.seldato.batterydetector.ble.event

import com.clj.fastble.data.BleDevice

data class NotifyDataChangedEvent(var bleDevice: BleDevice, var data: ByteArray) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NotifyDataChangedEvent

        if (bleDevice != other.bleDevice) return false
        // Arrays are compared by their bytes here, since == on arrays only checks identity.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bleDevice.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}

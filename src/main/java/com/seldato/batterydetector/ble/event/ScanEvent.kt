/*
 * Holds a scan message and integer type, with an optional device or device list; rssi defaults to
 * the device's value, else 0.
 */
package com.seldato.batterydetector.ble.event

import com.clj.fastble.data.BleDevice

class ScanEvent(
        var msg: String,
        var type: Int,
        var device: BleDevice? = null,
        var rssi: Int = device?.rssi ?: 0,
        var deviceList: List<BleDevice>? = null
)

/*
 * Records a timestamped byte payload and whether it was sent rather than received.
 */
package com.seldato.batterydetector.ble.event

class TestDataBean(
    var time: Long,
    var data: ByteArray,
    var isSend: Boolean,
)

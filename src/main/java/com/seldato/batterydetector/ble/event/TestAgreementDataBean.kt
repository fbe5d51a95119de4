/*
 * Records a timestamped payload and its direction; type defaults to data[2], so data needs at
 * least three bytes unless type is passed.
 */
package com.seldato.batterydetector.ble.event

class TestAgreementDataBean(var time: Long, var data: ByteArray, var isSend: Boolean, var type: Byte = data[2])

package com.seldato.batterydetector.remote

import com.seldato.batterydetector.ble.tool.AgreementTool

/**
 * The frame's fixed bytes, and sample board replies for the history screen's test buttons.
 * A frame is head, type, length, payload, foot, checksum; 0x10 is the DLE of the byte stuffing,
 * so head and foot are DLE STX and DLE ETX.
 */
object Constants {
    val sendDataHead = byteArrayOf(0x10, 0x02)
    val sendDataFoot = byteArrayOf(0x10, 0x03)
    val getDataHead = byteArrayOf(0x10, 0x02)
    val getDataFoot = byteArrayOf(0x10, 0x03)

    /**
     * A reply of the given type: status byte 00, then each value as two bytes, low byte first,
     * at its index, in a payload of size bytes.
     */
    private fun sample(type: Int, size: Int, vararg values: Pair<Int, Int>): ByteArray {
        val payload = ByteArray(size)
        values.forEach { (index, value) ->
            payload[index] = value.toByte()
            payload[index + 1] = (value shr 8).toByte()
        }
        return AgreementTool().sendMsgAgreement(payload, type.toByte())
    }

    // Limits: cell 3650 / 2500 mV, total 58.40 / 40.00 V, charge 100.0 A, discharge 150.0 A
    fun getTest0C() = sample(0x0C, 46, 1 to 3650, 10 to 2500, 19 to 5840, 27 to 4000, 35 to 1000, 43 to 1500)

    // Temperatures in tenths of a degree: cell 55.0 / -10.0, power board 85.0 / -20.0
    fun getTest0D() = sample(0x0D, 31, 1 to 550, 10 to -100, 19 to 850, 27 to -200)

    // 120 charges, 95 discharges, 720000 (2 Ah) discharged in all
    fun getTest0E() = sample(0x0E, 25, 1 to 120, 11 to 95, 21 to (720000 and 0xFFFF), 23 to (720000 shr 16))

    // Alarm counts: total over-/under-voltage, no charging / discharge voltage, charge / discharge over-current
    fun getTest0F() = sample(0x0F, 43, 1 to 3, 9 to 4, 17 to 5, 25 to 6, 33 to 7, 41 to 8)

    // AFE short circuit, over-voltage and under-voltage counts
    fun getTest10() = sample(0x10, 35, 1 to 1, 25 to 2, 33 to 9)
}

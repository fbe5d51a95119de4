/*
 * Tests AgreementTool's frame building and its reassembly of 20-byte notifications,
 * NotifyDataAgreementTool's handling of whole reply frames, and the ByteUtils conversions. Reply
 * frames come from the support helper frame, with 0x10 stuffing and an XOR checksum. resetApp runs
 * at construction to clear the static diagnosis flags and resend tables that these tests read.
 */
package com.seldato.batterydetector

import com.evnovio.kutil.ByteUtils
import com.evnovio.kutil.ByteUtils.Companion.toBinaryBooleanList
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.event.SendInfoBean
import com.seldato.batterydetector.ble.tool.AgreementTool
import com.seldato.batterydetector.event.DeviceDataInfoBean
import com.seldato.batterydetector.tool.NotifyDataAgreementTool
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The frame protocol, the parsing of the board's replies and the byte conversions they rest on. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    /**
     * The tool holds the partial frame between notifications, so one frame's chunks must reach the
     * same tool in order.
     */
    private val tool = AgreementTool()

    init {
        resetApp()
    }

    /** Feeds the frame in 20-byte notifications; the parsed type and body, or null. */
    private fun receive(bytes: ByteArray) =
        bytes.toList().chunked(20).map { tool.notifyDataAgreement(it.toByteArray()) }.last()

    @Test
    fun framesAreBuiltWithXorChecksumAndReassembledFromNotifications() {
        // 10 02 head, type 07, length 02, payload 01 02, 10 03 foot, then the checksum 02 xor 01
        // xor 02 = 01.
        assertArrayEquals(bytes(0x10, 0x02, 0x07, 0x02, 0x01, 0x02, 0x10, 0x03, 0x01),
            tool.sendMsgAgreement(bytes(1, 2), 0x07))
        val payload = ByteArray(53) { (it + 0x20).toByte() }
        // 53 bytes from 0x20 up, none equal to 0x10, give a 60-byte frame (3 + 1 + 53 + 3). That
        // makes three chunks, and only the last completes the frame.
        val chunks = frame(0x01, payload).toList().chunked(20)
        assertNull(tool.notifyDataAgreement(chunks[0].toByteArray()))
        assertNull(tool.notifyDataAgreement(chunks[1].toByteArray()))
        val info = tool.notifyDataAgreement(chunks[2].toByteArray())!!
        assertEquals(0x01.toByte(), info.type)
        assertArrayEquals(payload, info.realData)
        // 200 is above 127, so the length byte must be read unsigned.
        assertArrayEquals(ByteArray(200), receive(frame(0x0B, ByteArray(200)))!!.realData) // length byte 0xC8
    }

    @Test
    fun eachStuffedPairBecomesOneByteEvenWhenPairsFollowEachOther() {
        // Stuffed, the payload travels as 10 10 10 10 05; each pair must give one 0x10, so two
        // come back.
        assertArrayEquals(bytes(0x10, 0x10, 5), receive(frame(0x06, bytes(0x10, 0x10, 5)))!!.realData)
    }

    @Test
    fun aBadChecksumOrAMissingFootDropsTheFrameAndTheNextOneStillParses() {
        val bad = frame(0x06, bytes(0, 100, 0)).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(receive(bad))
        assertNull(receive(bytes(0x10, 0x02, 0x06, 0x03, 0, 100, 0)))
        // After both bad frames on the same tool, a good one still parses, so a dropped frame
        // leaves no state behind.
        assertArrayEquals(bytes(0, 100, 0), receive(frame(0x06, bytes(0, 100, 0)))!!.realData)
    }

    @Test
    fun repliesShorterThanTheirTypeNeedsOrWithABadStatusChangeNothing() {
        val info = DeviceDataInfoBean()
        // Each reply is too short for its type or has a status the parser rejects; type 0x01 gets
        // 52 bytes where 53 parsed above. Equality with a fresh bean shows that none of them wrote
        // a field.
        NotifyDataAgreementTool.notifyData(frame(0x01, ByteArray(52) { 1 }), info)
        NotifyDataAgreementTool.notifyData(frame(0x0C, ByteArray(46) { 1 }), info)
        NotifyDataAgreementTool.notifyData(frame(0x0D, ByteArray(30)), info)
        assertEquals(DeviceDataInfoBean(), info)
    }

    @Test
    fun diagnosisOpensOnceAllThreeHistoryRepliesArrivedWhole() {
        val info = DeviceDataInfoBean()
        fun reply(type: Int, size: Int, status: Int = 0) =
            NotifyDataAgreementTool.notifyData(frame(type, ByteArray(size).also { it[0] = status.toByte() }), info)
        // The first payload byte is the status. None of these three counts: 0x0E and 0x10 carry
        // status 1, and 0x0F has 42 bytes where 43 are accepted below.
        reply(0x0E, 25, status = 1)
        reply(0x0F, 42)
        reply(0x10, 35, status = 1)
        reply(0x0E, 25)
        reply(0x0F, 43)
        assertFalse(NotifyDataAgreementTool.diagnosisSwitch)
        reply(0x10, 35)
        assertTrue(NotifyDataAgreementTool.diagnosisSwitch)
    }

    @Test
    fun aReplyClearsItsTypesPendingResend() {
        // This is a pending-resend entry for type 0x06, and the 0x06 reply must remove it.
        BleTool.bleWriteCallBackImpl.sendInfoHash[0x06] = SendInfoBean(ByteArray(0), 1)
        NotifyDataAgreementTool.notifyData(frame(0x06, bytes(0, 100, 0)), DeviceDataInfoBean())
        assertNull(BleTool.bleWriteCallBackImpl.sendInfoHash[0x06])
    }

    @Test
    fun byteUtilsMergesArraysAndFormatsHex() {
        val merged = ByteUtils.sysByteMerge(bytes(0x0A), bytes(), bytes(0xFF, 1))
        assertArrayEquals(bytes(0x0A, 0xFF, 1), merged)
        // Hex is lower case with two digits per byte, spaced only when the flag is true; an empty
        // array gives null, not an empty string.
        assertEquals("0a ff 01", ByteUtils.formatHexString(merged, true))
        assertEquals("0aff01", ByteUtils.formatHexString(merged, false))
        assertNull(ByteUtils.formatHexString(bytes(), true))
        assertEquals(listOf("0a", "ff", "01"), ByteUtils.formatHexStringList(merged))
        assertEquals("0a", ByteUtils.formatHexString(0x0A.toByte()))
        assertArrayEquals(intArrayOf(10, 255, 1, 0), ByteUtils.formatIntList(merged, 4))
    }

    @Test
    fun byteUtilsSplitsByHeadByte() {
        val data = bytes(0x01, 0xAA, 0x02, 0xAA, 0x03)
        // The data is cut before each byte equal to "aa", so each later chunk starts with that
        // byte and the first holds what precedes it; 0xAA as a signed byte is -86.
        assertEquals(listOf(listOf("01"), listOf("aa", "02"), listOf("aa", "03")), ByteUtils.tempFormatHexString("aa", data))
        assertEquals(listOf(listOf(1), listOf(0xAA.toByte().toInt(), 2), listOf(0xAA.toByte().toInt(), 3)),
            ByteUtils.separateTempByteArray("aa", data)!!.map { chunk -> chunk.map { it.toInt() } })
        assertNull(ByteUtils.separateTempByteArray("aa", null))
    }

    @Test
    fun byteUtilsTurnsBitsIntoListsAndBack() {
        // toBinaryBooleanList gives bits highest first (0x05 is 00000101). foreachByteBitIsTrue
        // gives them lowest first, so 0x85, which is 10000101, has bits 0, 2 and 7 true.
        assertEquals(listOf(false, false, false, false, false, true, false, true), bytes(0x05).toBinaryBooleanList())
        val lowFirst = ByteUtils.foreachByteBitIsTrue(0x85.toByte())
        assertEquals(listOf(true, false, true, false, false, false, false, true), lowFirst)
        assertEquals(0x85.toByte(), ByteUtils.boolean8BitToByte(lowFirst))
    }

    @Test
    fun byteUtilsMergesTwoAndFourBytesLowByteFirst() {
        // The first argument is the low byte: 0x34 + 0xFF × 256 = 65332 read unsigned. With false
        // the same bits are read signed: 65332 − 65536 = −204.
        assertEquals(65332, ByteUtils.byteMerging(0x34, 0xFF.toByte()))
        assertEquals(-204, ByteUtils.byteMerging(0x34, 0xFF.toByte(), false))
        // In all four cases the first byte is the lowest: FE FF FF FF is 0xFFFFFFFE, which is −2
        // as an Int.
        assertEquals(0x04030201, ByteUtils.byteMergingInt(bytes(1, 2, 3, 4), true))
        assertEquals(0xFF000080.toInt(), ByteUtils.byteMergingInt(bytes(0x80, 0, 0, 0xFF), true))
        assertEquals(128, ByteUtils.byteMergingInt(bytes(0x80, 0, 0, 0), false))
        assertEquals(-2, ByteUtils.byteMergingInt(bytes(0xFE, 0xFF, 0xFF, 0xFF), false))
    }
}

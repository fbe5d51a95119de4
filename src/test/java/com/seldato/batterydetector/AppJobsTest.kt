/*
 * Robolectric tests run the app against a fake board and a local update server. Board records each
 * frame the app writes (writes(type), written) and feeds replies with reply(type, payload), while
 * ScanEvents collects the app's ScanEvent posts. Most tests connect first, then drive screens by
 * clicks and wait with waitFor in real time or idleFor on the main looper's clock, since some
 * steps finish in real time and others only on delayed main-looper posts. Each test gets a fresh
 * server, board and event log, and tearDown closes the service before stopping the server.
 */
package com.seldato.batterydetector

import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.callback.MyBleConnectCallbackImpl
import com.seldato.batterydetector.ble.event.ScanEvent
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.tool.NotifyDataAgreementTool
import com.seldato.batterydetector.tool.TestDialog
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The scan events the app posts, as its screens receive them. */
class ScanEvents {
    /**
     * Type codes in arrival order; events keeps the whole objects for fields such as rssi.
     */
    val types = ArrayList<Int>()
    val events = ArrayList<ScanEvent>()

    /**
     * EventBus's default thread mode calls this on the posting thread.
     */
    @Subscribe
    fun onEvent(event: ScanEvent) {
        types.add(event.type)
        events.add(event)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * A var so the update test can swap in a server that reports a newer version.
     */
    private var server = freshApp()
    private val board = Board()
    /**
     * Registered as the test instance is built, so it sees every post from the test's start.
     */
    private val events = ScanEvents().also { EventBus.getDefault().register(it) }

    @After
    fun tearDown() {
        // Closing the service first lets awaitHeartbeatsEnded see the heartbeat stop, so none
        // carries into the next test.
        BluetoothService.instance?.closeServiceSelf()
        awaitHeartbeatsEnded()
        server.stop(0)
    }

    /**
     * Advances the main looper's clock by millis and runs every post due by then, which the
     * spacing and resend tests rely on.
     */
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun openContent(): ContentActivity {
        // The link comes up before ContentActivity starts, so its screens begin with a connected
        // board.
        connect(board)
        return Robolectric.buildActivity(ContentActivity::class.java).setup().get()
    }

    /** Answers the pending permission request as Android's permission screen does; false without one. */
    private fun MainActivity.answerPermissions(result: Int): Boolean {
        // Robolectric turns requestPermissions into an activity started for result whose intent
        // carries the names; none pending means the app asked for nothing.
        val request = shadowOf(this).nextStartedActivityForResult ?: return false
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting before the result arrives lets the app's next permission check pass; a denial
        // leaves them ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(*names)
        shadowOf(this).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { result }))
        return true
    }

    private fun ContentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ContentActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun updateCheckHandsOnlyANewerVersionToTheDownloadManager() {
        val downloads = shadowOf(RuntimeEnvironment.getApplication()
            .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The default server reports no newer version; the real-time sleep gives the check time to
        // reach it before pending main posts run.
        Thread.sleep(1000)
        idleFor(10)
        assertEquals(0, downloads.requestCount)

        server.stop(0)
        // latestVersion = 2 makes the server report a newer build, so exactly one download request
        // is expected.
        server = freshApp(latestVersion = 2)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("download") { downloads.requestCount == 1 }
        val request = shadowOf(downloads.getRequest(0))
        // Only the part before "battery" is compared, so the file name itself isn't pinned.
        assertEquals("http://127.0.0.1:${server.address.port}/app/", request.uri.toString().substringBefore("battery"))
        assertEquals("A new version is available", request.title)
    }

    @Test
    fun connectOpensTheLiveScreenAndStartsTheHeartbeat() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btConnect).performClick()
        // 333 is PermissionTool.REQUEST_CODE.
        assertEquals(333, shadowOf(main).lastRequestedPermission.requestCode)
        assertTrue(main.answerPermissions(PackageManager.PERMISSION_GRANTED))
        assertTrue(main.progressDialog.isShowing)
        assertEquals(BluetoothService::class.java.name, shadowOf(main).nextStartedService.component!!.className)

        connect(board)
        // 882 is filtered out so its count doesn't matter; the other types must come once each in
        // this order.
        assertEquals(listOf(880, 881, 885, 886), events.types.filter { it != 882 })
        assertEquals("Scan to the device,the connection", main.connectState)
        assertFalse(main.progressDialog.isShowing)
        assertEquals(ContentActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The first heartbeat can take a few seconds, hence the 4000 ms wait.
        waitFor("heartbeat", 4000) { board.writes(0x01).isNotEmpty() }
        // Head 10 02, type 01, length 00, no payload, foot 10 03 and a last byte of 00.
        assertArrayEquals(bytes(0x10, 0x02, 0x01, 0x00, 0x10, 0x03, 0x00), board.writes(0x01)[0])
    }

    @Test
    fun refusedPermissionsAreAskedForAgainButNotForever() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btConnect).performClick()
        // answerPermissions is true while a request is pending and takeIf turns false into null,
        // which ends the sequence; PermissionTool's limit of three requests gives 3, and take(10)
        // keeps a runaway loop from hanging the test.
        assertEquals(3, generateSequence { main.answerPermissions(PackageManager.PERMISSION_DENIED).takeIf { it } }.take(10).count())
        assertFalse(main.progressDialog.isShowing)
        assertNull(shadowOf(main).nextStartedService)
    }

    @Test
    fun liveScreenAsksForItsDataAndShowsTheReplies() {
        val content = openContent()
        waitFor("three requests") { board.writes(0x15).isNotEmpty() }
        // Byte 2 is the type after the two-byte head; heartbeats (0x01) are dropped and the rest
        // must go out in this order.
        assertEquals(listOf(0x07, 0x06, 0x15), board.written.map { it[2].toInt() }.filter { it != 0x01 })
        assertEquals("Battery", content.text(R.id.tvTitle))

        val realtime = ByteArray(53)
        realtime[1] = 0x72; realtime[2] = 0x14 // 5234: 52.34 V
        realtime[3] = 0x7D // 125: 12.5 A
        realtime[5] = 85 // SOC
        // Cell voltages take two bytes each from offset 7, low byte first: cell 5 is the highest
        // at 3350 and cell 9 the lowest at 0x0C10 = 3088.
        for (cell in 0..15) {
            val mv = when (cell) { 5 -> 3350; 9 -> 0x0C10; else -> 3300 + cell } // 0x0C10: a stuffed 10 at an odd offset
            realtime[7 + cell * 2] = mv.toByte(); realtime[8 + cell * 2] = (mv shr 8).toByte()
        }
        realtime[47] = 0x05; realtime[49] = 0x80.toByte(); realtime[52] = 0x11
        board.reply(0x01, realtime)
        board.reply(0x06, bytes(0, 100, 0))
        board.reply(0x07, bytes(0, 15))
        board.reply(0x15, "V1.2 2026-12-16A".toByteArray()) // length 0x10, stuffed too
        // The version is the last reply sent, so the test waits on it before reading the other
        // fields.
        waitFor("version") { content.text(R.id.tvVersion) == "V1.2 2026-12-16A" }
        assertEquals("100AH", content.text(R.id.tvCapacity))
        assertEquals("85", content.text(R.id.tvSOC))
        assertEquals("52.34V", content.text(R.id.tvMV))
        assertEquals("12.5A", content.text(R.id.tvElectric))
        assertEquals("48V lithium iron phosphate 100AH battery", content.text(R.id.tvBatteryName))
        assertEquals("Cell over-voltage alarm,Cell under-voltage alarm", content.text(R.id.tvVoltageEvent))
        assertEquals("Normal", content.text(R.id.tvCurrentEvent))
        assertEquals("Discharge low temperature protection", content.text(R.id.tvTemperatureEvent))
        assertEquals("Charging", content.text(R.id.tvSystemEvent))
        assertEquals("Charge switch on,Discharge switch off", content.text(R.id.tvPowerSwitch))

        val cells = content.findViewById<RecyclerView>(R.id.rvVoltage)
        assertEquals(15, cells.adapter!!.itemCount)
        // Measure and layout make the RecyclerView bind holders; without them
        // findViewHolderForAdapterPosition finds none.
        cells.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        cells.layout(0, 0, 400, 2000)
        fun cell(position: Int) = cells.findViewHolderForAdapterPosition(position)!!.itemView
            .findViewById<TextView>(R.id.tvVoltage)
        assertEquals("3350mV", cell(5).text.toString())
        assertEquals("3088mV", cell(9).text.toString())
        // The highest cell (5) is expected in 0xFF1E88E5, the lowest (9) in another colour, and
        // the rest in black.
        assertEquals(0xFF1E88E5.toInt(), cell(5).currentTextColor)
        assertTrue(cell(9).currentTextColor != Color.BLACK && cell(9).currentTextColor != cell(5).currentTextColor)
        assertEquals(Color.BLACK, cell(0).currentTextColor)
    }

    @Test
    fun dischargeTestStartsAndStopsByTheBoardsState() {
        val content = openContent()
        content.click(R.id.btDischargeTest)
        waitFor("start") { board.writes(0x1E).isNotEmpty() }
        // Head, type 1E, length 3, payload 01 00 50, foot; the last byte 52 equals 3 xor 1 xor 0
        // xor 50, the length and payload bytes xored.
        assertArrayEquals(bytes(0x10, 0x02, 0x1E, 3, 1, 0, 0x50, 0x10, 0x03, 0x52), board.writes(0x1E)[0])
        // The label changes only on the board's reply with status 0 and state 1, not on the click.
        board.reply(0x1E, bytes(0, 1))
        waitFor("label") { content.text(R.id.btDischargeTest) == "Stop discharge test" }
        content.click(R.id.btDischargeTest)
        waitFor("stop") { board.writes(0x1E).size == 2 }
        // The stop frame's payload is all zero, so its last byte is just the length, 3.
        assertArrayEquals(bytes(0x10, 0x02, 0x1E, 3, 0, 0, 0, 0x10, 0x03, 3), board.writes(0x1E)[1])
        board.reply(0x1E, bytes(0, 0))
        waitFor("label") { content.text(R.id.btDischargeTest) == "Start discharge test" }
    }

    @Test
    fun historyScreenAsksForTheFaultsAndShowsThemWithUnits() {
        val content = openContent()
        content.click(R.id.btHistoryFault)
        idleFor(10)
        assertEquals("History faults", content.text(R.id.tvTitle))
        waitFor("five requests") { board.writes(0x10).isNotEmpty() }
        // distinct() drops resends of the same request.
        assertEquals(listOf(0x0C, 0x0D, 0x0E, 0x0F, 0x10),
            board.written.map { it[2].toInt() }.filter { it in 0x0C..0x10 }.distinct())
        // Low byte first: 0x0E42 = 3650 mV, 0x16D0 = 5840 shown as 58.4V, 0x03E8 = 1000 shown as
        // 100A, at offsets 1, 19 and 35 as in Constants.getTest0C.
        val reply = ByteArray(46).also { it[1] = 0x42; it[2] = 0x0E; it[19] = 0xD0.toByte(); it[20] = 0x16; it[35] = 0xE8.toByte(); it[36] = 3 }
        board.reply(0x0C, reply)
        // 0xFF9C read as a signed 16-bit value is -100 tenths, shown as -10℃.
        board.reply(0x0D, ByteArray(31).also { it[1] = 0x9C.toByte(); it[2] = 0xFF.toByte() })
        // Twelve charges at offset 1; offsets 21 to 23 give 0x0AFC80 = 720000, shown as 2ah.
        board.reply(0x0E, ByteArray(25).also { it[1] = 12; it[21] = 0x80.toByte(); it[22] = 0xFC.toByte(); it[23] = 0x0A })
        board.reply(0x0F, ByteArray(43).also { it[1] = 2 })
        board.reply(0x10, ByteArray(35).also { it[33] = 4 })
        // The 0x10 reply goes last, so its field is the one to wait on.
        waitFor("AFE under-voltage") { content.text(R.id.tvAFE_under_voltage_overvoltage_all) == "4" }
        assertEquals("3650mV", content.text(R.id.tvVoltage_high_monomer))
        assertEquals("58.4V", content.text(R.id.tvVoltage_high_all))
        assertEquals("100A", content.text(R.id.tvElectric_high_chongdian_histroy))
        assertEquals("-10℃", content.text(R.id.tvDianxin_high_temperature))
        assertEquals("2ah", content.text(R.id.tvPower_max))
        assertEquals("12", content.text(R.id.tvChargeTime))
        assertEquals("2", content.text(R.id.tvVoltage_overvoltage_all))
    }

    @Test
    fun testButtonsFillTheHistoryFromTheSampleFrames() {
        val content = openContent()
        content.click(R.id.btHistoryFault)
        idleFor(10)
        // The five buttons feed the sample replies from Constants, whose values the map below
        // expects.
        listOf(R.id.btTest1, R.id.btTest2, R.id.btTest3, R.id.btTest4, R.id.btTest5).forEach { content.click(it) }
        val fields = mapOf(R.id.tvVoltage_high_monomer to "3650mV", R.id.tvVoltage_low_monomer to "2500mV",
            R.id.tvVoltage_high_all to "58.4V", R.id.tvVoltage_low_all to "40V",
            R.id.tvElectric_high_chongdian_histroy to "100A", R.id.tvElectric_high__fangdian_histroy to "150A",
            R.id.tvDianxin_high_temperature to "55℃", R.id.tvDianxin_low_temperature to "-10℃",
            R.id.tvPower_high_temperature to "85℃", R.id.tvPower_low_temperature to "-20℃",
            R.id.tvPower_max to "2ah", R.id.tvChargeTime to "120", R.id.tvDischarge_time to "95",
            R.id.tvVoltage_overvoltage_all to "3", R.id.tvUnder_voltage_overvoltage_all to "4",
            R.id.tvElectric_chargeTime to "7", R.id.tvElectric_discharge_time to "8",
            R.id.tvAFE_short_circuit to "1", R.id.tvAFE_voltage_overvoltage_all to "2",
            R.id.tvAFE_under_voltage_overvoltage_all to "9")
        waitFor("AFE under-voltage") { content.text(R.id.tvAFE_under_voltage_overvoltage_all) == "9" }
        // Comparing whole lists reports every wrong field at once.
        assertEquals(fields.values.toList(), fields.keys.map { content.text(it) })
    }

    @Test
    fun frameLogShowsRawFramesFollowsThemAndSwitchesToTheParsedList() {
        val content = openContent()
        content.click(R.id.btHistoryFault)
        idleFor(10)
        content.click(R.id.btTest)
        val dialog = ShadowDialog.getLatestDialog() as TestDialog
        assertTrue(dialog.isShowing)
        val list = dialog.findViewById<RecyclerView>(R.id.rvTest)
        // Rows come from creating and binding holders directly, so the dialog's list needs no
        // layout; the cast is unchecked because the adapter's holder type isn't known here.
        fun rows() = (0 until list.adapter!!.itemCount).map { position ->
            val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(position))
            @Suppress("UNCHECKED_CAST")
            (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
            (holder.itemView as TextView).text.toString()
        }
        // Rows already logged; the reply must add exactly one.
        val sent = rows().size
        // A sent row is a time with milliseconds, the 发 marker and the frame in hex; the two dots
        // accept any last byte.
        assertTrue(rows()[0].matches(Regex("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}:发10 02 07 01 01 10 03 .."))) 
        board.reply(0x06, bytes(0, 100, 0))
        waitFor("received row") { rows().size == sent + 1 }
        // A received row uses the 收 marker; 67 is 03 xor 00 xor 64 xor 00.
        assertTrue(rows().last().endsWith(":收10 02 06 03 00 64 00 10 03 67"))

        // btText1 switches to the parsed list, where a row gives the type and the payload; btText
        // closes the dialog.
        dialog.findViewById<Button>(R.id.btText1).performClick()
        assertTrue(rows().any { it.endsWith(":收：功能码：6正文：00 64 00") })
        dialog.findViewById<Button>(R.id.btText).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun diagnosisWaitsForTheHistoryThenNamesTheFaults() {
        val content = openContent()
        content.click(R.id.btHistoryFault)
        idleFor(10)
        content.click(R.id.btIntelligentDiagnosis)
        idleFor(10)
        assertEquals("Intelligent diagnosis", content.text(R.id.tvTitle))
        assertEquals("The fault history has not been read yet", content.text(R.id.tvDiagnosis))
        board.reply(0x0E, ByteArray(25))
        // Offset 1 holds total over-voltage (3) and offset 33 charge over-current (7), as in
        // Constants.getTest0F; zero counters are left out of the text.
        board.reply(0x0F, ByteArray(43).also { it[1] = 3; it[33] = 7 })
        board.reply(0x10, ByteArray(35))
        // diagnosisSwitch is checked too, so the wait can't end on a redraw made before all three
        // replies are read.
        waitFor("diagnosis") { NotifyDataAgreementTool.diagnosisSwitch && content.text(R.id.tvDiagnosis) != "The fault history has not been read yet" }
        assertEquals("Total over-voltage: 3\nCharge over-current: 7", content.text(R.id.tvDiagnosis))
        content.click(R.id.btBack)
        idleFor(10)
        assertEquals("History faults", content.text(R.id.tvTitle))
    }

    @Test
    fun diagnosisWithoutFaultCountsSaysNormal() {
        val content = openContent()
        // Goes straight to the diagnosis screen, skipping the history screen.
        content.changeFragment(ContentActivity.IntelligentDFragment_ID)
        idleFor(10)
        // Every counter is zero, so no line is listed and the normal text shows.
        listOf(0x0E to 25, 0x0F to 43, 0x10 to 35).forEach { (type, size) -> board.reply(type, ByteArray(size)) }
        waitFor("diagnosis") { content.text(R.id.tvDiagnosis) == "Normal" }
    }

    @Test
    fun leavingAScreenStopsTheDischargeTestAndTheLiveScreenResetsTheDiagnosis() {
        val content = openContent()
        // The board reports the discharge test running before the screen is left.
        board.reply(0x1E, bytes(0, 1))
        waitFor("running") { BluetoothService.instance!!.deviceDataInfoBean.equipment_state }
        content.click(R.id.btHistoryFault)
        idleFor(10)
        waitFor("stop") { board.writes(0x1E).isNotEmpty() }
        // Leaving the live screen sends the stop frame without a click.
        assertArrayEquals(bytes(0x10, 0x02, 0x1E, 3, 0, 0, 0, 0x10, 0x03, 3), board.writes(0x1E)[0])
        // Set by hand so the return to the live screen can be seen to clear it.
        NotifyDataAgreementTool.diagnosisSwitch = true
        content.click(R.id.btBack)
        idleFor(10)
        assertEquals("Battery", content.text(R.id.tvTitle))
        assertFalse(NotifyDataAgreementTool.diagnosisSwitch)
    }

    @Test
    fun framesGoOutOneAtATimeHalfASecondApart() {
        connect(board)
        // Both go into the queue; the first is written at once and the second waits.
        BleTool.writeData(bytes(), 0x0C)
        BleTool.writeData(bytes(), 0x0D)
        assertEquals(1, board.writes(0x0C).size)
        // idle() runs what is due now without moving the clock, so the 499 and 1 ms steps that
        // follow bracket the 500 ms spacing.
        shadowOf(Looper.getMainLooper()).idle()
        idleFor(499)
        assertTrue(board.writes(0x0D).isEmpty())
        idleFor(1)
        assertEquals(1, board.writes(0x0D).size)
    }

    @Test
    fun unansweredFramesAreResentThreeTimesUnlessAnsweredOrExempt() {
        connect(board)
        // Three resends 50 ms apart keep the test short: one write plus three resends makes four.
        BleTool.bleWriteCallBackImpl.apply { againTime = 3; againSendDelayMillis = 50 }
        BleTool.writeData(bytes(), 0x0C)
        // 0x1E is written once and never resent.
        BleTool.writeData(bytes(0, 0, 0), 0x1E)
        waitFor("three resends") { board.writes(0x0C).size == 4 }
        // Real time and looper time both pass well beyond another resend slot, and the count must
        // stay at four.
        Thread.sleep(300)
        idleFor(600)
        assertEquals(4, board.writes(0x0C).size)
        assertEquals(1, board.writes(0x1E).size)

        // A one-second resend delay leaves time for the reply to arrive first.
        BleTool.bleWriteCallBackImpl.againSendDelayMillis = 1000
        BleTool.writeData(bytes(), 0x0D)
        waitFor("write") { board.writes(0x0D).isNotEmpty() }
        board.reply(0x0D, ByteArray(31))
        // A parsed reply removes the type's entry from sendInfoHash, which stops its resends.
        waitFor("reply parsed") { BleTool.bleWriteCallBackImpl.sendInfoHash[0x0D] == null }
        // Waiting past the resend time shows that none went out.
        Thread.sleep(1200)
        idleFor(10)
        assertEquals(1, board.writes(0x0D).size)
    }

    @Test
    fun aLostLinkClearsTheQueueAndRescans() {
        connect(board)
        // A queued frame shows whether the disconnect clears the queue.
        BleTool.bleWriteCallBackImpl.sendMsgQueue.offer(com.seldato.batterydetector.event.DataInfoBean(0x0C, ByteArray(0)))
        // Each connect attempt adds a gatt to the shadow device, so one more means a reconnect.
        val attempts = shadowOf(board.device).bluetoothGatts.size
        shadowOf(board.gatt).notifyDisconnection(board.mac)
        waitFor("reconnect") { shadowOf(board.device).bluetoothGatts.size == attempts + 1 }
        assertTrue(BleTool.bleWriteCallBackImpl.sendMsgQueue.isEmpty())
        assertTrue(884 in events.types)
    }

    @Test
    fun aFailedConnectRetriesTheSameBoardFiveTimesThenRescans() {
        board.advertise()
        // A fresh service scans and connects to the advertising board by itself.
        Robolectric.buildService(BluetoothService::class.java).create()
        // Six refusals in all, the first attempt and five retries, with no 883 posted meanwhile.
        for (attempt in 1..6) {
            waitFor("attempt $attempt") { shadowOf(board.device).bluetoothGatts.size == attempt }
            assertFalse(883 in events.types)
            board.refuse()
        }
        // After the sixth refusal 883 is posted and a seventh attempt follows, with 880 posted a
        // second time.
        waitFor("rescan") { 883 in events.types && shadowOf(board.device).bluetoothGatts.size == 7 }
        assertEquals(2, events.types.count { it == 880 })
    }

    @Test
    fun bluetoothSwitchedOffCancelsTheScanAndOnScansAgain() {
        Robolectric.buildService(BluetoothService::class.java).create()
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // Sends the adapter state broadcast that the service listens for.
        fun switch(state: Int) = RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        // A created service has one scan running; off cancels it and on starts one again.
        assertEquals(1, scanner.activeScans.size)
        switch(BluetoothAdapter.STATE_OFF)
        idleFor(10)
        assertEquals(0, scanner.activeScans.size)
        switch(BluetoothAdapter.STATE_ON)
        idleFor(10)
        assertEquals(1, scanner.activeScans.size)
    }

    @Test
    fun reconnectsAndARestartedServiceKeepOneHeartbeat() {
        val first = connect(board)
        // Each disconnect is followed by an accepted reconnect; after three, one heartbeat thread
        // must remain.
        repeat(3) { acceptNextConnect(board) { shadowOf(board.gatt).notifyDisconnection(board.mac) } }
        assertEquals(1, heartbeatThreads().size)
        // Closing and destroying the first service, then creating another, must still leave one
        // heartbeat once the old one ends.
        first.get().closeServiceSelf()
        first.destroy()
        idleFor(300)
        acceptNextConnect(board) { Robolectric.buildService(BluetoothService::class.java).create() }
        Thread.sleep(100) // the new heartbeat thread reaches its sleep, where its stack names it
        waitFor("the closed service's heartbeat to end", 3000) { heartbeatThreads().size == 1 }
    }

    @Test
    fun aClosedMainActivityOpensNoScreen() {
        // A first MainActivity is created and destroyed, so the connect below must open
        // ContentActivity from the live one only.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btConnect).performClick()
        assertTrue(main.answerPermissions(PackageManager.PERMISSION_GRANTED))
        connect(board)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Walks every activity the app started; exactly one may be ContentActivity.
        assertEquals(1, generateSequence { app.nextStartedActivity }.count { it.component?.className == ContentActivity::class.java.name })
    }

    @Test
    fun closingTheAppStopsTheService() {
        val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = connect(board).get()
        // A queued frame checks that closing clears the queue.
        BleTool.bleWriteCallBackImpl.sendMsgQueue.offer(com.seldato.batterydetector.event.DataInfoBean(0x0C, ByteArray(0)))
        main.destroy()
        assertNull(BluetoothService.instance)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(BleTool.bleWriteCallBackImpl.sendMsgQueue.isEmpty())
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans.size)
        assertTrue(service.bleUtils.allConnectedDevice!!.isEmpty())
        assertTrue(shadowOf(board.gatt).isClosed)
    }

    @Test
    fun signalStrengthIsPostedAsScanEvent887() {
        connect(board)
        shadowOf(board.gatt).setRssi(-42)
        val bleUtils = BluetoothService.instance!!.bleUtils
        // readRSSI on the connected device must post one ScanEvent of type 887 carrying the rssi;
        // single() fails on none or more than one.
        bleUtils.readRSSI(bleUtils.allConnectedDevice!![0], bleUtils.mBleScanCallback as MyBleConnectCallbackImpl)
        idleFor(10)
        assertEquals(-42, events.events.single { it.type == 887 }.rssi)
    }
}

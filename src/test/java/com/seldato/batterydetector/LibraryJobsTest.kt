/*
 * Shows the util library's dialogs, adapters and countdown through a Robolectric MainActivity, and
 * checks the visible text and which callbacks run. Each test instance gets a fresh update server
 * and activity, and tearDown stops the server. Dialog rows and list rows are looked up only after
 * the main looper has run and the list is laid out.
 */
package com.seldato.batterydetector

import android.app.AlertDialog
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.bean.DialogItemBean
import com.evnovio.kutil.view.DialogTools
import com.evnovio.kutil.widget.SimpleAdapter
import com.evnovio.kutil.widget.VerificationCounter
import com.seldato.batterydetector.adapter.VoltageRecyclerAdapter
import com.seldato.batterydetector.event.Voltage
import com.seldato.batterydetector.tool.VersionTool
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The util library's jobs: dialogs, adapters, the countdown button and the version. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    /**
     * Built before the activity, so MainActivity starts with statics cleared, Bluetooth LE on and
     * the update server address already in preferences.
     */
    private val server = freshApp()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() = server.stop(0)

    /**
     * Without a measure and layout pass a RecyclerView makes no view holders, so
     * findViewHolderForAdapterPosition gives null; 2000 pixels is tall enough for every row read
     * here.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 2000)
    }

    private fun RecyclerView.rowText(position: Int) =
        (findViewHolderForAdapterPosition(position)!!.itemView as TextView).text.toString()

    private fun latestMaterialDialog(): MaterialDialog {
        // Runs what the show call posted, so the new dialog is the latest one before it is fetched
        // and cast.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    @Test
    fun oneSelectDialogShowsTheItemsAndReportsTheTappedOne() {
        var picked: Pair<CharSequence, Int>? = null
        DialogTools.showOneSelectDialog(activity, listOf("Rename", "Forget"), "Device", { text, position -> picked = text to position }, android.R.drawable.ic_dialog_info)
        val dialog = latestMaterialDialog()
        assertEquals("Device", dialog.titleView.text.toString())
        dialog.recyclerView.laidOut()
        assertEquals("Forget", dialog.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView
            .findViewById<TextView>(R.id.md_title).text.toString())
        // Clicking row 1 must report its text and index, and must also dismiss the dialog.
        dialog.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Forget" to 1, picked)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun listDialogRunsTheTappedItemsAction() {
        val ran = ArrayList<String>()
        DialogTools.showListOneClickDialog(activity, listOf(DialogItemBean("A") { ran.add("A") }, DialogItemBean("B") { ran.add("B") }), android.R.drawable.ic_dialog_info)
        val dialog = latestMaterialDialog()
        // Only row 0 is clicked, so only A's action may have run.
        dialog.recyclerView.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(listOf("A"), ran)
    }

    @Test
    fun editDialogCutsTheInputAtMaxLengthBytesOfUtf8() {
        var entered = ""
        // maxLength counts UTF-8 bytes: "héllo" is 6 bytes because é takes 2, and cutting at 5
        // keeps "héll" (1 + 2 + 1 + 1).
        val dialog = DialogTools.showEditDialog(activity, "Name", "name", maxLength = 5, onPositiveInvoke = { entered = it.text.toString() })
        (shadowOf(dialog as AlertDialog).view as EditText).setText("héllo")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("héll", entered)
    }

    @Test
    fun confirmDialogRunsOnlyThePressedButtonsCallback() {
        val ran = ArrayList<String>()
        // Two dialogs get the same callbacks, the first answered Cancel and the second OK; the
        // order cancel, ok shows that each press ran only its own callback.
        DialogTools.showComfirmDialog(activity, "Delete?", { ran.add("ok") }, { ran.add("cancel") })
        latestMaterialDialog().getActionButton(DialogAction.NEGATIVE).performClick()
        DialogTools.showComfirmDialog(activity, "Delete?", { ran.add("ok") }, { ran.add("cancel") })
        latestMaterialDialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(listOf("cancel", "ok"), ran)
    }

    @Test
    fun simpleAdapterPutsHeadAndFootAroundTheRowsAndTheAppsAdaptersBindTheirRows() {
        val adapter = object : SimpleAdapter<String>(R.layout.test_item, arrayListOf("a", "b")) {
            override fun bindData(holder: SimpleHolder, position: Int, data: String) {
                (holder.itemView as TextView).text = "$position:$data"
            }
            override fun bindHead(holder: HeadHolder, position: Int) { (holder.itemView as TextView).text = "head" }
            override fun bindFoot(holder: FootHolder, position: Int) { (holder.itemView as TextView).text = "foot" }
        }
        // With head and foot on there are four rows: head at 0, data at 1 and 2, foot at 3;
        // bindData gets the adapter position, so "a" shows as "1:a".
        adapter.isHaveHead = true
        adapter.isHaveFoot = true
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = adapter
        list.laidOut()
        assertEquals(listOf("head", "1:a", "2:b", "foot"), (0..3).map { list.rowText(it) })

        // The app's adapter on the same list: row 1 must show a two-digit number and the
        // millivolts with an mV suffix.
        val voltages = VoltageRecyclerAdapter().apply { dataList.addAll(listOf(Voltage(0, 3300), Voltage(1, 3310))) }
        list.adapter = voltages
        list.laidOut()
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("02 :", row.findViewById<TextView>(R.id.tvPosition).text.toString())
        assertEquals("3310mV", row.findViewById<TextView>(R.id.tvVoltage).text.toString())
    }

    @Test
    fun verificationCounterCountsDownOnTheButtonAndGivesItBack() {
        val button = activity.findViewById<Button>(R.id.btConnect)
        // The button is disabled at once, shows "2s" and then "1s", and is then enabled again with
        // its earlier label.
        VerificationCounter(button, 2).start()
        assertFalse(button.isEnabled)
        waitFor("2s") { button.text == "2s" }
        waitFor("1s") { button.text == "1s" }
        waitFor("restored") { button.isEnabled }
        assertEquals("Connect", button.text.toString())
    }

    @Test
    fun verificationCounterStopsWhenTheButtonIsNotInAWindow() {
        val button = Button(activity).apply { text = "Send" }
        VerificationCounter(button, 2).start()
        // A button never attached to a window: after 300 ms and a looper run its label is
        // unchanged and it stays disabled, so the count stopped without ticking or giving the
        // button back.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Send", button.text.toString())
        assertFalse(button.isEnabled)
    }

    @Test
    fun versionToolReadsTheManifest() {
        // Version code 1 and name "1.0", as read from the app's manifest.
        assertEquals(1, VersionTool.getAppVersionCode(activity))
        assertEquals("1.0", VersionTool.getAppVersionName(activity))
    }
}

/*
 * Shows a full-screen dialog that lists BluetoothService's test records in one RecyclerView, in
 * one of two modes. It starts with all data through TestDataAdapter and switches to agreement data
 * through TestAgreementDataAdapter once btText1 is tapped. EventBus events refresh the list on the
 * main thread, each event type only in its own mode. The dialog subscribes in show and
 * unsubscribes in onStop.
 */
package com.seldato.batterydetector.tool

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.WindowManager
import android.widget.Button
import com.seldato.batterydetector.R
import com.seldato.batterydetector.adapter.TestAgreementDataAdapter
import com.seldato.batterydetector.adapter.TestDataAdapter
import com.seldato.batterydetector.ble.event.NotifyDataChangedEvent
import com.seldato.batterydetector.ble.event.TestDataBean
import com.seldato.batterydetector.ble.service.BluetoothService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TestDialog(context: Context) : Dialog(context) {
    /**
     * Starts false, and nothing in this class sets it back, so once switched the dialog stays in
     * agreement mode.
     */
    var isAgreementData = false
    val adapter = TestDataAdapter()
    val agreementAdapter = TestAgreementDataAdapter()
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(event: NotifyDataChangedEvent){
        if (isAgreementData){
            return
        }
        notifyAdapter()
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(event: TestDataBean){
        if (!isAgreementData){
            return
        }
        notifyAdapter()
    }
    init {
        // This must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.dialog_test)
        with(window){
            //消除上下黑边
            if (this != null){
                decorView.setPadding(0, 0, 0, 0)
                //全屏显示
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            }
        }

        findViewById<RecyclerView>(R.id.rvTest).apply {
            // Qualified with this@TestDialog because inside apply a bare adapter names the
            // RecyclerView's own property.
            adapter = this@TestDialog.adapter
        }

        findViewById<Button>(R.id.btText).apply {
            setOnClickListener {
                dismiss()
            }
        }

        findViewById<Button>(R.id.btText1).apply {
            setOnClickListener {
                isAgreementData = true
                this@TestDialog.findViewById<RecyclerView>(R.id.rvTest).apply {
                    adapter = this@TestDialog.agreementAdapter
                }
                notifyAdapter()
            }
        }
        notifyAdapter()
    }

    /**
     * Copies the chosen array's current elements into the adapter's list; if the service instance
     * or the array is null, the list keeps its old contents.
     */
    private fun notifyAdapter(){
        if (isAgreementData){
            BluetoothService.instance?.testAgreementDataArray?.let{
                agreementAdapter.dataList.clear()
                agreementAdapter.dataList.addAll(it)
                agreementAdapter.notifyDataSetChanged()
            }
        }else{
            BluetoothService.instance?.testAllDataArray?.let{
                adapter.dataList.clear()
                adapter.dataList.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun show() {
        super.show()
        // EventBus rejects registering the same object twice, so each show needs a matching onStop
        // before the next one.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}

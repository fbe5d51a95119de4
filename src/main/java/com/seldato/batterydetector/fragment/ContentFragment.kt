/*
 * Shows battery readings from a Bluetooth-connected device and lets the user start or stop a
 * discharge test. While its view exists the fragment is registered with EventBus. A ScanEvent of
 * type NOTIFY_SUCCESS re-sends the initial info requests through BleTool, and each
 * NotifiDataOnViewEvent makes it re-read the deviceDataInfoBean held by the BluetoothService
 * singleton and redraw every field. That singleton bean is the state shared between the service
 * and this view; the event object carries no data used here. eventUi turns the alarm flags into
 * text, and setButtonUi makes the discharge button label follow equipment_state.
 */
package com.seldato.batterydetector.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.evnovio.kutil.ByteUtils
import com.seldato.batterydetector.ContentActivity
import com.seldato.batterydetector.R
import com.seldato.batterydetector.adapter.VoltageRecyclerAdapter
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.callback.MyBleConnectCallbackImpl
import com.seldato.batterydetector.ble.event.ScanEvent
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.event.DeviceDataInfoBean
import com.seldato.batterydetector.event.NotifiDataOnViewEvent

import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ContentFragment: Fragment() {

    /**
     * Created on first access and kept as a fragment field, so the same adapter and its dataList
     * survive a recreated view; onViewCreated attaches it to the RecyclerView.
     */
    val voltageRecyclerAdapter by lazy {
        VoltageRecyclerAdapter()
    }

    /**
     * Pattern "#.##" prints at most two decimals and drops trailing zeros: a totalVoltage of 5234
     * becomes 52.34 and shows "52.34V", while 5200 shows "52V".
     */
    var df: DecimalFormat=DecimalFormat("#.##")
    /**
     * Pattern "#.#" keeps one optional decimal: an electric value of 125 becomes 12.5 and shows
     * "12.5A", while 120 shows "12A".
     */
    var df1: DecimalFormat=DecimalFormat("#.#")



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_content,container,false).also {
            // Registering here and unregistering in onDestroyView confines both subscribers to the
            // span when a view exists; outside it, requireView() throws IllegalStateException.
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvVoltage).also {
            it.adapter=voltageRecyclerAdapter
        }

        // The cast needs the host to be ContentActivity, otherwise the click throws
        // ClassCastException.
        requireView().findViewById<Button>(R.id.btHistoryFault).setOnClickListener {
            (activity as ContentActivity).changeFragment(ContentActivity.HistroyFault_ID)
        }

        // Toggles the discharge test depending on the current equipment state
        requireView().findViewById<Button>(R.id.btDischargeTest).setOnClickListener {
            val deviceInfo=BluetoothService.instance?.deviceDataInfoBean
            // When no bean has arrived yet, or equipment_state is true, the all-zero payload is
            // sent; only a known false state sends the other payload. This matches setButtonUi,
            // which shows the stop label when equipment_state is true.
            if (deviceInfo==null || deviceInfo.equipment_state){
                BleTool.writeData(byteArrayOf(0x00,0x00,0x00), 30)
            }else{
                BleTool.writeData(byteArrayOf(0x01,0x00,0x50), 30)
            }
        }
        // Requests the device info as soon as the view exists; onGetMessage(ScanEvent) repeats the
        // same requests after a later notify success.
        sendGetInitInfo()
    }

    /**
     * EventBus picks between the two onGetMessage overloads by parameter type, and MAIN delivery
     * runs both on the UI thread, where the views can be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(scanEvent: ScanEvent) {

        // Only NOTIFY_SUCCESS triggers a new request for the initial info; every other scan event
        // is ignored here.
        if (scanEvent.type==MyBleConnectCallbackImpl.NOTIFY_SUCCESS){
            sendGetInitInfo()
        }
    }
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(event: NotifiDataOnViewEvent) {
        // The data is read from the BluetoothService singleton, not from the event; if that bean
        // is null the whole update is skipped and the previous values stay on screen.
        val deviceInfo = BluetoothService.instance?.deviceDataInfoBean
        deviceInfo?.apply {
            requireView().findViewById<TextView>(R.id.tvCapacity).also {
                it.text="${capacity}AH"
            }
            requireView().findViewById<TextView>(R.id.tvSOC).also {
                it.text="$soc"
            }
            requireView().findViewById<TextView>(R.id.tvMV).also {
                it.text="${df.format(totalVoltage.toDouble()/100)}V"
            }
            requireView().findViewById<TextView>(R.id.tvElectric).also {
                it.text="${df1.format(electric.toDouble()/10)}A"
            }
            requireView().findViewById<TextView>(R.id.tvVersion).also {
                it.text=version
            }
            requireView().findViewById<TextView>(R.id.tvBMS).also {
                it.text="$BMS"
            }
            // The list is refreshed only when batteryVoltage holds exactly 16 entries, and then
            // shows its first batteryNum of them. For example, batteryNum 4 shows entries 0 to 3.
            // slice needs batteryNum in 0..16.
            if (this.batteryVoltage.size == 16){
                voltageRecyclerAdapter.dataList.clear()
                voltageRecyclerAdapter.dataList.addAll(batteryVoltage.slice(0 until batteryNum))
                voltageRecyclerAdapter.notifyDataSetChanged()
            }

            eventUi(this)
            // Receives the same bean as the apply receiver, so the button label and the event
            // texts come from one snapshot.
            setButtonUi(deviceInfo)

        }
    }

    private fun setButtonUi(deviceDataInfBean: DeviceDataInfoBean){
       if (!deviceDataInfBean.equipment_state){
           requireView().findViewById<Button>(R.id.btDischargeTest).also {
               it.text=getString(R.string.dischargeStart)
           }

       }else{
           requireView().findViewById<Button>(R.id.btDischargeTest).also {
               it.text=getString(R.string.dischargeStop)
           }

       }
    }
    /**
     * Each alarm byte is expanded by ByteUtils.foreachByteBitIsTrue into booleans. Every true
     * entry at index 0 to 7 appends its own string, and later indices match no branch. The last
     * character of the joined text is then cut off, so that character of the final string resource
     * is never shown. A group with no true entries shows the "normal" string.
     */
    private fun eventUi(deviceDataInfBean: DeviceDataInfoBean){
        var event=""
        ByteUtils.foreachByteBitIsTrue(deviceDataInfBean.voltageEvent).forEachIndexed { index, b ->
            if (b){
                when(index){
                    0->{
                        event+=getString(R.string.event1)
                    }
                    1->{
                        event+=getString(R.string.event2)
                    }
                    2->{
                        event+=getString(R.string.event3)
                    }
                    3->{
                        event+=getString(R.string.event4)
                    }
                    4->{
                        event+=getString(R.string.event5)
                    }
                    5->{
                        event+=getString(R.string.event6)
                    }
                    6->{
                        event+=getString(R.string.event7)
                    }
                    7->{
                        event+=getString(R.string.event8)
                    }

                }
            }
        }
        if (event.isEmpty()){
            requireView().findViewById<TextView>(R.id.tvVoltageEvent).also {
                it.text=getString(R.string.normal)
            }
        }else{
            // If only indices 0 and 2 are true, event holds event1 followed by event3, and this
            // drops only the final character of event3.
            event=event.substring(0,event.length-1)
            requireView().findViewById<TextView>(R.id.tvVoltageEvent).also {
                it.text=event
            }
        }


        event=""
        // Same index-to-string scheme as the voltage group, using the currentEvent byte and event9
        // to event16.
        ByteUtils.foreachByteBitIsTrue(deviceDataInfBean.currentEvent).forEachIndexed { index, b ->
            if (b){
                when(index){
                    0->{
                        event+=getString(R.string.event9)
                    }
                    1->{
                        event+=getString(R.string.event10)
                    }
                    2->{
                        event+=getString(R.string.event11)
                    }
                    3->{
                        event+=getString(R.string.event12)
                    }
                    4->{
                        event+=getString(R.string.event13)

                    }
                    5->{
                        event+=getString(R.string.event14)
                    }
                    6->{
                        event+=getString(R.string.event15)
                    }
                    7->{
                        event+=getString(R.string.event16)
                    }
                }
            }
        }
        if (event.isEmpty()){
            requireView().findViewById<TextView>(R.id.tvCurrentEvent).also {
                it.text=getString(R.string.normal)
            }
        }else{
            event=event.substring(0,event.length-1)
            requireView().findViewById<TextView>(R.id.tvCurrentEvent).also {
                it.text=event
            }
        }

        event=""
        // Same scheme for temperatureEvent; resource names mix the event17 and event_18 styles and
        // are used as they stand.
        ByteUtils.foreachByteBitIsTrue(deviceDataInfBean.temperatureEvent).forEachIndexed { index, b ->
            if (b){
                when(index){
                    0->{
                        event+=getString(R.string.event17)
                    }
                    1->{
                        event+=getString(R.string.event_18)
                    }
                    2->{
                        event+=getString(R.string.event_19)

                    }
                    3->{
                        event+=getString(R.string.event20)
                    }
                    4->{
                        event+=getString(R.string.event_21)
                    }
                    5->{
                        event+=getString(R.string.event_22)
                    }
                    6->{
                        event+=getString(R.string.event_23)
                    }
                    7->{
                        event+=getString(R.string.event24)
                    }
                }
            }
        }
        if (event.isEmpty()){
            requireView().findViewById<TextView>(R.id.tvTemperatureEvent).also {
                it.text=getString(R.string.normal)
            }
        }else{
            event=event.substring(0,event.length-1)
            requireView().findViewById<TextView>(R.id.tvTemperatureEvent).also {
                it.text=event
            }
        }

        event=""
        // Same scheme for equilibriumEvent with event_26 to event_33.
        ByteUtils.foreachByteBitIsTrue(deviceDataInfBean.equilibriumEvent).forEachIndexed { index, b ->
            if (b){
                when(index){
                    0->{
                        event+=getString(R.string.event_26)
                    }
                    1->{
                        event+=getString(R.string.event_27)
                    }
                    2->{
                        event+=getString(R.string.event_28)

                    }
                    3->{
                        event+=getString(R.string.event_29)
                    }
                    4->{
                        event+=getString(R.string.event_30)
                    }
                    5->{
                        event+=getString(R.string.event_31)
                    }
                    6->{
                        event+=getString(R.string.event_32)
                    }
                    7->{
                        event+=getString(R.string.event_33)
                    }
                }
            }
        }
        if (event.isEmpty()){
            requireView().findViewById<TextView>(R.id.tvEquilibriumEvent).also {
                it.text=getString(R.string.normal)
            }
        }else{
            event=event.substring(0,event.length-1)
            requireView().findViewById<TextView>(R.id.tvEquilibriumEvent).also {
                it.text=event
            }
        }

        event=""
        // The low three bits are read as a single value, not as separate flags. For example,
        // otherEvent 0x13 masks to 3 and shows event_37. Values 5 to 7 match no branch, so
        // tvSystemEvent is set to an empty string.
        when(deviceDataInfBean.otherEvent.toInt() and 0x07){
            0x00.toInt()->{
                event+=getString(R.string.event_34)
            }
            0x01.toInt()->{
                event+=getString(R.string.event_35)
            }
            0x02.toInt()->{
                event+=getString(R.string.event_36)
            }
            0x03.toInt()->{
                event+=getString(R.string.event_37)
            }
            0x04.toInt()->{
                event+=getString(R.string.event_38)

            }
        }
        requireView().findViewById<TextView>(R.id.tvSystemEvent).also {
            it.text=event
        }

        event=""
        // Bits 4 and 5 are each tested alone. For each bit exactly one of its two strings is
        // added, so the text always joins two parts. For example, otherEvent 0x20 gives event_40
        // then event_41.
        if ((deviceDataInfBean.otherEvent.toInt() and 0x10).ushr(4)!=0){
            event+=getString(R.string.event_39)

        }else{
            event+=getString(R.string.event_40)

        }
        if ((deviceDataInfBean.otherEvent.toInt() and 0x20).ushr(5)!=0){
            event+=getString(R.string.event_41)

        }else{
            event+=getString(R.string.event_42)
        }
        // As in the alarm groups, only the last character of the second string is removed.
        event=event.substring(0,event.length-1)

        requireView().findViewById<TextView>(R.id.tvPowerSwitch).also {
            it.text=event
        }

        requireView().findViewById<TextView>(R.id.tvBatteryName).also {
            it.text=deviceDataInfBean.getBatteryName
        }
    }

    /**
     * Sends three writes in this order: a single 0x01 byte with 7, the same byte with 6, and an
     * empty payload with 21. The replies arrive later through NotifiDataOnViewEvent, not as
     * results of these calls.
     */
    private fun sendGetInitInfo(){
        BleTool.writeData(byteArrayOf(0x01), 7)
        BleTool.writeData(byteArrayOf(0x01), 6)
        BleTool.writeData(byteArrayOf(), 21)
    }
}

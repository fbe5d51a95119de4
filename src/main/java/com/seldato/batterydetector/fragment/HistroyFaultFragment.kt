/*
 * Shows a battery's stored history of extreme values and fault counts. On view creation the
 * fragment subscribes to EventBus and writes five BLE requests with empty payloads and command
 * codes 0x0C to 0x10. Each NotifiDataOnViewEvent then triggers onGetMessage, which reads the
 * service's shared deviceDataInfoBean, scales the values and writes them into the TextViews.
 * Subscribing in onViewCreated and unsubscribing in onDestroyView keeps events from reaching the
 * fragment while it has no view. The test buttons post NotifyDataChangedEvent with fixed payloads
 * from Constants, one for each command code.
 */
package com.seldato.batterydetector.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.seldato.batterydetector.ContentActivity
import com.seldato.batterydetector.R
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.event.NotifyDataChangedEvent
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.event.NotifiDataOnViewEvent
import com.seldato.batterydetector.remote.Constants
import com.seldato.batterydetector.tool.TestDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.DecimalFormat

class HistroyFaultFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_history_fault, container,false)
    }


    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Show the battery name while the service runs; otherwise the layout's default text stays.
        val bluetoothService = BluetoothService.instance
        if (bluetoothService != null){
            // this.view is non-null here because onCreateView has already returned the inflated
            // layout.
            this.view!!.findViewById<TextView>(R.id.tvBatteryName).text = bluetoothService.deviceDataInfoBean.getBatteryName
        }

        // Subscribing before the requests are written means a quick reply is not posted while the
        // fragment is still unsubscribed.
        EventBus.getDefault().register(this)
        // Each call carries only a command code with an empty payload, one for each history block
        // from 0x0C through 0x10.
        BleTool.writeData(byteArrayOf(),  0x0C)
        BleTool.writeData(byteArrayOf(),  0x0D)
        BleTool.writeData(byteArrayOf(),  0x0E)
        BleTool.writeData(byteArrayOf(),  0x0F)
        BleTool.writeData(byteArrayOf(),  0x10)

        // Set up buttons
        this.view!!.findViewById<Button>(R.id.btBack).setOnClickListener { (activity as ContentActivity).changeFragment(ContentActivity.CONTENT_ID)  }
        this.view!!.findViewById<Button>(R.id.btIntelligentDiagnosis).setOnClickListener { (activity as ContentActivity).changeFragment(ContentActivity.IntelligentDFragment_ID)  }
        this.view!!.findViewById<Button>(R.id.btTest).setOnClickListener { TestDialog(requireContext()).show()  }

        // These handlers need a running service with at least one connected device, and index 0
        // picks the first one. The Constants getter names match the five command codes written
        // above.
        this.view!!.findViewById<Button>(R.id.btTest1).setOnClickListener { EventBus.getDefault().post( NotifyDataChangedEvent(
                BluetoothService.instance?.bleUtils?.allConnectedDevice!![0], Constants.getTest0C() ) ) }
        this.view!!.findViewById<Button>(R.id.btTest2).setOnClickListener { EventBus.getDefault().post( NotifyDataChangedEvent(
                BluetoothService.instance?.bleUtils?.allConnectedDevice!![0], Constants.getTest0D() ) ) }
        this.view!!.findViewById<Button>(R.id.btTest3).setOnClickListener { EventBus.getDefault().post( NotifyDataChangedEvent(
                BluetoothService.instance?.bleUtils?.allConnectedDevice!![0], Constants.getTest0E() ) ) }
        this.view!!.findViewById<Button>(R.id.btTest4).setOnClickListener { EventBus.getDefault().post( NotifyDataChangedEvent(
                BluetoothService.instance?.bleUtils?.allConnectedDevice!![0], Constants.getTest0F() ) ) }
        this.view!!.findViewById<Button>(R.id.btTest5).setOnClickListener { EventBus.getDefault().post( NotifyDataChangedEvent(
                BluetoothService.instance?.bleUtils?.allConnectedDevice!![0], Constants.getTest10() ) ) }


    }

    override fun onDestroyView() {
        super .onDestroyView()
        // The view is recreated each time the fragment comes back from the back stack, so each
        // register must be paired with this unregister. EventBus throws if the same subscriber
        // registers twice.
        EventBus.getDefault().unregister(this)
    }

    /**
     * "#.##" prints at most two decimals and drops trailing zeros, so 12.50 prints as "12.5" and
     * 12.00 prints as "12".
     */
    var df: DecimalFormat = DecimalFormat("#.##") //保留两位小数

    /**
     * One decimal at most, so a raw 255 divided by 10.0 gives "25.5", and a raw 250 gives "25".
     */
    var df1: DecimalFormat = DecimalFormat("#.#") //保留一位小数

    /**
     * 接收信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onGetMessage(event: NotifiDataOnViewEvent) {
        // The event's contents are never read. Every value comes from the service's shared bean,
        // so each notification refreshes all fields at once.
        val bluetoothService = BluetoothService.instance
        // With no service running, the views keep whatever they showed before.
        if (bluetoothService != null){
            val deviceDataInfoBean = bluetoothService.deviceDataInfoBean

            // Cell voltages are shown as raw integers in mV.
            view!!.findViewById<TextView>(R.id.tvVoltage_high_monomer).text = deviceDataInfoBean.voltage_high_monomer.toString() + "mV"// 单体承受的最高电压
            view!!.findViewById<TextView>(R.id.tvVoltage_low_monomer).text = deviceDataInfoBean.voltage_low_monomer.toString() + "mV"// 单体承受的最低电压
            // Pack voltages are stored in hundredths of a volt, so a raw 5432 becomes 54.32 and is
            // shown as "54.32V".
            view!!.findViewById<TextView>(R.id.tvVoltage_high_all).text =  df.format((deviceDataInfoBean.voltage_high_all/ 100.0)) + "V"// 整体承受的最高电压
            view!!.findViewById<TextView>(R.id.tvVoltage_low_all).text =     df.format((deviceDataInfoBean.voltage_low_all/ 100.0)) + "V"// 整体承受的最低电压
            // Currents are stored in tenths of an amp, so a raw 153 is shown as "15.3A".
            view!!.findViewById<TextView>(R.id.tvElectric_high_chongdian_histroy).text = df.format((deviceDataInfoBean.electric_high_chongdian_histroy/ 10.0)) + "A"// 过流 - 充电
            view!!.findViewById<TextView>(R.id.tvElectric_high__fangdian_histroy).text =    df.format((deviceDataInfoBean.electric_high__fangdian_histroy/ 10.0)) + "A"// 过流 - 放电
            // Temperatures are stored in tenths of a degree, so a raw 253 is shown as "25.3℃" and
            // a raw -45 as "-4.5℃".
            view!!.findViewById<TextView>(R.id.tvDianxin_high_temperature).text = df1.format((deviceDataInfoBean.dianxin_high_temperature/ 10.0)) + "℃"// 充电高温
            view!!.findViewById<TextView>(R.id.tvDianxin_low_temperature).text = df1.format((deviceDataInfoBean.dianxin_low_temperature/ 10.0)) + "℃"// 充电低温
            view!!.findViewById<TextView>(R.id.tvPower_high_temperature).text =  df1.format((deviceDataInfoBean.power_high_temperature/ 10.0)) + "℃"// 放电高温
            view!!.findViewById<TextView>(R.id.tvPower_low_temperature).text =   df1.format((deviceDataInfoBean.power_low_temperature/ 10.0)) + "℃"// 放电低温
            // The raw total is divided by 360000, so 720000 gives 2.0, which df1 prints as "2ah".
            view!!.findViewById<TextView>(R.id.tvPower_max).text =   df1.format((deviceDataInfoBean.power_max/ 360000.0)) + "ah"// 历史累计放电电量
            // From here on, the times and counts are shown as raw numbers with no scaling or unit.
            view!!.findViewById<TextView>(R.id.tvChargeTime).text = deviceDataInfoBean.chargeTime.toString()// 充电时间
            view!!.findViewById<TextView>(R.id.tvDischarge_time).text = deviceDataInfoBean.discharge_time.toString()// 放电时间
            view!!.findViewById<TextView>(R.id.tvVoltage_overvoltage_all).text = deviceDataInfoBean.voltage_overvoltage_all.toString()// 整体过压
            view!!.findViewById<TextView>(R.id.tvUnder_voltage_overvoltage_all).text = deviceDataInfoBean.under_voltage_overvoltage_all.toString()// 整体欠压
            view!!.findViewById<TextView>(R.id.tvElectric_chargeTime).text = deviceDataInfoBean.electric_chargeTime.toString()// 过流时间 - 充电
            view!!.findViewById<TextView>(R.id.tvElectric_discharge_time).text = deviceDataInfoBean.electric_discharge_time.toString()// 过流时间 - 放电
            view!!.findViewById<TextView>(R.id.tvAFE_short_circuit).text = deviceDataInfoBean.AFE_short_circuit.toString()// AFE短路
            view!!.findViewById<TextView>(R.id.tvAFE_voltage_overvoltage_all).text = deviceDataInfoBean.AFE_voltage_overvoltage_all.toString()// AFE过压
            view!!.findViewById<TextView>(R.id.tvAFE_under_voltage_overvoltage_all).text = deviceDataInfoBean.AFE_under_voltage_overvoltage_all.toString()// AFE欠压

        }

    }

}

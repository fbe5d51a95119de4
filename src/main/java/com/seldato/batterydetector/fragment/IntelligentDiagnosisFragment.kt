/*
 * Shows a text summary of the nine fault counters in BluetoothService's device info, redrawn when
 * the view is created and on each NotifiDataOnViewEvent. Until the service has data and
 * NotifyDataAgreementTool.diagnosisSwitch is set, it shows a waiting string. After that it lists
 * one "name: count" line per non-zero counter, or the normal string when none is above zero.
 */
package com.seldato.batterydetector.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.seldato.batterydetector.ContentActivity
import com.seldato.batterydetector.R
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.event.NotifiDataOnViewEvent
import com.seldato.batterydetector.tool.NotifyDataAgreementTool
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Names the faults the history counted, once the history replies 0x0E, 0x0F and 0x10 have been
 * read (NotifyDataAgreementTool.diagnosisSwitch).
 */
class IntelligentDiagnosisFragment : Fragment() {

    /**
     * Registering here and unregistering in onDestroyView ties event delivery to the view's
     * lifetime, which showDiagnosis needs because it ends in requireView().
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_intelligent_diagnosis, container, false).also {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back always goes to the history screen, not the previous fragment; the cast assumes the
        // host is ContentActivity.
        view.findViewById<Button>(R.id.btBack).setOnClickListener { (activity as ContentActivity).changeFragment(ContentActivity.HistroyFault_ID) }
        showDiagnosis()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(event: NotifiDataOnViewEvent) {
        showDiagnosis()
    }

    private fun showDiagnosis() {
        val info = BluetoothService.instance?.deviceDataInfoBean
        val text = if (info == null || !NotifyDataAgreementTool.diagnosisSwitch) {
            getString(R.string.diagnosis_wait)
        } else {
            // Counters and the diagnosis_faults array are matched by index, so this order must
            // follow the string array: if only index 4 holds 7, the text is names[4] followed by
            // ": 7".
            val counts = info.run {
                intArrayOf(voltage_overvoltage_all, under_voltage_overvoltage_all, no_charging_time,
                    no_discharge_time, electric_chargeTime, electric_discharge_time, AFE_short_circuit,
                    AFE_voltage_overvoltage_all, AFE_under_voltage_overvoltage_all)
            }
            val names = resources.getStringArray(R.array.diagnosis_faults)
            counts.indices.filter { counts[it] > 0 }
                .joinToString("\n") { "${names[it]}: ${counts[it]}" }
                .ifEmpty { getString(R.string.normal) }
        }
        requireView().findViewById<TextView>(R.id.tvDiagnosis).text = text
    }
}

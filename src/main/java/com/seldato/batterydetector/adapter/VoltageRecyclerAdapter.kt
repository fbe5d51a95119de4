/*
 * Renders Voltage items as rows showing a one-based, zero-padded cell number and the reading in
 * mV. The highest nonzero reading is coloured blue, the lowest nonzero one gets a second colour,
 * and all others are black. getMost scans the whole dataList each time, and bindData2 calls it up
 * to twice per row.
 */
package com.seldato.batterydetector.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.seldato.batterydetector.R
import com.seldato.batterydetector.event.Voltage

class VoltageRecyclerAdapter : SimpleAdapter2<Voltage>(R.layout.adapter_voltage) {

    @SuppressLint("SetTextI18n", "PrivateResource")
    override fun bindData2(holder: RecyclerView.ViewHolder, context: Context, itemView: View, position: Int, data: Voltage) {
        // position is zero-based, so position 4 shows "05 :" and position 11 shows "12 :".
        if (data.position + 1 < 10) {
            itemView.findViewById<TextView>(R.id.tvPosition).text = "0${data.position + 1} :"
        } else {
            itemView.findViewById<TextView>(R.id.tvPosition).text = "${data.position + 1} :"
        }

        itemView.findViewById<TextView>(R.id.tvVoltage).text = "${data.voltage}mV"
        // getMost returns the item's position field, not its list index, so the highlight lands on
        // the right row only when the two match.
        if (getMost(true) == position) {
            itemView.findViewById<TextView>(R.id.tvVoltage).setTextColor(ContextCompat.getColor(context, R.color.md_material_blue_600))
        } else {
            itemView.findViewById<TextView>(R.id.tvVoltage).setTextColor(ContextCompat.getColor(context, R.color.black))
            // Reached only for rows that are not the maximum, so if all nonzero readings are
            // equal, only the blue maximum colour shows.
            if (getMost(false) == position) {
                itemView.findViewById<TextView>(R.id.tvVoltage).setTextColor(ContextCompat.getColor(context, R.color.abc_btn_colored_borderless_text_material))
            } else {
                itemView.findViewById<TextView>(R.id.tvVoltage).setTextColor(ContextCompat.getColor(context, R.color.black))
            }
        }

    }

    /**
     * Gives the position of the largest (isBig) or smallest nonzero voltage. Comparisons are
     * strict, so ties keep the earliest item: for [0, 3300, 3250, 3300], max gives the second
     * item's position and min gives the third's.
     */
    fun getMost(isBig: Boolean): Int {
        // Starts from the first nonzero item; if all are zero, dataList[0] is returned; an empty
        // list throws here.
        var most = dataList.firstOrNull { it.voltage != 0 } ?: dataList[0]
        for (voltage in dataList) {
            if (voltage.voltage == 0) {
                continue
            }
            if (isBig) {
                if (voltage.voltage > most.voltage) {
                    most = voltage
                }
            } else {
                if (voltage.voltage < most.voltage) {
                    most = voltage
                }
            }
        }
        return most.position
    }
}

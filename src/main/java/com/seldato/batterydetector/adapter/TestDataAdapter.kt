/*
 * Renders each TestDataBean as one text line in a test_item row. The line holds a millisecond
 * timestamp, a sent-or-received marker chosen by isSend, and the payload bytes as hex, with no
 * function code.
 */
package com.seldato.batterydetector.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.ByteUtils
import com.evnovio.kutil.widget.SimpleAdapter2
import com.seldato.batterydetector.R
import com.seldato.batterydetector.ble.event.TestDataBean

import java.text.SimpleDateFormat

class TestDataAdapter : SimpleAdapter2<TestDataBean>(R.layout.test_item) {
    @SuppressLint("SimpleDateFormat")
    val dfs = SimpleDateFormat("HH:mm:ss.SSS")

    @SuppressLint("SetTextI18n")
    override fun bindData2(holder: RecyclerView.ViewHolder, context: Context, itemView: View, position: Int, data: TestDataBean) {
        if (data.isSend) {
            // The !! makes a null result from formatHexString throw here instead of printing
            // "null" in the row.
            itemView.findViewById<TextView>(R.id.tvText).text = "${dfs.format(data.time)}:发${ByteUtils.formatHexString(data.data, true)!!}"
        } else {
            itemView.findViewById<TextView>(R.id.tvText).text = "${dfs.format(data.time)}:收${ByteUtils.formatHexString(data.data, true)!!}"
        }
    }
}

/*
 * Renders each TestAgreementDataBean as one text line in a test_item row. The line holds a
 * millisecond timestamp, a sent-or-received marker chosen by isSend, the function code from type,
 * and the payload bytes in hex from ByteUtils.formatHexString.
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
import com.seldato.batterydetector.ble.event.TestAgreementDataBean

import java.text.SimpleDateFormat

class TestAgreementDataAdapter : SimpleAdapter2<TestAgreementDataBean>(R.layout.test_item) {
    /**
     * One formatter is reused for every bound row, and the pattern gives hour to millisecond, e.g.
     * 14:03:07.042; SimpleDateFormat keeps internal state, so it is not shared across threads.
     */
    @SuppressLint("SimpleDateFormat")
    val dfs = SimpleDateFormat("HH:mm:ss.SSS")

    @SuppressLint("SetTextI18n")
    override fun bindData2(holder: RecyclerView.ViewHolder, context: Context, itemView: View, position: Int, data: TestAgreementDataBean) {
        // The two branches differ only in the marker after the timestamp.
        if (data.isSend) {
            itemView.findViewById<TextView>(R.id.tvText).text = "${dfs.format(data.time)}:发：" +
                    "功能码：${data.type}" +
                    "正文：${ByteUtils.formatHexString(data.data, true)}"
        } else {
            itemView.findViewById<TextView>(R.id.tvText).text = "${dfs.format(data.time)}:收：" +
                    "功能码：${data.type}" +
                    "正文：${ByteUtils.formatHexString(data.data, true)}"
        }
    }
}

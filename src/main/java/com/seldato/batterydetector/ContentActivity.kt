/*
 * Hosts one of three fragments in a single container and keeps the title bar in step with it.
 * onCreate shows the content fragment, and other screens switch by calling changeFragment with a
 * companion ID. Each switch first tells the device to leave diagnosis mode if the shared
 * BluetoothService reports it active. Destroying the activity closes that service.
 */
package com.seldato.batterydetector

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.fragment.ContentFragment
import com.seldato.batterydetector.fragment.HistroyFaultFragment
import com.seldato.batterydetector.fragment.IntelligentDiagnosisFragment
import com.seldato.batterydetector.tool.NotifyDataAgreementTool

class ContentActivity : AppCompatActivity() {
    companion object {
        /**
         * IDs passed to changeFragment; any other value falls through to the content fragment.
         */
        const val HistroyFault_ID = 11
        const val IntelligentDFragment_ID = 12
        const val CONTENT_ID = 10
    }

    /**
     * Created on first use and then reused, so each screen keeps the same fragment instance across
     * switches.
     */
    private val contentFragment by lazy { ContentFragment() }
    private val histroyFaultFragment by lazy { HistroyFaultFragment() }
    private val intelligentDFragment by lazy { IntelligentDiagnosisFragment() }

    /**
     * 初始化fragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        changeFragment(CONTENT_ID)



    }

    /**
     * 切换fragment
     */
    @SuppressLint("SetTextI18n")
    fun changeFragment(fragmentID: Int) {
        //退出诊断功能
        if (BluetoothService.instance?.deviceDataInfoBean?.equipment_state == true) {
            // Checked on every switch, including the first one from onCreate.
            BleTool.writeData(byteArrayOf(0,0,0), 30)
        }

        val fragment: Fragment = when (fragmentID) {
            CONTENT_ID -> {
                NotifyDataAgreementTool.diagnosisSwitch = false
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.obd)
                contentFragment
            }
            HistroyFault_ID -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.history)
                histroyFaultFragment
            }
            IntelligentDFragment_ID -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.diagnosis)
                intelligentDFragment
            }
            else -> {
                // Unknown IDs show the content fragment but leave the title and diagnosisSwitch as
                // they were.
                contentFragment
            }
        }
        // replace is called without addToBackStack, so Back leaves the activity rather than
        // returning to the previous fragment.
        supportFragmentManager.beginTransaction().replace(R.id.flFragment, fragment).commit()
    }



    //在关闭Activity后关闭蓝牙服务
    override fun onDestroy() {
        super.onDestroy()
        BluetoothService.instance?.closeServiceSelf()

    }
}

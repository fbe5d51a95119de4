/*
 * Entry screen that checks for an app update and starts the Bluetooth connection. onCreate
 * registers for EventBus events and queries the update server on a background thread, showing an
 * update dialog when a download URL comes back. Tapping the connect button checks location
 * permissions, shows the progress dialog and starts BluetoothService. ScanEvents then update the
 * dialog text until NOTIFY_SUCCESS dismisses it and opens ContentActivity. A permission result
 * re-enters the same check, and onDestroy closes the service and unregisters from EventBus.
 */
package com.seldato.batterydetector

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import com.evnovio.kutil.NetTools
import com.evnovio.kutil.PermissionTool
import com.evnovio.kutil.log
import com.evnovio.kutil.view.LProgressDialog
import com.seldato.batterydetector.ble.callback.MyBleConnectCallbackImpl
import com.seldato.batterydetector.ble.event.ScanEvent
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.tool.VersionTool

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

import update.UpdateAppUtils

class MainActivity : AppCompatActivity() {
    /**
     * lazy 只有在使用时才初始化
     */
    val progressDialog: LProgressDialog by lazy {
        LProgressDialog(this) {
        }
    }

    /**
     * Location permissions, which Android requires for Bluetooth LE scanning.
     */
    private val permissionArray = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    /**
     * Latest scan message shown in the progress dialog; starts empty.
     */
    var connectState = ""

    /**
     * 初始化EventBus 用于多线程通信
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must be registered before scan events arrive; paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
        progressDialog.setMessage(connectState)
        //按本地版本号查询服务器, 返回"1"以外的内容即为新版本的下载地址
        val net = NetTools()
        doAsync {
            val server = PreferenceManager.getDefaultSharedPreferences(this@MainActivity).getString("update_server", "http://203.0.113.10")
            // Example: version code 7 requests server + "/app/get_updata.php?v=7"; a missing body
            // yields null.
            val datas= net.getRun(server+"/app/get_updata.php?v="+VersionTool.getAppVersionCode(this@MainActivity)).body()?.string()
            // Null and "1" are ignored; any other reply is passed on as the APK URL, on the UI
            // thread since it shows a dialog.
            if(!"1".equals(datas)&&datas!=null) {
                runOnUiThread {
                    log(datas)
                    askUpdateToApp(datas)
                }
            }
        }


        findViewById<Button>(R.id.btConnect).setOnClickListener {
            getPerMissionAndNext()
        }
    }

    /**
     * 接收消息
     */
   @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(scanEvent: ScanEvent) {
        when (scanEvent.type) {
            // Both scan phases only refresh the dialog text; other event types are ignored.
            MyBleConnectCallbackImpl.START_SCAN, MyBleConnectCallbackImpl.SCANNING -> {
                connectState = scanEvent.msg
               progressDialog.setMessage(connectState)
           }
           MyBleConnectCallbackImpl.NOTIFY_SUCCESS -> {
               progressDialog.dismiss()
               startActivity<ContentActivity>()
           }

            else -> {
            }
        }
    }

    /**
     * 动态获取权限
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Granted or not, the flow re-enters getPerMissionAndNext, which repeats the
            // permission check.
            PermissionTool.REQUEST_CODE ->
                // If request is cancelled, the result arrays are empty.
                    if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PermissionTool.setNotPermission(0)
                        getPerMissionAndNext()
                    } else {
                        getPerMissionAndNext()
                    }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BluetoothService.instance?.closeServiceSelf()
        EventBus.getDefault().unregister(this)
    }

    private fun getPerMissionAndNext() {
        // When permissionBLE returns false nothing is shown here; the next attempt comes from the
        // button or onRequestPermissionsResult.
        if (PermissionTool.permissionBLE(this, permissionArray)) {//获取定位权限
            progressDialog.show()
            BluetoothService.start(this) {
            }
        }

    }

    //update升级APP
    fun askUpdateToApp(url: String) {
        // Builds the update dialog from the URL with the check_updata title and empty content.
        UpdateAppUtils
            .getInstance()
            .apkUrl(url)
            .updateTitle(getString(R.string.check_updata))
            .updateContent("")
            .update()
    }
}

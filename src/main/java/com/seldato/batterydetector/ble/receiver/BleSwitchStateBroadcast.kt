/*
 * Listens for the Bluetooth adapter's on/off state broadcasts and forwards each new state code to
 * a listener. The companion registers a new receiver for ACTION_STATE_CHANGED and returns it, so
 * the caller holds the instance it must later unregister.
 */
package com.seldato.batterydetector.ble.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BleSwitchStateBroadcast(internal var onBleSwitchChangeListener: OnBleSwitchChangeListener) : BroadcastReceiver() {

    companion object {

        fun registerReceiver(context: Context, onBleSwitchChangeListener: OnBleSwitchChangeListener):
                BleSwitchStateBroadcast {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            val broadcast = BleSwitchStateBroadcast(onBleSwitchChangeListener)
            context.registerReceiver(broadcast, intentFilter)
            return broadcast
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        assert(intent.action != null)
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // EXTRA_STATE carries values such as BluetoothAdapter.STATE_ON or STATE_OFF; 0 is
                // passed on if the extra is absent.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                onBleSwitchChangeListener.onBleSwitchChange(state)
            }
        }
    }

    interface OnBleSwitchChangeListener {

        fun onBleSwitchChange(changeCode: Int)
    }
}

/*
 * Carries a BLE device together with its DeviceDataInfoBean as one event.
 */
package com.seldato.batterydetector.event

import com.clj.fastble.data.BleDevice

data class NotifiDataOnViewEvent (var bleDevice: BleDevice, var deviceDataInfoBean: DeviceDataInfoBean)

/*
 * Defines the callback contract for the scan, connect and notify stages. MyBleConnectCallbackImpl
 * implements it, turning each stage into ScanEvents and reconnect or rescan steps.
 */
package com.seldato.batterydetector.ble.callback

import com.clj.fastble.data.BleDevice

interface MyBleScanCallback {
    fun onStartScan()
    fun onScanning(scanResult: BleDevice)
    fun onScanComplete(scanResultList: List<BleDevice>)
    fun onConnectFail(scanResult: BleDevice)
    fun onDisConnected(scanResult: BleDevice)
    fun onServicesDiscovered(scanResult: BleDevice)
    fun onGetNotifySuccess(scanResult: BleDevice)
    fun onGetNotifyDataChanged(bleDevice:BleDevice, data: ByteArray)
}

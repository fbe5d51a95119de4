package com.seldato.batterydetector

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import com.clj.fastble.BleManager
import com.evnovio.kutil.PermissionTool
import com.seldato.batterydetector.ble.BleTool
import com.seldato.batterydetector.ble.service.BluetoothService
import com.seldato.batterydetector.tool.NotifyDataAgreementTool
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

/**
 * The battery board, played through Robolectric's Bluetooth shadows: it advertises, accepts or
 * refuses the GATT connection, records every frame written to ffe9 and notifies on ffe4.
 */
class Board(val mac: String = "00:11:22:33:44:55", name: String = "NOB_NEGT_OBD") {
    val written = ArrayList<ByteArray>()
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).also { shadowOf(it).setName(name) }
    private val notifyCharacteristic = BluetoothGattCharacteristic(uuid("ffe4"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val writeCharacteristic = object : BluetoothGattCharacteristic(uuid("ffe9"),
        PROPERTY_WRITE, PERMISSION_WRITE) {
        override fun setValue(value: ByteArray?): Boolean {
            written.add(value!!.clone())
            return super.setValue(value)
        }
    }
    val gatt get() = shadowOf(device).bluetoothGatts.last()

    /** Robolectric hands a scan the results advertised before it started. */
    fun advertise() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        .addScanResult(ScanResult(device, null, -60, 0))

    fun accept() {
        val service = BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notifyCharacteristic)
        service.addCharacteristic(writeCharacteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic)
        shadowOf(gatt).notifyConnection(mac)
    }

    fun refuse() = shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)

    fun notify(bytes: ByteArray) {
        notifyCharacteristic.value = bytes
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic)
    }

    /** Sends a reply frame in 20-byte notifications, as the board's radio does. */
    fun reply(type: Int, payload: ByteArray) = frame(type, payload).toList().chunked(20).forEach { notify(it.toByteArray()) }

    /** The frames written with this type, head, type, length, payload, foot and checksum as sent. */
    fun writes(type: Int) = written.filter { it[2] == type.toByte() }
}

/** A frame as the board sends it: 0x10 bytes after the head are doubled, the checksum is XOR of length and payload. */
fun frame(type: Int, payload: ByteArray): ByteArray {
    val body = byteArrayOf(payload.size.toByte()) + payload
    val stuffed = body.flatMap { if (it == 0x10.toByte()) listOf(it, it) else listOf(it) }
    val checksum = body.fold(0) { sum, b -> sum xor b.toInt() }.toByte()
    return byteArrayOf(0x10, 0x02, type.toByte()) + stuffed + byteArrayOf(0x10, 0x03, checksum)
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** Runs the main looper, its clock about as fast as the wall's, until the condition holds. */
fun waitFor(what: String, millis: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** The threads running a service's heartbeat loop. */
fun heartbeatThreads() = Thread.getAllStackTraces()
    .filterValues { stack -> stack.any { "startHeartbeatThread" in it.methodName } }.keys

/** Waits for the closed service's heartbeat threads to see it gone, so that none writes into the next test. */
fun awaitHeartbeatsEnded() = heartbeatThreads().forEach { it.join(3000) }

/** Clears what the app keeps in statics between tests. */
fun resetApp() {
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    BleManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    @Suppress("UNCHECKED_CAST")
    (NotifyDataAgreementTool::class.java.getDeclaredField("allowDiagnosisMap").apply { isAccessible = true }
        .get(null) as HashMap<Byte, Boolean>).replaceAll { _, _ -> false }
    BluetoothService.instance = null
    PermissionTool.setNotPermission(0)
    BleTool.bleWriteCallBackImpl.apply {
        sendMsgQueue.clear()
        sendInfoHash.clear()
        againTime = 0
        againSendDelayMillis = 2500
        pollSendDelayMillis = 500
    }
}

/**
 * A fresh app with Bluetooth LE present and on, its update check pointed at a stand-in server on
 * this machine whose latest version code is latestVersion.
 */
fun freshApp(latestVersion: Int = 1): HttpServer {
    resetApp()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val apk = Files.createTempFile("battery", ".apk")
    val server = UpdateServer.start(0, latestVersion, apk)
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("update_server", "http://127.0.0.1:${server.address.port}").commit()
    return server
}

/** Lets the board accept the connect attempt that the action causes: done when the service heard 886. */
fun acceptNextConnect(board: Board, action: () -> Unit) {
    val attempts = shadowOf(board.device).bluetoothGatts.size
    action()
    waitFor("connect attempt") { shadowOf(board.device).bluetoothGatts.size == attempts + 1 }
    board.accept()
    waitFor("notify enabled") { BluetoothService.instance!!.bleUtils.allConnectedDevice!!.isNotEmpty() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** Starts BluetoothService as Android does and lets the board connect: done when the service heard 886. */
fun connect(board: Board): ServiceController<BluetoothService> {
    board.advertise()
    lateinit var service: ServiceController<BluetoothService>
    acceptNextConnect(board) { service = Robolectric.buildService(BluetoothService::class.java).create() }
    return service
}

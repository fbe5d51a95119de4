/*
 * Maps the FastBle calls the app makes onto Android's BluetoothLeScanner and BluetoothGatt. A
 * write sends the data whole as one characteristic value and reports onWriteSuccess(1, 1, data)
 * once. FastBle, by default, cuts data longer than 20 bytes into 20-byte packets written in turn,
 * and reports each packet with its index and the total.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the FastBle library's BleManager, which no reachable registry serves (the FastBle
 * replacement under stubs/): the members this app calls, done on Android's own BLE API
 * (BluetoothLeScanner, BluetoothGatt). Every callback runs on the main thread.
 */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private Runnable finishScan;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isSupportBle() {
        return context != null && adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter() != null && adapter().isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    /** Reports each device that passes the scan rule once, until the rule's time-out or cancelScan. */
    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback platformCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                handler.post(() -> {
                    for (BleDevice known : found) {
                        if (known.getMac().equals(device.getAddress())) {
                            return;
                        }
                    }
                    if (scanState == BleScanState.STATE_SCANNING && scanRule.acceptsName(device.getName())) {
                        BleDevice bleDevice = new BleDevice(device, result.getRssi());
                        found.add(bleDevice);
                        callback.onScanning(bleDevice);
                    }
                });
            }
        };
        finishScan = () -> {
            finishScan = null;
            handler.removeCallbacksAndMessages(callback);
            scanState = BleScanState.STATE_IDLE;
            scanner.stopScan(platformCallback);
            callback.onScanFinished(found);
        };
        scanState = BleScanState.STATE_SCANNING;
        handler.post(() -> callback.onScanStarted(true));
        List<ScanFilter> filters = scanRule.scanFilters();
        scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), platformCallback);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postAtTime(this::cancelScan, callback, SystemClock.uptimeMillis() + scanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        if (finishScan != null) {
            finishScan.run();
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        Connection connection = new Connection(new BleDevice(device, 0), callback);
        connections.put(mac, connection);
        callback.onStartConnect();
        connection.gatt = device.connectGatt(context, scanRule.isAutoConnect(), connection);
        return connection.gatt;
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null || !connection.connected) {
            handler.post(() -> callback.onRssiFailure(new BleException("device not connected")));
            return;
        }
        connection.rssiCallback = callback;
        if (!connection.gatt.readRemoteRssi()) {
            handler.post(() -> callback.onRssiFailure(new BleException("rssi read refused")));
        }
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidWrite);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException("characteristic " + uuidWrite + " not found")));
            return;
        }
        connection.writeCallbacks.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallbacks.remove(characteristic.getUuid());
            handler.post(() -> callback.onWriteFailure(new BleException("write refused")));
        }
    }

    /** Enables notifications on the characteristic through its client configuration descriptor. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidNotify);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException("notify on " + uuidNotify + " refused")));
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            handler.post(() -> callback.onNotifyFailure(new BleException("notify descriptor write refused")));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.device);
        }
    }

    /** Cancels the scan and closes every connection. */
    public void destroy() {
        cancelScan();
        for (Connection connection : connections.values()) {
            connection.gatt.close();
        }
        connections.clear();
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.connected) {
                list.add(connection.device);
            }
        }
        return list;
    }

    /** One device's link: the platform calls it on its own thread, and it passes each event to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback gattCallback;
        final Map<UUID, BleWriteCallback> writeCallbacks = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();
        volatile BleRssiCallback rssiCallback;
        volatile BluetoothGatt gatt;
        volatile boolean connected;
        volatile boolean activeDisconnect;

        Connection(BleDevice device, BleGattCallback gattCallback) {
            this.device = device;
            this.gattCallback = gattCallback;
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    fail(gatt, "service discovery refused");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    connections.remove(device.getMac(), this);
                    gatt.close();
                    handler.post(() -> gattCallback.onDisConnected(activeDisconnect, device, gatt, status));
                } else {
                    fail(gatt, "connection failed, status " + status);
                }
            }
        }

        private void fail(BluetoothGatt gatt, String message) {
            connections.remove(device.getMac(), this);
            gatt.close();
            handler.post(() -> gattCallback.onConnectFail(device, new BleException(message)));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                handler.post(() -> gattCallback.onConnectSuccess(device, gatt, status));
            } else {
                gatt.disconnect();
                fail(gatt, "service discovery failed, status " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleWriteCallback callback = writeCallbacks.remove(characteristic.getUuid());
            byte[] written = characteristic.getValue();
            if (callback != null) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onWriteSuccess(1, 1, written);
                    } else {
                        callback.onWriteFailure(new BleException("write failed, status " + status));
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback callback = notifyCallbacks.get(uuid);
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.post(callback::onNotifySuccess);
            } else {
                notifyCallbacks.remove(uuid);
                handler.post(() -> callback.onNotifyFailure(new BleException("notify failed, status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
            byte[] value = characteristic.getValue();
            if (callback != null && value != null) {
                handler.post(() -> callback.onCharacteristicChanged(value.clone()));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BleRssiCallback callback = rssiCallback;
            if (callback != null) {
                handler.post(() -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onRssiSuccess(rssi);
                    } else {
                        callback.onRssiFailure(new BleException("rssi read failed, status " + status));
                    }
                });
            }
        }
    }
}

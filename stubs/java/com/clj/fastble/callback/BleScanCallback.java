package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;
import java.util.List;

/** Stand-in for FastBle's scan callback (the FastBle replacement under stubs/). */
public abstract class BleScanCallback extends BleBaseCallback {
    public abstract void onScanStarted(boolean success);

    /** Once for each device that passes the scan rule. */
    public abstract void onScanning(BleDevice bleDevice);

    /** When the scan times out or is cancelled, with every device it found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}

package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's signal strength callback (the FastBle replacement under stubs/). */
public abstract class BleRssiCallback extends BleBaseCallback {
    public abstract void onRssiSuccess(int rssi);

    public abstract void onRssiFailure(BleException exception);
}

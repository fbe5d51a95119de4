package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle's write callback (the FastBle replacement under stubs/). */
public abstract class BleWriteCallback extends BleBaseCallback {
    /** A write goes out whole, so current and total are both 1; justWrite holds the bytes written. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

package com.clj.fastble.callback;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in base of FastBle's callbacks (the FastBle replacement under stubs/): every callback is
 * delivered on the main thread through this handler, which subclasses may post to as well.
 */
public abstract class BleBaseCallback {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }
}

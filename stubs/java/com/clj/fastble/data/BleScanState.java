package com.clj.fastble.data;

/** Stand-in for FastBle's scan state (the FastBle replacement under stubs/). */
public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}

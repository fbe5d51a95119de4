package com.clj.fastble.exception;

/** Stand-in for FastBle's BleException (the FastBle replacement under stubs/): why a BLE call failed. */
public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}

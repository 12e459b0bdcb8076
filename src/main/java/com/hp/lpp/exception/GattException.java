package com.hp.lpp.exception;

import java.io.IOException;

/**
 * The Bluetooth GATT stack failed, for example while closing a connection.
 */
public class GattException extends IOException {
    public GattException() {
        super("Bluetooth GATT error");
    }
}

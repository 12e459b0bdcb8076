package com.hp.lpp.transport;

/**
 * The data layer under a transport: writes raw bytes to the device.
 */
public abstract class BluetoothCommClient {
    public abstract void write(byte[] bytes);

    public abstract void write(byte[] bytes, int start, int length);
}

package com.hp.lpp.transport;

import java.io.IOException;

/**
 * Hears a BLE comm client's connection, data and write completions.
 */
public interface BluetoothCommListener {
    void onConnect();

    void onDisconnect();

    void onData(byte[] data);

    void onError(IOException e);

    void onCharacteristicWrite();

    void sendAnalyticsEvent(String category, String action, String label);
}

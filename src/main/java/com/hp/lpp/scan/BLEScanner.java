/*
 * Scans for Bluetooth LE devices and hands each advertisement to the caller's BLEScanCallback as a
 * BLEScannerResult. The constructor takes the default adapter and creates one ScanCallback.
 * scanBLEDevice starts or stops the platform scan with that callback. Each result is wrapped with
 * its device, raw scan record and RSSI, then forwarded.
 */
package com.hp.lpp.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

public class BLEScanner {
    private static String LOG_TAG = "BLEScanner";

    private BluetoothAdapter mBluetoothAdapter = null;
    private final BLEScanCallback mBLEScanCallback;

    private ScanCallback scanCallback = null;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    public interface BLEScanCallback {
        void onBLEDevice(BLEScannerResult scannedDevice);
    }

    /**
     * Constructs a LEScanner with the given Scan Callback.
     * @param bleScanCallback Callback when scanning a BLE device, cannot be null.
     */
    public BLEScanner(final BLEScanCallback bleScanCallback) {
        // The default adapter is null on hardware without Bluetooth, and scanBLEDevice then
        // returns without doing anything.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mBLEScanCallback = bleScanCallback;

        // Created once and kept in a field so that stopScan receives the same callback instance
        // that startScan registered, which is how the platform identifies the scan to stop.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                gotDevice(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi(), mBLEScanCallback);
            }
        };
    }

    /**
     * Attempt to start/stop scanning for BLE devices.
     *
     * @param enable If true starts scanning, false stops scanning.
     */
    public void scanBLEDevice(final boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }

        if (enable) {
            Log.d(LOG_TAG, "start ble scan");
            // getBluetoothLeScanner returns null while Bluetooth is turned off, in which case the
            // start request is dropped without any error.
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(scanCallback);
            }
        } else {
            Log.d(LOG_TAG, "stop ble scan");
            // Same null guard as for starting, so stopping while Bluetooth is off is a no-op.
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Runs on the scan callback's thread and calls the consumer directly, with a new result object
     * for every advertisement.
     */
    private void gotDevice(final BluetoothDevice dev, final byte[] scanRecord,
                           final int rssi, final BLEScanCallback bleScanCallback) {
        BLEScannerResult scannedDevice = new BLEScannerResult.Builder()
            .setDevice(dev)
            .setAdvData(scanRecord)
            .setRssi(rssi)
            .build();

        bleScanCallback.onBLEDevice(scannedDevice);
    }
}

/*
 * Holds one BLE scan hit (device, raw advertisement bytes, RSSI) and extracts fields from the
 * advertisement on demand. parseAdRecord walks the advertisement's length-type-data structures and
 * returns the data of the first one with a requested type. The name, service-data and 128-bit
 * service-UUID accessors are all built on it. Instances are filled through the Builder.
 */
package com.hp.lpp.scan;

import android.bluetooth.BluetoothDevice;

import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

public class BLEScannerResult {
    private BluetoothDevice mDevice;

    private byte[] mScanRecord;
    private int mRssi;
    private static final int GAP_COMPLETE_LOCAL_NAME = 0x09;
    private static final int GAP_SHORTENED_LOCAL_NAME = 0x08;
    private static final int GAP_SERVICE_DATA_FIELD = 0x21;
    private static final int GAP_SERVICE_UUID_IMCOMPLETE_128_FIELD = 0x07;
    private static final int UUID_LENGTH = 16;

    private BLEScannerResult() {
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public byte[] getAdvData() {
        return mScanRecord;
    }

    public int getRSSI() {
        return mRssi;
    }

    /**
     * The complete local name wins over the shortened one. A present but empty complete-name
     * record yields an empty string, not null, so the shortened name is then not tried.
     */
    public String getAdvName() {
        String name = null;
        byte[] nameRecord = parseAdRecord(mScanRecord, GAP_COMPLETE_LOCAL_NAME);
        if (nameRecord != null) {
            try {
                name = new String(nameRecord, "UTF-8");
            } catch (UnsupportedEncodingException e) { /* Do Nothing */}
        }

        if (name == null) {
            nameRecord = parseAdRecord(mScanRecord, GAP_SHORTENED_LOCAL_NAME);
            if (nameRecord != null) {
                try {
                    name = new String(nameRecord, "UTF-8");
                } catch (UnsupportedEncodingException e) { /* Do Nothing */ }
            }
        }

        return name;
    }

    /**
     * Each structure is one length byte counting the type byte plus the data, then the type, then
     * length-1 data bytes. For example, 05 09 61 62 63 64 gives length 5, type 0x09 and data
     * "abcd", and the next length is read at index 6. The walk stops at a zero length, a zero type
     * or a structure running past the end.
     */
    private byte[] parseAdRecord(byte[] scanRecord, int adType) {
        int index = 0;

        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;

            //Done once we run out of records
            if (length == 0) {
                break;
            }

            //Done if the record runs past the end of the data
            if (index + length > scanRecord.length) {
                break;
            }

            int type = scanRecord[index];

            //Done if our record isn't a valid type
            if (type == 0) {
                break;
            }

            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            if (type == adType) {
                return data;
            }

            //Advance
            index += length;
        }

        //Didn't find the type we were looking for.
        return null;
    }

    /**
     * Service data for a 128-bit UUID starts with the 16-byte UUID, and the bytes after it are
     * returned. Only the first 0x21 structure is examined, so data for another service placed
     * first yields null.
     */
    public byte[] getGAPServiceData(UUID serviceUUID) {
        byte[] data = parseAdRecord(mScanRecord, GAP_SERVICE_DATA_FIELD);
        if (data != null) {
            HPLPPByteBuffer buffer = new HPLPPByteBuffer(data);
            if (buffer.remaining() >= UUID_LENGTH) {
                UUID dataServiceUUID = buffer.readUUID();
                if (dataServiceUUID.equals(serviceUUID)) {
                    // remaining data is our sub-record.
                    return buffer.copyRemainingData();
                }
            }
        }
        return null;
    }

    public boolean hasServiceUUI128Entry(UUID serviceUUID) {
        byte[] data = parseAdRecord(mScanRecord, GAP_SERVICE_UUID_IMCOMPLETE_128_FIELD);
        if (data != null) {
            HPLPPByteBuffer buffer = new HPLPPByteBuffer(data);
            // The record is a packed list of 16-byte UUIDs, so 34 bytes check two UUIDs and ignore
            // the 2 leftover bytes.
            while (buffer.remaining() >= UUID_LENGTH) {
                UUID dataServiceUUID = buffer.readUUID();
                if (dataServiceUUID.equals(serviceUUID)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static class Builder {
        private BLEScannerResult mPrototype;

        public Builder() {
            mPrototype = new BLEScannerResult();
        }

        public Builder setDevice(BluetoothDevice device) {
            mPrototype.mDevice = device;
            return this;
        }

        public Builder setAdvData(byte[] advData) {
            mPrototype.mScanRecord = advData;
            return this;
        }

        public Builder setRssi(int rssi) {
            mPrototype.mRssi = rssi;
            return this;
        }

        /**
         * Returns the prototype itself rather than a copy, so setter calls made on this builder
         * after build change the result already handed out.
         */
        public BLEScannerResult build() {
            return mPrototype;
        }
    }
}

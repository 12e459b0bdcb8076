package com.hp.lpp.scan;

import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.UUID;

/**
 * The printer record in a BLE advertisement.
 * Layout: service data record (AD type 0x21) = [service UUID 6822d239-7b61-4718-bdc1-189221946209:16, big-endian][superModel:2, big-endian]; later bytes are ignored.
 */
public class HPLPPAdRecord {
    /**
     * The printer's GATT service, which also keys its service data.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    private static final int SUPER_MODEL_SIZE = 2;

    private final short superModel;

    private HPLPPAdRecord(short superModel) {
        this.superModel = superModel;
    }

    /**
     * @return the record, or null if the advertisement carries none or too short a one
     */
    public static HPLPPAdRecord parseAdvertisementData(BLEScannerResult result) {
        if (result == null || result.getAdvData() == null) {
            return null;
        }
        byte[] data = result.getGAPServiceData(SERVICE_UUID);
        if (data == null || data.length < SUPER_MODEL_SIZE) {
            return null;
        }
        return new HPLPPAdRecord(new HPLPPByteBuffer(data).readShort());
    }

    /**
     * The model family of the printer.
     */
    public Short getSuperModel() {
        return superModel;
    }
}

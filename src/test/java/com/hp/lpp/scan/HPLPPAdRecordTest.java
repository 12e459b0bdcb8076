/*
 * Builds raw BLE advertisement bytes by hand and checks that HPLPPAdRecord reads the super model
 * from the record carrying SERVICE_UUID, or gives null.
 */
package com.hp.lpp.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HPLPPAdRecordTest {
    private static final int[] SERVICE_UUID = {
            0x68, 0x22, 0xd2, 0x39, 0x7b, 0x61, 0x47, 0x18, 0xbd, 0xc1, 0x18, 0x92, 0x21, 0x94, 0x62, 0x09};

    private static HPLPPAdRecord parse(int... adv) {
        byte[] data = new byte[adv.length];
        for (int i = 0; i < adv.length; i++) {
            data[i] = (byte) adv[i];
        }
        return HPLPPAdRecord.parseAdvertisementData(new BLEScannerResult.Builder().setAdvData(data).build());
    }

    /**
     * Byte 0 counts the bytes after it, so with three rest bytes it is 1 + 16 + 3 = 20; byte 1 is
     * the type 0x21.
     */
    private static int[] serviceData(int[] uuid, int... rest) {
        int[] record = new int[2 + uuid.length + rest.length];
        record[0] = record.length - 1;
        record[1] = 0x21;
        System.arraycopy(uuid, 0, record, 2, uuid.length);
        System.arraycopy(rest, 0, record, 2 + uuid.length, rest.length);
        return record;
    }

    @Test
    public void superModelIsReadFromTheServiceData() {
        // A leading record of length 2 that the parser has to step over.
        int[] flags = {0x02, 0x01, 0x06};
        int[] record = serviceData(SERVICE_UUID, 0x4D, 0xE8, 0x01);
        int[] adv = new int[flags.length + record.length];
        System.arraycopy(flags, 0, adv, 0, flags.length);
        System.arraycopy(record, 0, adv, flags.length, record.length);
        // The two bytes after the UUID, big-endian: 0x4D * 256 + 0xE8 = 19712 + 232 = 19944; the
        // trailing 0x01 plays no part.
        assertEquals(19944, parse(adv).getSuperModel().intValue());
    }

    @Test
    public void advertisementWithoutTheRecordGivesNull() {
        // Null for an advertisement without the record, for a UUID that differs in its last byte,
        // and for only one byte after the UUID.
        assertNull(parse(0x05, 0x09, 'p', 'r', 'n', 't'));
        int[] otherService = SERVICE_UUID.clone();
        otherService[15] = 0x0A;
        assertNull(parse(serviceData(otherService, 0x4D, 0xE8)));
        assertNull(parse(serviceData(SERVICE_UUID, 0x4D)));
    }
}

/*
 * Checks that FeatureTable, a record of which job properties, status fields, trigger actions,
 * update types, palette colours and metrics databases are supported, yields the same content from
 * its tagged binary form and from JSON. Both parsing tests feed equivalent data through
 * createFromData and share one set of assertions, which holds the two formats to identical
 * results. An empty table must support nothing, and malformed input in either format must throw
 * HPLPPException.
 */
package com.hp.lpp.message.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lpp.exception.HPLPPException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class FeatureTableTest {

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * Shared by both formats, so a change to one parser that makes it differ from the other fails
     * here.
     */
    private static void assertTable(FeatureTable table) {
        assertEquals(Integer.valueOf(3), table.getVersion());
        assertEquals(Arrays.asList((byte) 1, (byte) 3), table.getJobProperties());
        assertTrue(table.supportsJobProperty(JobPropertyFields.NUM_COPIES));
        assertFalse(table.supportsJobProperty(JobPropertyFields.TIMESTAMP));
        assertTrue(table.supportsStatusField(StatusFields.BATTERY_LEVEL));
        // Trigger actions are queried by raw value, while the other sections take enum constants.
        assertTrue(table.supportsTriggerAction(TriggerActionIdentifier.CANCEL_PRINT.getValue()));
        assertFalse(table.supportsTriggerAction(TriggerActionIdentifier.IDENTIFY.getValue()));
        assertTrue(table.supportsUpdateType(UpdateTypeIdentifier.BACKGROUND));
        assertTrue(table.supportsColorPalette());
        assertEquals(Arrays.asList("#FF0000", "#00FF00"), table.getColorPalette());
        assertEquals(Arrays.asList((byte) 4), table.getMetricsDatabases());
    }

    @Test
    public void emptyTableSupportsNothing() {
        FeatureTable table = new FeatureTable();
        // A table with no data has a null version, supports nothing, and returns an empty list
        // rather than null for job properties.
        assertNull(table.getVersion());
        assertFalse(table.supportsSystemConfig(SystemConfigAttribute.HOSTS_THRESHOLD));
        assertFalse(table.supportsColorPalette());
        assertTrue(table.getJobProperties().isEmpty());
    }

    @Test
    public void parsesBinarySectionsAndSkipsUnknownTags() throws HPLPPException {
        // Each section is a 1-byte tag, a 2-byte big-endian length, then that many bytes. Tag 1
        // holds version 3 as two bytes, and tag 6 holds action codes as 2-byte values (0x0002).
        // Tag 9 holds length-prefixed strings, 2 × (1 + 7) = 16 bytes. Tag 0x7E is skipped without
        // affecting the result.
        byte[] data = bytes(1, 0, 2, 0, 3,
                2, 0, 2, 1, 3,
                3, 0, 1, 2,
                0x7E, 0, 1, 9,
                6, 0, 2, 0, 2,
                7, 0, 1, 2,
                9, 0, 16, 7, '#', 'F', 'F', '0', '0', '0', '0', 7, '#', '0', '0', 'F', 'F', '0', '0',
                11, 0, 1, 4);
        assertTable(FeatureTable.createFromData(data, FeatureTable.Format.BINARY));
    }

    @Test
    public void parsesJson() throws HPLPPException {
        // The JSON keys name the same sections, and trigger action 2 matches the binary 0x0002.
        String json = "{\"version\":3,\"jobProperties\":[1,3],\"statusFields\":[2],\"triggerActions\":[2],"
                + "\"updateTypes\":[2],\"colorPalette\":[\"#FF0000\",\"#00FF00\"],\"metricsDatabases\":[4]}";
        assertTable(FeatureTable.createFromData(json.getBytes(StandardCharsets.UTF_8), FeatureTable.Format.JSON));
    }

    @Test
    public void badDataThrows() {
        // Besides the two binary cases, these must also throw: JSON that is an array rather than
        // an object, a job property given as a string, and empty data with a null format.
        Object[][] cases = {
                {bytes(2, 0, 5, 1), FeatureTable.Format.BINARY},     // section longer than the data
                {bytes(6, 0, 1, 2), FeatureTable.Format.BINARY},     // half an action code
                {"[1,2]".getBytes(StandardCharsets.UTF_8), FeatureTable.Format.JSON},
                {"{\"jobProperties\":[\"x\"]}".getBytes(StandardCharsets.UTF_8), FeatureTable.Format.JSON},
                {bytes(), null}};
        for (Object[] c : cases) {
            try {
                // The casts rely on each row holding a byte array and a format or null.
                FeatureTable.createFromData((byte[]) c[0], (FeatureTable.Format) c[1]);
                fail("parsed " + Arrays.toString((byte[]) c[0]));
            } catch (HPLPPException expected) {
                // each bad table is refused
            }
        }
    }
}

package com.hp.lpp.message.model;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.util.HPLPPByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The features a device reports through feature discovery: the ids of the job properties, status
 * fields, system attributes, system config attributes, trigger actions, update types and timings
 * and metrics databases it takes, and its colour palettes. A new FeatureTable() supports nothing.
 * <p>
 * BINARY data is a run of sections: tag byte, two-byte length, content. Tags: 1 version (two-byte
 * number), 2 job properties, 3 status fields, 4 system attributes, 5 system config, 7 update types,
 * 8 update timings, 11 metrics databases (one byte per id), 6 trigger actions (two bytes per
 * code), 9 colour palette, 10 UX colour palette (length byte + UTF-8 per colour). Unknown tags are
 * skipped. JSON data is an object whose keys, in tag order, are version (a number), then the
 * arrays jobProperties, statusFields, systemAttributes, systemConfig, triggerActions, updateTypes,
 * updateTimings, colorPalette, colorPaletteUX and metricsDatabases; missing keys are empty.
 */
public class FeatureTable {

    /**
     * How the discovery data is encoded; the byte is its wire value.
     */
    public enum Format {
        BINARY((byte) 0x01),
        JSON((byte) 0x02);

        private final byte value;

        Format(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * @return the format, or null for an unknown value
         */
        public static Format fromValue(byte value) {
            for (Format format : values()) {
                if (format.value == value) {
                    return format;
                }
            }
            return null;
        }
    }

    /** JSON keys, indexed by binary tag. */
    private static final String[] JSON_KEYS = {null, "version", "jobProperties", "statusFields",
            "systemAttributes", "systemConfig", "triggerActions", "updateTypes", "updateTimings",
            "colorPalette", "colorPaletteUX", "metricsDatabases"};
    private static final int TAG_VERSION = 1;
    private static final int TAG_TRIGGER_ACTIONS = 6;
    private static final int TAG_COLOR_PALETTE = 9;
    private static final int TAG_COLOR_PALETTE_UX = 10;

    private Integer version;
    private final List<Byte> jobProperties = new ArrayList<>();
    private final List<Byte> statusFields = new ArrayList<>();
    private final List<Byte> systemAttributes = new ArrayList<>();
    private final List<Byte> systemConfig = new ArrayList<>();
    private final List<Short> triggerActions = new ArrayList<>();
    private final List<Byte> updateTypes = new ArrayList<>();
    private final List<Byte> updateTimings = new ArrayList<>();
    private final List<String> colorPalette = new ArrayList<>();
    private final List<String> colorPaletteUX = new ArrayList<>();
    private final List<Byte> metricsDatabases = new ArrayList<>();

    public static FeatureTable createFromData(byte[] data, Format format) throws HPLPPException {
        if (format == null) {
            throw new HPLPPException("Unrecognized feature table format");
        }
        FeatureTable table = new FeatureTable();
        try {
            if (format == Format.BINARY) {
                table.readBinary(new HPLPPByteBuffer(data));
            } else {
                table.readJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
            }
        } catch (BufferUnderflowException | JSONException e) {
            throw new HPLPPException("Failure parsing " + format + " feature table", e);
        }
        return table;
    }

    private void readBinary(HPLPPByteBuffer data) {
        while (data.hasRemaining()) {
            int tag = data.readByteAsInt();
            HPLPPByteBuffer section = new HPLPPByteBuffer(data.readByteArray(data.readShortAsInt()));
            if (tag == TAG_VERSION) {
                version = section.readShortAsInt();
            } else if (tag == TAG_TRIGGER_ACTIONS) {
                while (section.hasRemaining()) {
                    triggerActions.add(section.readShort());
                }
            } else if (tag == TAG_COLOR_PALETTE || tag == TAG_COLOR_PALETTE_UX) {
                while (section.hasRemaining()) {
                    (tag == TAG_COLOR_PALETTE ? colorPalette : colorPaletteUX).add(section.readString());
                }
            } else {
                List<Byte> ids = idList(tag);
                while (ids != null && section.hasRemaining()) {
                    ids.add(section.readByte());
                }
            }
        }
    }

    private void readJson(JSONObject json) throws JSONException {
        if (json.has(JSON_KEYS[TAG_VERSION])) {
            version = json.getInt(JSON_KEYS[TAG_VERSION]);
        }
        for (int tag = TAG_VERSION + 1; tag < JSON_KEYS.length; tag++) {
            JSONArray array = json.optJSONArray(JSON_KEYS[tag]);
            for (int i = 0; array != null && i < array.length(); i++) {
                if (tag == TAG_TRIGGER_ACTIONS) {
                    triggerActions.add((short) array.getInt(i));
                } else if (tag == TAG_COLOR_PALETTE || tag == TAG_COLOR_PALETTE_UX) {
                    (tag == TAG_COLOR_PALETTE ? colorPalette : colorPaletteUX).add(array.getString(i));
                } else {
                    idList(tag).add((byte) array.getInt(i));
                }
            }
        }
    }

    /** The one-byte id list of a tag, or null for a tag that has none. */
    private List<Byte> idList(int tag) {
        switch (tag) {
            case 2:
                return jobProperties;
            case 3:
                return statusFields;
            case 4:
                return systemAttributes;
            case 5:
                return systemConfig;
            case 7:
                return updateTypes;
            case 8:
                return updateTimings;
            case 11:
                return metricsDatabases;
            default:
                return null;
        }
    }

    public boolean supportsJobProperty(JobPropertyFields field) {
        return field != null && jobProperties.contains(field.getValue());
    }

    public boolean supportsStatusField(StatusFields field) {
        return field != null && statusFields.contains(field.getValue());
    }

    public boolean supportsSystemAttribute(SystemAttributeFields attribute) {
        return attribute != null && systemAttributes.contains(attribute.getValue());
    }

    public boolean supportsSystemConfig(SystemConfigAttribute attribute) {
        return attribute != null && systemConfig.contains(attribute.getValue());
    }

    public boolean supportsTriggerAction(short action) {
        return triggerActions.contains(action);
    }

    public boolean supportsUpdateType(UpdateTypeIdentifier type) {
        return type != null && updateTypes.contains(type.getValue());
    }

    public boolean supportsUpdateTiming(UpdateTimingIdentifier timing) {
        return timing != null && updateTimings.contains(timing.getValue());
    }

    /**
     * A device supports a colour palette when it lists at least one colour.
     */
    public boolean supportsColorPalette() {
        return !colorPalette.isEmpty();
    }

    /**
     * @return the feature set version, or null when the table carries none
     */
    public Integer getVersion() {
        return version;
    }

    public List<Byte> getJobProperties() {
        return jobProperties;
    }

    public List<String> getColorPalette() {
        return colorPalette;
    }

    public List<String> getColorPaletteUX() {
        return colorPaletteUX;
    }

    public List<Byte> getMetricsDatabases() {
        return metricsDatabases;
    }
}

package com.hp.lpp.message.model;

import com.hp.lpp.exception.HPLPPException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A structure of the virtual report that a printer might provide.
 *
 * This contains only one type of report; the basic virtual report that is returned in a JSON or TXT format.
 */
public class VirtualReport {
    public final String virtualReport;

    /**
     * Possible formats for this virtual report.
     */
    public enum Format {
        /**
         * These byte values identify the format on the wire. fromValue maps a byte back and
         * returns null for any other value, e.g. 0x00 or 0x03.
         */
        TXT((byte)0x01),
        JSON((byte)0x02);

        private byte mValue;

        Format(byte formatType) {
            mValue = formatType;
        }

        public byte getValue() {
            return mValue;
        }

        /**
         *
         * @param type the Format as a byte value
         * @return Format or null if cannot use the input.
         */
        public static Format fromValue(byte type) {
            for (Format format : Format.values()) {
                if (format.getValue() == type) {
                    return format;
                }
            }
            return null;
        }
    }

    private VirtualReport(String virtualReport) {
        this.virtualReport = virtualReport;
    }

    /**
     * Construct the VirtualReport depending on the Format.
     *
     * @param data the raw bytes of the virtual report
     * @param format the format of the report.
     * @return the parsed VirtualReport
     */
    public static VirtualReport createFromData(byte[] data, Format format) throws HPLPPException {
        switch (format) {
            case TXT:
                return createFromTXT(data);
            case JSON:
                return createFromJSON(data);
            default:
                throw new HPLPPException("Unrecognized virtual report format " + format);
        }
    }

    private static VirtualReport createFromJSON(byte[] data) throws HPLPPException {
        try {
            // The bytes are decoded with the platform default charset.
            String str = new String(data);

            // Validate JSON object or throws exception
            try {
                // Only a JSON object is accepted; a top-level array or plain text throws
                // JSONException. The stored text is the object's own serialization, so its spacing
                // may differ from the received bytes.
                JSONObject jsonObject = new JSONObject(str);
                return new VirtualReport(jsonObject.toString());
            } catch (JSONException e) {
                throw new HPLPPException("Failure parsing JSON virtual report", e);
            }
        } catch (Exception e) {
            throw new HPLPPException("Failure parsing JSON virtual report", e);
        }
    }

    private static VirtualReport createFromTXT(byte[] data) throws HPLPPException {
        try {
            String str = new String(data);
            return new VirtualReport(str);
        } catch (Exception e) {
            throw new HPLPPException("Failure parsing TXT virtual report", e);
        }
    }
}

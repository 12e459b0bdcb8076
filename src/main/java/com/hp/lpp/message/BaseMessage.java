package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * A message's payload starts with its command code byte. Responses follow it with an error code
 * byte, 0 on success; a request's own fields come straight after the code.
 */
public abstract class BaseMessage {

    /**
     * Every code on the wire, in one place. A response code is its request's code with the high
     * bit set.
     */
    public enum CommandCode {
        IF_CONFIG_REQ(0x01),
        IF_CONFIG_RSP(0x81),
        BTC_IF_CONFIG_REQ(0x02),
        BTC_IF_CONFIG_RSP(0x82),
        IF_CTRL_REQ(0x03),
        IF_CTRL_RSP(0x83),
        READ_STATUS_REQ(0x10),
        READ_STATUS_RSP(0x90),
        READ_SYS_ATTR_REQ(0x11),
        READ_SYS_ATTR_RSP(0x91),
        WRITE_SYS_ATTR_REQ(0x12),
        WRITE_SYS_ATTR_RSP(0x92),
        READ_SYS_CONFIG_REQ(0x13),
        READ_SYS_CONFIG_RSP(0x93),
        WRITE_SYS_CONFIG_REQ(0x14),
        WRITE_SYS_CONFIG_RSP(0x94),
        FEATURE_DISCOVERY_REQ(0x15),
        FEATURE_DISCOVERY_RSP(0x95),
        SET_TIME_REQ(0x16),
        SET_TIME_RSP(0x96),
        PRINT_START_REQ(0x20),
        PRINT_START_RSP(0xA0),
        FILE_WRITE_REQ(0x21),
        FILE_WRITE_RSP(0xA1),
        FILE_READ_REQ(0x22),
        FILE_READ_RSP(0xA2),
        WRITE_JOB_PROPERTY_REQ(0x23),
        WRITE_JOB_PROPERTY_RSP(0xA3),
        READ_JOB_PROPERTY_REQ(0x24),
        READ_JOB_PROPERTY_RSP(0xA4),
        LIST_JOBS_REQ(0x25),
        LIST_JOBS_RSP(0xA5),
        DROP_JOB_REQ(0x26),
        DROP_JOB_RSP(0xA6),
        UPDATE_START_REQ(0x30),
        UPDATE_START_RSP(0xB0),
        UPDATE_APPLY_REQ(0x31),
        UPDATE_APPLY_RSP(0xB1),
        TRIGGER_ACTION_REQ(0x40),
        TRIGGER_ACTION_RSP(0xC0),
        ENGINE_MESSAGE_ACTION_REQ(0x41),
        ENGINE_MESSAGE_ACTION_RSP(0xC1),
        VIRTUAL_REPORT_REQ(0x42),
        VIRTUAL_REPORT_RSP(0xC2),
        /** Sent by the target on its own; it answers no request. */
        TARGET_EVENT(0x7F);

        private final byte value;

        CommandCode(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }

        public boolean isResponse() {
            return (value & 0x80) != 0;
        }

        /**
         * The code of the reply to this request.
         */
        public CommandCode getResponseCode() {
            return valueOf((byte) (value | 0x80));
        }

        /**
         * @return the code for the byte, or null if there is none
         */
        public static CommandCode valueOf(byte value) {
            for (CommandCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return null;
        }
    }

    private final CommandCode commandCode;
    private byte errorCode;

    protected BaseMessage(CommandCode commandCode) {
        this.commandCode = commandCode;
    }

    public CommandCode getCommandCode() {
        return commandCode;
    }

    /**
     * The target's error code on a response; 0 means success.
     */
    public byte getErrorCode() {
        return errorCode;
    }

    /**
     * Writes the base fields. Subclasses call this first, then write their own fields.
     */
    public void serializeMessage(HPLPPByteBuffer buffer) {
        buffer.writeByte(commandCode.getValue());
        if (commandCode.isResponse()) {
            buffer.writeByte(errorCode);
        }
    }

    /**
     * Reads the base fields. Subclasses call this first, then read their own fields; a reply that
     * carries an error code has no further fields.
     */
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        byte code = payload.readByte();
        if (code != commandCode.getValue()) {
            throw new DeserializeParseException("Expected " + commandCode + " but got code " + code);
        }
        if (commandCode.isResponse()) {
            errorCode = payload.readByte();
        }
    }
}

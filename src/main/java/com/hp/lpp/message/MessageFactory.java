package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.nio.BufferUnderflowException;

/**
 * Turns a received payload into its message: the first byte, the command code, picks the response
 * or target event class, which then reads the payload from its start.
 */
public final class MessageFactory {

    private MessageFactory() {
    }

    /**
     * @param payload positioned at the payload's first byte and limited to its end
     * @throws DeserializeParseException for an empty or short payload, an unknown code or a code
     *                                   the host never receives
     */
    public static BaseMessage getMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        if (!payload.hasRemaining()) {
            throw new DeserializeParseException("Empty message");
        }
        int start = payload.getPosition();
        byte code = payload.readByte();
        payload.setPos(start);

        BaseMessage message = create(BaseMessage.CommandCode.valueOf(code));
        if (message == null) {
            throw new DeserializeParseException(String.format("Unexpected message code 0x%02X", code & 0xFF));
        }
        try {
            message.deserializeMessage(payload);
        } catch (BufferUnderflowException e) {
            throw new DeserializeParseException(message.getCommandCode() + " is shorter than its fields");
        }
        return message;
    }

    /**
     * A new, empty message for a code the target sends; null for requests and unknown codes.
     */
    private static BaseMessage create(BaseMessage.CommandCode code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case IF_CONFIG_RSP:
                return new BLEIFConfigResponseMessage();
            case BTC_IF_CONFIG_RSP:
                return new BTCIFConfigResponseMessage();
            case IF_CTRL_RSP:
                return new InterfaceControlResponseMessage();
            case READ_STATUS_RSP:
                return new ReadStatusResponseMessage();
            case READ_SYS_ATTR_RSP:
                return new ReadSystemAttributeResponseMessage();
            case WRITE_SYS_ATTR_RSP:
                return new WriteSystemAttributeResponseMessage();
            case READ_SYS_CONFIG_RSP:
                return new ReadSystemConfigResponseMessage();
            case WRITE_SYS_CONFIG_RSP:
                return new WriteSystemConfigurationResponseMessage();
            case FEATURE_DISCOVERY_RSP:
                return new FeatureDiscoveryResponseMessage();
            case SET_TIME_RSP:
                return new SetTimeResponseMessage();
            case PRINT_START_RSP:
                return new PrintStartResponseMessage();
            case FILE_WRITE_RSP:
                return new FileWriteResponseMessage();
            case FILE_READ_RSP:
                return new FileReadResponseMessage();
            case WRITE_JOB_PROPERTY_RSP:
                return new WriteJobPropertyResponseMessage();
            case READ_JOB_PROPERTY_RSP:
                return new ReadJobPropertyResponseMessage();
            case LIST_JOBS_RSP:
                return new ListJobsResponseMessage();
            case DROP_JOB_RSP:
                return new DropJobResponseMessage();
            case UPDATE_START_RSP:
                return new UpdateStartResponseMessage();
            case UPDATE_APPLY_RSP:
                return new UpdateApplyResponseMessage();
            case TRIGGER_ACTION_RSP:
                return new TriggerActionResponseMessage();
            case ENGINE_MESSAGE_ACTION_RSP:
                return new EngineMessageActionResponse();
            case VIRTUAL_REPORT_RSP:
                return new VirtualReportResponseMessage();
            case TARGET_EVENT:
                return new TargetEventMessage();
            default:
                return null;
        }
    }
}

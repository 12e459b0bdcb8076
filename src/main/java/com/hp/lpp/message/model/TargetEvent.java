package com.hp.lpp.message.model;

import com.hp.lpp.message.TargetEventMessage;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * The Target Event. There are a set of predefined event types where a target device notifies about one of these events occurring.
 *
 * There are 2 ways of this being constructed. Using the (package-private) constructor or using factory method fromTargetEventMessage to perform sanity checks on the message content of TargetEventMessage and providing a payload where required.
 * @param <T> The payload type of this target event, determined by identifier.
 */
public abstract class TargetEvent<T> {
    private TargetEventIdentifier identifier;
    private T payload;

    /**
     * Package-private, so only the nested subclasses here, each fixing its own identifier, can
     * construct events. Outside code goes through fromTargetEventMessage.
     */
    TargetEvent(TargetEventIdentifier identifier, T payload) {
        this.identifier = identifier;
        this.payload = payload;
    }

    /**
     * A factory method to create a Target Event from a TargetEventMessage.
     *
     * The logic of determining payload from TargetEventMessage is a bit complicated. This factory method provides a method for performing this translation based on the event type of the passed TargetEventMessage.
     *
     * @param message The TargetEventMessage to translate from.
     * @return the target event of the correct type and with the correct payload, or null if the message is invalid.
     */
    public static TargetEvent fromTargetEventMessage(TargetEventMessage message) {
        // An event code with no matching identifier yields null, and the message is dropped rather
        // than throwing.
        TargetEventIdentifier identifier = TargetEventIdentifier.valueOf(message.getEventCode());
        if (identifier == null) {
            // Invalid event type
            return null;
        }

        // Each group requires event info of an exact size for its payload type, and any mismatch
        // returns null. The identifiers listed here must stay in step with newEventWithPayload,
        // which returns null for any identifier it does not handle.
        switch (identifier) {
            // No payload expected
            case INVALID_TIME:
            case SECURITY_MODE_CHANGED:
            case PRINT_TIMEOUT:
                // These events carry no payload, so any event info at all rejects the message,
                // even an empty array.
                if (message.getEventInfo() == null) {
                    return newEventWithPayload(identifier, null); // Void
                }
                return null;

            // Single byte payload
            case PRINT_STATUS_CHANGED:
            case BATTERY_LEVEL_WARNING:
            case PRINT_PROGRESS_CHANGED:
            case CONNECTION_SLOT_FREE:
            case SUPPLY_LEVEL_WARNING:
                {
                    // Exactly one byte is required. No bytes, or two bytes, give null.
                    Byte payload = getByteEventInfo(message.getEventInfo());
                    if (payload == null) {
                        return null;
                    }

                    return newEventWithPayload(identifier, payload);
                }
            // Short payload
            case JOB_COMPLETE:
            case JOB_COPY_COMPLETE:
            case JOB_ADDED:
                {
                    // Exactly two bytes are required. For example, a 3-byte info is rejected
                    // rather than truncated.
                    Short payload = getShortEventInfo(message.getEventInfo());
                    if (payload == null) {
                        return null;
                    }

                    return newEventWithPayload(identifier, payload);
                }

            // 32 bit int payload
            case ENGINE_MESSAGE:
            case VIRTUAL_REPORT_READY:
                {
                    // Exactly four bytes are required.
                    Integer payload = getIntEventInfo(message.getEventInfo());
                    if (payload == null) {
                        return null;
                    }

                    return newEventWithPayload(identifier, payload);
                }
            default:
                return null;
        }
    }

    /**
     * Each cast must match the payload type chosen for that identifier in fromTargetEventMessage.
     * A Short passed for a Byte event would throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static TargetEvent newEventWithPayload(TargetEventIdentifier identifier, Object payload) {
        switch (identifier) {
            case INVALID_TIME:
                // The payload is always null for the Void events, since Void has no instances.
                return new InvalidTimeTargetEvent((Void) payload);
            case SECURITY_MODE_CHANGED:
                return new SecurityModeChangedTargetEvent((Void) payload);
            case PRINT_TIMEOUT:
                return new PrintTimeoutTargetEvent((Void) payload);
            case PRINT_STATUS_CHANGED:
                return new PrintStatusChangedTargetEvent((Byte) payload);
            case BATTERY_LEVEL_WARNING:
                return new BatteryLevelWarningTargetEvent((Byte) payload);
            case PRINT_PROGRESS_CHANGED:
                return new PrintProgressChangedTargetEvent((Byte) payload);
            case CONNECTION_SLOT_FREE:
                return new ConnectionSlotFreeTargetEvent((Byte) payload);
            case SUPPLY_LEVEL_WARNING:
                return new SupplyLevelWarningTargetEvent((Byte) payload);
            case JOB_COMPLETE:
                return new JobCompleteTargetEvent((Short) payload);
            case JOB_COPY_COMPLETE:
                return new JobCopyCompleteTargetEvent((Short) payload);
            case JOB_ADDED:
                return new JobAddedTargetEvent((Short) payload);
            case ENGINE_MESSAGE:
                return new EngineMessageTargetEvent((Integer) payload);
            case VIRTUAL_REPORT_READY:
                return new VirtualReportReadyTargetEvent((Integer) payload);
            default:
                break;
        }
        return null;
    }

    /**
     * Returns null on null input or on any length other than 1, so callers need a single null
     * check.
     */
    private static Byte getByteEventInfo(byte[] eventInfo) {
        if (eventInfo != null) {
            HPLPPByteBuffer buffer = new HPLPPByteBuffer(eventInfo);
            if (buffer.remaining() == 1) {
                return buffer.readByte();
            }
        }
        return null;
    }

    /**
     * Returns null unless the array is exactly 2 bytes long.
     */
    private static Short getShortEventInfo(byte[] eventInfo) {
        if (eventInfo != null) {
            HPLPPByteBuffer buffer = new HPLPPByteBuffer(eventInfo);
            if (buffer.remaining() == 2) {
                return buffer.readShort();
            }
        }
        return null;
    }

    /**
     * Returns null unless the array is exactly 4 bytes long.
     */
    private static Integer getIntEventInfo(byte[] eventInfo) {
        if (eventInfo != null) {
            HPLPPByteBuffer buffer = new HPLPPByteBuffer(eventInfo);
            if (buffer.remaining() == 4) {
                return buffer.readInt();
            }
        }
        return null;
    }

    // Getters

    public TargetEventIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * This is null for the Void-typed events.
     */
    public T getPayload() {
        return payload;
    }

    // Target Event Types

    public static class InvalidTimeTargetEvent extends TargetEvent<Void> {
        InvalidTimeTargetEvent(Void payload) {
            super(TargetEventIdentifier.INVALID_TIME, payload);
        }
    }

    public static class SecurityModeChangedTargetEvent extends TargetEvent<Void> {
        SecurityModeChangedTargetEvent(Void payload) {
            super(TargetEventIdentifier.SECURITY_MODE_CHANGED, payload);
        }
    }

    public static class PrintTimeoutTargetEvent extends TargetEvent<Void> {
        PrintTimeoutTargetEvent(Void payload) {
            super(TargetEventIdentifier.PRINT_TIMEOUT, payload);
        }
    }

    public static class PrintStatusChangedTargetEvent extends TargetEvent<Byte> {
        PrintStatusChangedTargetEvent(Byte payload) {
            super(TargetEventIdentifier.PRINT_STATUS_CHANGED, payload);
        }
    }

    public static class BatteryLevelWarningTargetEvent extends TargetEvent<Byte> {
        BatteryLevelWarningTargetEvent(Byte payload) {
            super(TargetEventIdentifier.BATTERY_LEVEL_WARNING, payload);
        }
    }

    public static class PrintProgressChangedTargetEvent extends TargetEvent<Byte> {
        PrintProgressChangedTargetEvent(Byte payload) {
            super(TargetEventIdentifier.PRINT_PROGRESS_CHANGED, payload);
        }
    }

    public static class ConnectionSlotFreeTargetEvent extends TargetEvent<Byte> {
        ConnectionSlotFreeTargetEvent(Byte payload) {
            super(TargetEventIdentifier.CONNECTION_SLOT_FREE, payload);
        }
    }

    public static class SupplyLevelWarningTargetEvent extends TargetEvent<Byte> {
        SupplyLevelWarningTargetEvent(Byte payload) {
            super(TargetEventIdentifier.SUPPLY_LEVEL_WARNING, payload);
        }
    }

    public static class JobCompleteTargetEvent extends TargetEvent<Short> {
        JobCompleteTargetEvent(Short payload) {
            super(TargetEventIdentifier.JOB_COMPLETE, payload);
        }
    }

    public static class JobCopyCompleteTargetEvent extends TargetEvent<Short> {
        JobCopyCompleteTargetEvent(Short payload) {
            super(TargetEventIdentifier.JOB_COPY_COMPLETE, payload);
        }
    }

    public static class JobAddedTargetEvent extends TargetEvent<Short> {
        JobAddedTargetEvent(Short payload) {
            super(TargetEventIdentifier.JOB_ADDED, payload);
        }
    }

    /** The Printer has a response for a given engine message. */
    public static class EngineMessageTargetEvent extends TargetEvent<Integer> {
        EngineMessageTargetEvent(Integer payload) {
            super(TargetEventIdentifier.ENGINE_MESSAGE, payload);
        }
    }

    public static class VirtualReportReadyTargetEvent extends TargetEvent<Integer> {
        VirtualReportReadyTargetEvent(Integer payload) {
            super(TargetEventIdentifier.VIRTUAL_REPORT_READY, payload);
        }
    }
}

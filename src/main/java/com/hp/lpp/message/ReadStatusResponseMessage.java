package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x90, error, count, (StatusFields id, length, big-endian number) x count.
public class ReadStatusResponseMessage extends BaseMessage {

    /**
     * The battery's charging state, from the BATTERY_STATUS byte.
     */
    public enum BatteryStatus {
        NOT_CHARGING, CHARGING, CHARGED, FAULT, UNKNOWN;

        static BatteryStatus fromValue(int value) {
            return value >= 0 && value < UNKNOWN.ordinal() ? values()[value] : UNKNOWN;
        }
    }

    private FieldList fields = new FieldList();

    public ReadStatusResponseMessage() {
        super(CommandCode.READ_STATUS_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fields = FieldList.read(payload);
    }

    /**
     * @return the connected hosts, 0 if the field was not returned
     */
    public int getNumberOfHosts() {
        Integer hosts = fields.getInt(StatusFields.NUMBER_OF_HOSTS.getValue());
        return hosts == null ? 0 : hosts;
    }

    /**
     * @return 0 NOT_CHARGING, 1 CHARGING, 2 CHARGED, 3 FAULT, else UNKNOWN; null if not returned
     */
    public BatteryStatus getBatteryStatus() {
        Integer status = fields.getInt(StatusFields.BATTERY_STATUS.getValue());
        return status == null ? null : BatteryStatus.fromValue(status);
    }

    /**
     * @return the battery level in percent; null if not returned
     */
    public Integer getBatteryLevel() {
        return fields.getInt(StatusFields.BATTERY_LEVEL.getValue());
    }
}

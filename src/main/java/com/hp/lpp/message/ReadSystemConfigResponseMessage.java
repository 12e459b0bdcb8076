package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x93, error, count, (SystemConfigAttribute id, length, big-endian number) x count.
public class ReadSystemConfigResponseMessage extends BaseMessage {
    private FieldList fields = new FieldList();

    public ReadSystemConfigResponseMessage() {
        super(CommandCode.READ_SYS_CONFIG_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fields = FieldList.read(payload);
    }

    /*
     * Each getter gives null for an attribute that was not returned.
     */

    public Integer getSleepTimer() {
        return fields.getInt(SystemConfigAttribute.SLEEP_TIMER.getValue());
    }

    public Integer getOffTimer() {
        return fields.getInt(SystemConfigAttribute.OFF_TIMER.getValue());
    }

    public Integer getVolumeLevel() {
        return fields.getInt(SystemConfigAttribute.VOLUME_LEVEL.getValue());
    }

    public Integer getHapticLevel() {
        return fields.getInt(SystemConfigAttribute.HAPTIC_LEVEL.getValue());
    }

    /**
     * @return the most hosts the device takes at once, 0 for no limit
     */
    public Integer getHostsThreshold() {
        return fields.getInt(SystemConfigAttribute.HOSTS_THRESHOLD.getValue());
    }

    public Boolean getPausePrinting() {
        Integer pause = fields.getInt(SystemConfigAttribute.PAUSE_PRINTING.getValue());
        return pause == null ? null : pause != 0;
    }

    /**
     * @return the colour as 0xRRGGBB
     */
    public Integer getUserColor() {
        return fields.getInt(SystemConfigAttribute.USER_COLOR.getValue());
    }
}

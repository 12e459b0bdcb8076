package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x91, error, count, (SystemAttributeFields id, length, value) x count; MAC 6 bytes, text UTF-8, numbers big-endian.
public class ReadSystemAttributeResponseMessage extends BaseMessage {
    private FieldList fields = new FieldList();

    public ReadSystemAttributeResponseMessage() {
        super(CommandCode.READ_SYS_ATTR_RSP);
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

    /**
     * @return the version of the device's feature table
     */
    public Integer getFeatureSetVersion() {
        return fields.getInt(SystemAttributeFields.FEATURE_SET_VERSION.getValue());
    }

    /**
     * @return the classic Bluetooth address as "A0:B1:C2:D3:E4:F5", or null unless six bytes came
     */
    public String getDeviceBluetoothMacAddress() {
        byte[] mac = fields.getBytes(SystemAttributeFields.BLUETOOTH_MAC_ADDRESS.getValue());
        return mac == null || mac.length != 6 ? null : new HPLPPByteBuffer(mac).readMAC();
    }

    public String getDeviceId() {
        return fields.getText(SystemAttributeFields.DEVICE_ID.getValue());
    }

    public String getSoftwareVersion() {
        return fields.getText(SystemAttributeFields.SOFTWARE_VERSION.getValue());
    }
}

package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0xA4, error, job id (2), count, (JobPropertyFields id, length, big-endian number) x count.
public class ReadJobPropertyResponseMessage extends BaseMessage {
    private JobProperty properties;

    public ReadJobPropertyResponseMessage() {
        super(CommandCode.READ_JOB_PROPERTY_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        JobProperty read = new JobProperty();
        read.setJobID(payload.readShort());
        FieldList fields = FieldList.read(payload);
        // Ids this library does not know are skipped.
        for (Byte id : fields.getIds()) {
            JobPropertyFields field = JobPropertyFields.valueOf(id);
            if (field != null) {
                read.setValue(field, fields.getInt(id));
            }
        }
        properties = read;
    }

    /**
     * @return the job's id and the properties returned, or null on an error reply
     */
    public JobProperty getProperties() {
        return properties;
    }
}

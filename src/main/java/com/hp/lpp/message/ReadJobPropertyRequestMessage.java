package com.hp.lpp.message;

import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.LinkedHashSet;
import java.util.Set;

// Layout: code 0x24, job id (2), count, JobPropertyFields id x count.
public class ReadJobPropertyRequestMessage extends RequestMessage<ReadJobPropertyResponseMessage> {
    private final short jobID;
    private final Set<Byte> fields = new LinkedHashSet<>();

    public ReadJobPropertyRequestMessage(short jobID) {
        super(CommandCode.READ_JOB_PROPERTY_REQ);
        this.jobID = jobID;
    }

    /**
     * Asks for the property once; null (an unknown id) and repeats are left out.
     */
    public void addPropertyField(JobPropertyFields field) {
        if (field != null) {
            fields.add(field.getValue());
        }
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeShort(jobID);
        FieldList.writeIds(buffer, fields);
    }
}

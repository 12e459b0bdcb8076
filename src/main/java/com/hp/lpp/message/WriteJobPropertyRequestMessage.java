/*
 * Serializes a JobProperty into a write-job-property request: the job id, a count byte, then one
 * numeric field for each property that has a value. Fields follow the order of
 * JobPropertyFields.values(), and each is written at its own size. Properties left null are not
 * sent.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

// Layout: code 0x23, job id (2), count, (JobPropertyFields id, length = its size, big-endian number) x count, for the properties set.
public class WriteJobPropertyRequestMessage extends RequestMessage<WriteJobPropertyResponseMessage> {
    /**
     * Held by reference, so changes made to it before serializeMessage runs are what gets sent.
     */
    private final JobProperty property;

    public WriteJobPropertyRequestMessage(JobProperty property) {
        super(CommandCode.WRITE_JOB_PROPERTY_REQ);
        this.property = property;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeShort(property.getJobID());
        // Gathered first because the count byte must precede the fields.
        List<JobPropertyFields> set = new ArrayList<>();
        for (JobPropertyFields field : JobPropertyFields.values()) {
            if (property.getValue(field) != null) {
                set.add(field);
            }
        }
        // With three properties set, for example, this writes the single byte 3.
        buffer.writeByte((byte) set.size());
        for (JobPropertyFields field : set) {
            // Per the layout: a size-2 field set to 5 goes out as its id, length 2, then 5 in two
            // bytes.
            FieldList.writeNumber(buffer, field.getValue(), property.getValue(field), field.getSize());
        }
    }
}

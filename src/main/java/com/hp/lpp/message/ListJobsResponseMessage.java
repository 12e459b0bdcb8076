package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

// Layout: code 0xA5, error, count, job id (2) x count.
public class ListJobsResponseMessage extends BaseMessage {
    private final List<Short> jobIds = new ArrayList<>();

    public ListJobsResponseMessage() {
        super(CommandCode.LIST_JOBS_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        int count = payload.readByteAsInt();
        for (int i = 0; i < count; i++) {
            jobIds.add(payload.readShort());
        }
    }

    /**
     * @return the ids of the jobs the target holds, in its order
     */
    public List<Short> getJobIds() {
        return jobIds;
    }
}

/*
 * Asks the device for the virtual report with the given two-byte id; the reply names a file handle
 * and a format.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x42, report id (2).
public class VirtualReportRequestMessage extends RequestMessage<VirtualReportResponseMessage> {
    private final short reportId;

    public VirtualReportRequestMessage(short reportId) {
        super(CommandCode.VIRTUAL_REPORT_REQ);
        this.reportId = reportId;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // The report id is the only body field and follows the command code.
        buffer.writeShort(reportId);
    }
}

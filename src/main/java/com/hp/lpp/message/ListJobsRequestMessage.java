/*
 * Only the code byte is sent; the reply lists the stored job ids.
 */
package com.hp.lpp.message;

// Layout: code 0x25.
public class ListJobsRequestMessage extends RequestMessage<ListJobsResponseMessage> {
    public ListJobsRequestMessage() {
        super(CommandCode.LIST_JOBS_REQ);
    }
}

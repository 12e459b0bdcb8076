package com.hp.lpp.message;

/**
 * A request whose reply is a ResponseType, with the reply's code derived from the request's.
 */
public abstract class RequestMessage<ResponseType extends BaseMessage> extends BaseMessage {

    protected RequestMessage(CommandCode commandCode) {
        super(commandCode);
    }

    public MessageQueueItem createQueueItem(RequestListener<ResponseType> listener) {
        return new MessageQueueItem(this, listener);
    }
}

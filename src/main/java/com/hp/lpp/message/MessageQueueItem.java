package com.hp.lpp.message;

/**
 * A request waiting in a controller's queue with the listener for its reply.
 */
public class MessageQueueItem {
    public static final long DEFAULT_TIMEOUT = 5000;

    private final BaseMessage message;
    private final MessageListener listener;
    private long timeout = DEFAULT_TIMEOUT;

    public MessageQueueItem(BaseMessage message, MessageListener listener) {
        this.message = message;
        this.listener = listener;
    }

    public BaseMessage getMessage() {
        return message;
    }

    public MessageListener getListener() {
        return listener;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Milliseconds to wait for the reply before the listener gets a timeout error.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}

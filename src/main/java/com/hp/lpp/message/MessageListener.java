package com.hp.lpp.message;

/**
 * Hears the reply to a queued request, or the error that ended it.
 */
public interface MessageListener {
    void onData(BaseMessage message);

    void onError(Exception e);
}

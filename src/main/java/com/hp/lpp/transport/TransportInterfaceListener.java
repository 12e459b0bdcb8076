package com.hp.lpp.transport;

import com.hp.lpp.message.BaseMessage;

/**
 * Hears a transport's state changes, the messages it unframes and its errors.
 */
public interface TransportInterfaceListener {
    void onStatusChanged(TransportInterface.ConnectedState state);

    void onMessage(BaseMessage message);

    void onError(Exception e);

    void sendAnalyticsEvent(String category, String action, String label);
}

/*
 * Only the code byte is sent; the reply gives the feature table's handle and format.
 */
package com.hp.lpp.message;

// Layout: code 0x15.
public class FeatureDiscoveryRequestMessage extends RequestMessage<FeatureDiscoveryResponseMessage> {
    public FeatureDiscoveryRequestMessage() {
        super(CommandCode.FEATURE_DISCOVERY_REQ);
    }
}

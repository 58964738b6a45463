package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.network.MessagePuller.LinkState;

/**
 * Wraps one LinkState value, under the field name call.
 */
public class NetworkCallEvent {

    public LinkState call;

    public NetworkCallEvent(LinkState call) {
        this.call = call;
    }

}

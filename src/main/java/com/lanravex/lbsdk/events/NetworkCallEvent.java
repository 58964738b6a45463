/*
 * Holds a MessagePuller.LinkState in a public, mutable field so it can travel as an event.
 */
package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.network.MessagePuller.LinkState;

/**
 * Wraps one LinkState value.
 */
public class NetworkCallEvent {

    public LinkState linkState;

    public NetworkCallEvent(LinkState linkState) {
        this.linkState = linkState;
    }

}

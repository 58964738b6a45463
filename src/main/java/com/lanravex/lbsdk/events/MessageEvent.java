/*
 * Carries one LBMessage; a null message makes TicketManager republish every ticket.
 */
package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.models.LBMessage;

public class MessageEvent {

    public LBMessage message;

    public MessageEvent(LBMessage message) {
        this.message = message;
    }

}

/*
 * Carries the cached ticket that TicketManager posts on each change; toString shows its booked and
 * estimated times.
 */
package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.models.LBTicket;

public class TicketChangedEvent {

    public final LBTicket ticket;

    public TicketChangedEvent(LBTicket ticket) {
        this.ticket = ticket;
    }

    @Override
    public String toString() {
        return "(" + ticket.bookedFor + ", " + ticket.estimatedFor + ")";
    }
}

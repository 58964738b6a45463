/*
 * Public fields holding a ticket's queue position and its booked and estimated times, with no
 * behaviour.
 */
package com.lanravex.lbsdk.models;

public class LBTicketPos {

    public String ticketId;
    public String queueId;
    public int pos;
    public double estimatedFor;
    public double bookedFor;
    public double bookedUntil;
    public double estimatedUntil;
    public double estimatedDelay;
    public double updatedAt;

}

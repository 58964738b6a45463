/*
 * Pairs a ticket with its position in one object.
 */
package com.lanravex.lbsdk.models;

public class LBData {

    public LBTicket ticket;
    public LBTicketPos ticketPos;
}

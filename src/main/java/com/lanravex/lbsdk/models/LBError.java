/*
 * Holds an error code string in error and an LBTicket in ticket; the three static strings hold
 * known code values.
 */
package com.lanravex.lbsdk.models;

@SuppressWarnings("unused")
public class LBError {

    public static String TICKET_FOUND = "CLIENT_TICKET_FOUND";
    public static String EXCEEDED_QUOTA = "EXCEEDED_QUOTA";
    public static String PLACE_TICKET_DELAY_EXCEEDED = "PLACE_TICKET_DELAY_EXCEEDED";

	public String error;
	public LBTicket ticket;
}

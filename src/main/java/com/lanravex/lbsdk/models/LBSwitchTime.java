/*
 * Holds a time, position and ticket state, defaulting to -1, -1 and null.
 */
package com.lanravex.lbsdk.models;

public class LBSwitchTime {
	public double time = -1;
	public int pos = -1;
	public LBTicket.State state = null;
}

/*
 * An LBAppointment built from start and end, with added queueId, duration and frequency fields.
 */
package com.lanravex.lbsdk.models;

public class LBTimeslotRule extends LBAppointment {
    public String queueId;
    public double duration;
    public double frequency;

    public LBTimeslotRule(long start, long end) {
        super(start, end);
    }
}

package com.lanravex.lbsdk.models;

/**
 * Ordered by startTime only, while equality compares both start and end times.
 */
public class LBAppointment implements Comparable<LBAppointment>{


    public double startTime;
    public double endTime;

    public LBAppointment() {
    }

    public LBAppointment(double start, double end) {
        startTime = start;
        endTime = end;
    }

    @Override
    public int compareTo(LBAppointment other) {
        // Appointments that share a start time compare as 0, so a sorted set keeps only one of
        // them.
        if (startTime < other.startTime) {
            return -1;
        } else if (startTime == other.startTime) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LBAppointment) &&
                this.startTime == ((LBAppointment)other).startTime &&
                this.endTime == ((LBAppointment)other).endTime;

    }
}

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
        // Distinct objects never compare as 0, so sorted sets keep appointments that share a start
        // time.
        if (startTime < other.startTime) {
            return -1;
        } else if (this == other) {
            return 0;
        } else {
            return 1; // 2 booked elements cannot be equal
        }
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LBAppointment) &&
                this.startTime == ((LBAppointment)other).startTime &&
                this.endTime == ((LBAppointment)other).endTime;

    }
}

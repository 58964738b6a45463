/*
 * Time window holding start, end, origin and a list of durations. Copies share the durations list,
 * and ordering is by startTime.
 */
package com.lanravex.lbsdk.models;

import java.util.List;

public class LBAvailability implements Comparable<LBAvailability> {
    public double startTime = 0;
    public double endTime = 0;

    public double origin = 0;

    public List<LBDuration> durations;


    public LBAvailability() {

    }

    public LBAvailability(LBAvailability other) {
        startTime = other.startTime;
        endTime = other.endTime;
        origin = other.origin;
        // durations is assigned by reference, so a copy and its source share one list.
        durations = other.durations;
    }

    public LBAvailability copy() {
        return new LBAvailability(this);
    }

    @Override
    public int compareTo(LBAvailability other) {
        // An earlier start gives -1; only the same instance gives 0; anything else, including an
        // equal start on another object, gives 1.
        if (startTime < other.startTime) {
            return -1;
        } else if (this == other) {
            return 0;
        } else {
            return 1; // 2 availabilities cannot be equal
        }
    }

    @Override
    public String toString() {
        // Reads only the first duration, so durations must be non-null and non-empty here.
        return "Availability : "
                + startTime
                + " - offset : "
                + durations.get(0).offset
                + " - "
                + durations.get(0).min  + " / " + durations.get(0).max;
    }
}

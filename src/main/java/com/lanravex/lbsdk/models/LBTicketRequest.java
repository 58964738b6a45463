/*
 * Fields for a ticket request. The one-argument constructor sets only bookedFor, leaving type and
 * appointmentType empty, groupSize and duration zero, and lang from Utils.getLocaleTag().
 */
package com.lanravex.lbsdk.models;

import com.lanravex.lbsdk.cache.Utils;

public class LBTicketRequest {

    String type = "";
    String appointmentType = "";
    /**
     * Evaluated at construction; the six-argument constructor then replaces it, even with null.
     */
    String lang = Utils.getLocaleTag();
    int groupSize;
    long duration;
    double bookedFor;

    public LBTicketRequest(double bookedFor) {
        this.bookedFor = bookedFor;
    }

    public LBTicketRequest(double bookedFor, long duration, int groupSize, String lang, String appointmentType, String type) {
        this.bookedFor = bookedFor;
        this.duration = duration;
        this.groupSize = groupSize;
        this.lang = lang;
        this.appointmentType = appointmentType;
        this.type = type;
    }

}

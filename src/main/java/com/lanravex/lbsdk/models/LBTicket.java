/*
 * Plain data holder for a queue ticket, with public fields for its queue, place, position, booking
 * and estimate times, and two State values. Gson SerializedName annotations map State to and from
 * JSON codes. The parcel wrapper copies these fields one by one.
 */
package com.lanravex.lbsdk.models;

import com.google.gson.annotations.SerializedName;

public class LBTicket {
    public LBTicket(){};
    public LBTicket(String ticketId, String queueId, double bookedFor) {
        this.ticketId = ticketId;
        this.queueId = queueId;
        this.bookedFor = bookedFor;
    }

    /**
     * Queue ID
     */
    public String queueId;

    public String appointmentType;
    /**
     * Several time and position fields start at -1 rather than 0 unless they are set.
     */
    public double estimatedFor = -1;
    public double posTime = -1;
    public String clientId;
    public String error;
    public int groupSize;
    /**
     * Both oldState and state start at BOOKED when a constructor here builds the ticket; reading
     * from a parcel overwrites them, possibly with null.
     */
    public State oldState = State.BOOKED;
    public String placeId;
    public String label;
    public double estimatedUntil = -1;
    public double estimatedDelay = 0;
    public LBEndpoint endpoint;
    public double duration;
    public double time = -1;
    public double posUpdatedAt;
    public int pos = -1;
    public State state = State.BOOKED;
    public double bookedFor;
    public String ticketId;
    public double bookedUntil;
    public double bookedAt;
    public double updatedAt;

    public enum State {
        /**
         * Gson writes the value and also accepts the alternate string when reading, so both "100"
         * and "0" give BOOKED.
         */
        @SerializedName(value = "100", alternate = "0")
        BOOKED,

        @SerializedName(value = "200", alternate = "0.5")
        TO_CONFIRM,

        @SerializedName(value = "300", alternate = "1")
        ALERTED,

        @SerializedName(value = "400", alternate = "2")
        CALLED,

        @SerializedName(value = "500", alternate = "3")
        ON_HOLD,

        @SerializedName(value = "600", alternate = "4")
        NO_SHOW,

        @SerializedName(value = "700", alternate = "5")
        IN_PROGRESS,

        @SerializedName(value = "800", alternate = "6")
        CANCELED,

        @SerializedName(value = "900", alternate = "7")
        DONE
    }

    /**
     * Only error is copied from the LBError; every other field keeps its default.
     */
    public LBTicket(LBError lbTicketError) {
        this.error = lbTicketError.error;
    }
}

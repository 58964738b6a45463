/*
 * Message model carrying a Gson JsonElement payload, plus a MessageType enum that maps short wire
 * strings such as "tDone" to constants.
 */
package com.lanravex.lbsdk.models;

import com.google.gson.JsonElement;

@SuppressWarnings("unused")
public class LBMessage {

    public double time;
    public String message;
    public String name;
    public String channelId;
    public String clientId;
    public JsonElement data;
    public String messageId;

    /**
     * Returns the second "/"-separated segment of channelId, so "x/q1/y" gives "q1"; channelId
     * must be non-null and contain a "/".
     */
    public String queueId() {
        return channelId.split("/")[1];
    }

    public enum MessageType {
        BOOKED("tBooked"),
        REPORTED("tReported"),
        CANCELED("tCanceled"),
        REMINDED("tReminded"),
        TO_CONFIRM("tToConfirm"),
        ALERTED("tAlerted"),
        CALLED("tCalled"),
        NO_SHOW("tNoShow"),
        ON_HOLD("tOnHold"),
        DONE("tDone"),
        IN_PROGRESS("tInProgress"),
        TS_BOOKED("tsBooked"),
        TS_FREED("tsFreed"),
        POS_UPDATE("tPosUpdate"),
        TS("ts");

        public final String text;

        MessageType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }

        /**
         * Matches the short text case-sensitively, not the constant name: "tDone" gives DONE and
         * "DONE" gives null; s must not be null.
         */
        public static MessageType fromString(String s) {
            for (MessageType type : MessageType.values()) {
                if (s.equals(type.toString()))
                    return type;
            }
            return null;
        }
    }
}

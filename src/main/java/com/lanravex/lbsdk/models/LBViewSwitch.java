/*
 * Describes which view to show: defaultView names one, and timeleft and queueLength hold
 * LBSwitchTime values. ViewType links each view to its text.
 */
package com.lanravex.lbsdk.models;

public class LBViewSwitch {

    public LBSwitchTime timeleft;
    public LBSwitchTime queueLength;
    public String defaultView;

    public enum ViewType {
        TIMELEFT("timeleft"),
        QUEUE_LENGTH("queueLength"),
        DATE("date");

        public final String text;

        ViewType(String text) {
            this.text = text;
        }

        /**
         * Matches against toString, which returns text. So "queueLength" gives QUEUE_LENGTH, while
         * the constant name "QUEUE_LENGTH" gives null, and a null text throws
         * NullPointerException.
         */
        public static ViewType fromString(String text) {
            for (ViewType b : ViewType.values()) {
                if (text.equals(b.toString())) {
                    return b;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

/*
 * Queue configuration with defaults for fields left unset, such as an empty queueId,
 * reloadInterval 60000, and reportEnabled and cancelEnabled true. ViewType maps enum constants to
 * their string forms. getAppointmentType looks up an appointment type by translationId.
 */
package com.lanravex.lbsdk.models;

import java.util.List;

public class LBConfig {

    public String queueId = "";

    public int reloadInterval = 60000;

    public boolean mShowConfirmButtonInToConfirmState = false;

    public List<LBAppointmentType> appointmentTypes;

    public LBViewSwitch viewSwitch;

    public long maxBookingDelay = 0;

    public long viewPickerDelay = 0;

    public long bookDelay = 0;

    public long securityMargin = 0;

    public boolean reportEnabled = true;

    public boolean cancelEnabled = true;

    public boolean allowAppointments;

    public boolean phoneRequired;

    public List<LBTranslation> translations;

    public String viewType;

    public boolean showPopupOnFullQueue = false;

    public int groupLimit;

    public enum ViewType {

        SIMPLE("simple"),
        PLANNED("planned"),
        APPOINTMENT("appointment"),
        TIME_LIMIT("timeLimit"),
        SIMPLE2("simple2"),
        PLANNED2("planned2"),
        APPOINTMENT2("appointment2"),
        TIME_LIMIT2("timeLimit2");

        public final String text;

        ViewType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Compares against each constant's text, not its name, so "timeLimit" gives TIME_LIMIT
         * while "TIME_LIMIT" gives null; text must be non-null.
         */
        public static ViewType fromString(String text) {
            for (ViewType t : ViewType.values()) {
                if (text.equals(t.toString())) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Needs appointmentTypes and translationId to be non-null; returns the first type whose
     * translationId matches, or null when none does.
     */
    public LBAppointmentType getAppointmentType(String translationId) {
        for (int i=0; i<appointmentTypes.size(); i++) {
            LBAppointmentType apType = appointmentTypes.get(i);
            if (translationId.equals(apType.translationId)) {
                return apType;
            }
        }
        return null;
    }
}

/*
 * Pairs a queue ID with its list of LBAppointment timeslots.
 */
package com.lanravex.lbsdk.models;

import java.util.List;

public class LBTimetable {

    public String queueId;
    public List<LBAppointment> timeslots;

}

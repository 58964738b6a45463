/*
 * Holds a queueId with lists of appointments, endpoints and quota rules; addAppointment and
 * removeAppointment change appointments in place, so that list must be non-null and modifiable.
 */
package com.lanravex.lbsdk.models;

import java.util.List;

@SuppressWarnings("unused")
public class LBOccupancy {

    public String queueId;
    public List<LBAppointment> appointments;
    public List<LBEndpoint> endpoints;
    public List<LBQuotaRule> quotaRules;

    public void addAppointment(LBAppointment appointment) {
        this.appointments.add(appointment);
    }

    public void removeAppointment(LBAppointment appointment) {
        this.appointments.remove(appointment);
    }
}

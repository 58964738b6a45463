/*
 * Plain appointment-type fields, written by the parcel wrappers in declaration order.
 */
package com.lanravex.lbsdk.models;

public class LBAppointmentType {
    public long duration;
    public String translationId;
    public long durationPerPerson;
}

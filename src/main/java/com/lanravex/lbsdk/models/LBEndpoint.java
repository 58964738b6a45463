/*
 * LBAppointment subclass that adds a queue id, an endpoint id and a name; the two-argument
 * constructor forwards its times to the parent.
 */
package com.lanravex.lbsdk.models;

@SuppressWarnings("unused")
public class LBEndpoint extends LBAppointment {

    public String queueId;
    public String endpointId;
    public String name;

    public LBEndpoint() {}

    public LBEndpoint(long start, long end) {
        super(start, end);
    }
}

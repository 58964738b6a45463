/*
 * Carries one queue's latest availabilities for a window that starts anew with each request;
 * FloatingAvailabilitiesHandler posts it with origins already set.
 */
package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.models.LBAvailability;

import java.util.List;

public class FloatingAvailabilitiesEvent {

    public String queueId;
    public List<LBAvailability> availabilities;

    public FloatingAvailabilitiesEvent(String queueId, List<LBAvailability> availabilities) {
        this.queueId = queueId;
        this.availabilities = availabilities;
    }

}

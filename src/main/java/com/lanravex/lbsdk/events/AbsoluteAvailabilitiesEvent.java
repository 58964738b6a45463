/*
 * Carries the availabilities fetched for one queue over a fixed start and end window;
 * AbsoluteAvailabilitiesHandler posts it after each successful refresh.
 */
package com.lanravex.lbsdk.events;

import com.lanravex.lbsdk.models.LBAvailability;

import java.util.List;

public class AbsoluteAvailabilitiesEvent {

    public String queueId;
    public List<LBAvailability> availabilities;

    public AbsoluteAvailabilitiesEvent(String queueId, List<LBAvailability> availabilities) {
        this.queueId = queueId;
        this.availabilities = availabilities;
    }

}

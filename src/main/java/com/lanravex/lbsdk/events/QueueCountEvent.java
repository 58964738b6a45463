/*
 * Pairs a queue id with a count; both fields stay publicly mutable.
 */
package com.lanravex.lbsdk.events;

public class QueueCountEvent {

    public String queueId;

    public int count;

    public QueueCountEvent(String queueId, int count) {
        this.queueId = queueId;
        this.count = count;
    }

}

/*
 * Posted by QueueInfosHandler after each successful fetch; it carries only the queue id.
 */
package com.lanravex.lbsdk.events;

public class QueueInfosUpdatedEvent {

    public String queueId;

    public QueueInfosUpdatedEvent(String queueId) {
        this.queueId = queueId;
    }

}

package com.lanravex.lbsdk.events;

/**
 * Raised by a queue's expiration timer. QueueInfosManager.onQueueInfosExpired takes it and
 * drops that queue's handler.
 */
public class QueueInfosExpiredEvent {

    public String queueId;

    public QueueInfosExpiredEvent(String queueId) {
        this.queueId = queueId;
    }

}

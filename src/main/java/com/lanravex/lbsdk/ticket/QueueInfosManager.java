/*
 * Keeps one QueueInfosHandler per queue id in a static map and drops a handler when its
 * QueueInfosExpiredEvent arrives on the bus. getInstance returns null until initialize runs. Each
 * initialize builds a new manager, which replaces the map and registers itself on the bus. Lookups
 * create handlers on demand, while the control calls act only on queues already in the map.
 */
package com.lanravex.lbsdk.ticket;

import com.squareup.otto.Subscribe;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueInfosExpiredEvent;
import com.lanravex.lbsdk.models.LBQueueInfos;

import java.util.HashMap;

public class QueueInfosManager {

    private static QueueInfosManager instance;

    public static QueueInfosManager getInstance() {
        return instance;
    }

    public static synchronized void initialize() {
        createInstance();
    }

    private static void createInstance() {
        instance = new QueueInfosManager();
    }

    /**
     * Keyed by queue id only, so a later call with another appointment type or group size reuses
     * the same handler.
     */
    private static HashMap<String, QueueInfosHandler> handlers;
    private QueueInfosManager() {
        handlers = new HashMap<>();
        LBClient.getBus().register(this);
    }

    public QueueInfosHandler getOrCreateHandler(String queueId, String appointmentType, int groupSize) {
        QueueInfosHandler handler = handlers.get(queueId);
        if (handler == null) {
            handler = new QueueInfosHandler(queueId, appointmentType, groupSize);
            handlers.put(queueId, handler);
        } else {
            // is set active
            handler.startRefreshTimer();
            // An empty appointment type keeps the stored one. A new one is stored but not fetched
            // until the next refresh. The group size is ignored for an existing handler;
            // setGroupSize changes it.
            if (appointmentType.length() > 0 && !appointmentType.equals(handler.appointmentType)) {
                handler.appointmentType = appointmentType;
            }
        }
        return handler;
    }

    @Subscribe
    public void onQueueInfosExpired(QueueInfosExpiredEvent event) {
        if (QueueInfosManager.handlers.containsKey(event.queueId)) {
            QueueInfosHandler queueInfosHandler = QueueInfosManager.handlers.get(event.queueId);
            queueInfosHandler.stopRefreshTimer();
            queueInfosHandler.stopExpirationTimer();
            // Both timers are stopped before removal, and the next lookup builds a fresh handler
            // that fetches from scratch.
            QueueInfosManager.handlers.remove(event.queueId);
        }
    }

    public void setGroupSize(String queueId, int size) {
        QueueInfosHandler handler = QueueInfosManager.handlers.get(queueId);
        if (handler != null) {
            handler.setGroupSize(size);
        }
    }

    public void refreshQueueInfos(String queueId) {
        QueueInfosHandler handler = QueueInfosManager.handlers.get(queueId);
        if (handler != null) {
            handler.fetchQueueInfos(false);
        }
    }

    public QueueInfosHandler getHandler(String queueId) {
        return getOrCreateHandler(queueId, "", 1);
    }

    public LBQueueInfos getQueueInfos(String queueId) {
        if (QueueInfosManager.handlers.containsKey(queueId)) {
            // May still be null when the handler exists but its first fetch has not yet succeeded.
            return QueueInfosManager.handlers.get(queueId).queueInfos;
        }
        // Creates a handler with an empty appointment type and group size 1; its infos stay null
        // unless that first fetch has already succeeded.
        return getHandler(queueId).queueInfos;
    }

    public void startRefreshing(String queueId) {
        QueueInfosHandler handler = QueueInfosManager.handlers.get(queueId);
        if (handler != null) {
            handler.startRefreshTimer();
        }
    }

    public void stopRefreshing(String queueId) {
        QueueInfosHandler handler = QueueInfosManager.handlers.get(queueId);
        if (handler != null) {
            handler.stopRefreshTimer();
        }
    }
}

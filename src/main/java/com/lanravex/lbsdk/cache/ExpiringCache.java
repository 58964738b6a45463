/*
 * Base for caches that hold one value of type T and judge freshness against timeoutMs, 12 * 1000 =
 * 12000 ms counted from lastUpdate on the Utils.elapsedMillis clock. Subclasses supply the
 * freshness checks. When autoRegister is true, the constructor puts the instance on the LBClient
 * event bus so its @Subscribe methods receive events.
 */
package com.lanravex.lbsdk.cache;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.network.MessagePuller.LinkState;

public abstract class ExpiringCache<T> {

    double timeoutMs = 12 * 1000;

    public T value;

    double lastUpdate;

    boolean autoRegister = false;

    boolean withHistory = false;

    boolean singleTimestamp = false;

    /**
     * Reads the current link state from the LBClient singleton on each call; nothing is cached
     * here.
     */
    public LinkState getLinkState() {
        return LBClient.getInstance().getNetworkState();
    }

    ExpiringCache(boolean autoRegister, boolean withHistory, boolean singleTimestamp) {
        this.autoRegister = autoRegister;
        this.withHistory = withHistory;
        this.singleTimestamp = singleTimestamp;
        register();
    }

    void register() {
        if (autoRegister) {
            LBClient.getBus().register(this);
        }
    }
}

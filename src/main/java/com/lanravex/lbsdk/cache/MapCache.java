/*
 * Key-value cache whose entries expire either one by one, through a timestamp per key, or all
 * together, through the shared lastUpdate when singleTimestamp is true. put records the time and
 * stores the item. contains needs the key to be present and fresh. get goes through contains
 * unless the cache is auto-registered and the link is up, in which case it returns whatever is
 * stored. A LINK_UP event clears the stored map.
 */
package com.lanravex.lbsdk.cache;

import com.squareup.otto.Subscribe;
import com.lanravex.lbsdk.events.NetworkCallEvent;
import com.lanravex.lbsdk.network.MessagePuller.LinkState;

import java.util.HashMap;

public class MapCache<K,V> extends ExpiringCache<HashMap<K,V>> {

    /**
     * Written only when singleTimestamp is false; clearing the map on LINK_UP leaves these stamps
     * in place until a later put overwrites them.
     */
    HashMap<K, Double> timestamps = new HashMap<>();
    /**
     * Both history maps are created only when withHistory is true and stay null otherwise.
     */
    HashMap<K, Double> hitTimes;
    HashMap<K, Double> missTimes;


    public MapCache() {
        this(false, false, false);
    }

    public MapCache(boolean autoRegister, boolean withHistory, boolean singleTimestamp) {
        super(autoRegister, withHistory, singleTimestamp);
        value = new HashMap<>();
        if (withHistory) {
            hitTimes = new HashMap<>();
            missTimes = new HashMap<>();
        }
    }

    public V get(K key) {
        // When registered and the link is up, freshness is skipped, so an expired entry is still
        // returned; a missing key gives null either way.
        if (autoRegister && getLinkState() == LinkState.LINK_UP) {
            return value.get(key);
        }
        else if (contains(key)) {
            return value.get(key);
        }
        return null;
    }

    public boolean contains(K key) {
        return value.containsKey(key) && isEntryFresh(key);
    }

    public void put(K key, V item) {
        if (singleTimestamp) {
            lastUpdate = Utils.elapsedMillis();
        }
        else {
            timestamps.put(key, Utils.elapsedMillis());
        }
        value.put(key, item);
    }

    boolean isEntryFresh(K key) {
        boolean isFresh;
        if (singleTimestamp) {
            isFresh = isFresh();
        }
        else {
            // contains calls this only after containsKey succeeds, so a stamp exists for the key;
            // an entry stored at 3000 stays fresh while now is below 15000.
            double timeoutTime = timeoutMs + timestamps.get(key);
            double now = Utils.elapsedMillis();
            isFresh = (timeoutTime > now);
        }
        return isFresh;
    }

    public boolean isFresh() {
        double timeoutTime = timeoutMs + lastUpdate;
        double now = Utils.elapsedMillis();
        return (timeoutTime > now);
    }


    /**
     *  Reply to network availability changes
     */
    @Subscribe
    public void onStateChange(NetworkCallEvent event){

        if (event.linkState.equals(LinkState.LINK_UP)) {
            value.clear();
        }
    }

}

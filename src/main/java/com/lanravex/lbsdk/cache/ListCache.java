/*
 * Keeps a list under a single timestamp. setValue records the time of the store, and getIfFresh
 * returns the list only while that time plus timeoutMs is still ahead of now, otherwise null. A
 * LINK_UP event empties the held list.
 */
package com.lanravex.lbsdk.cache;

import com.squareup.otto.Subscribe;
import com.lanravex.lbsdk.events.NetworkCallEvent;
import com.lanravex.lbsdk.network.MessagePuller.LinkState;

import java.util.ArrayList;
import java.util.List;

public class ListCache<V> extends ExpiringCache<List<V>> {

    public ListCache() {
        this(false, false, false);
    }

    public ListCache(boolean autoRegister, boolean withHistory, boolean singleTimestamp) {
        super(autoRegister, withHistory, singleTimestamp);
        // Starts with an empty list rather than null.
        value = new ArrayList<>();
    }

    public List<V> getIfFresh() {
        return isFresh() ? value : null;
    }

    public boolean isFresh() {
        // With lastUpdate 5000 and the 12000 default, the list is fresh while now is below 17000;
        // a cache never set has lastUpdate 0, so it is fresh only during the first 12000 ms of the
        // elapsed clock.
        double timeoutTime = timeoutMs + lastUpdate;
        double now = Utils.elapsedMillis();
        return (timeoutTime > now);
    }

    public void setValue(List<V> list){
        lastUpdate = Utils.elapsedMillis();
        value = list;
    }

    /**
     *  Reply to network availability changes
     */
    @Subscribe
    public void onStateChange(NetworkCallEvent event){

        // The list is cleared in place and lastUpdate is left alone, so getIfFresh can still
        // return the now-empty list.
        if (event.linkState.equals(LinkState.LINK_UP)) {
            value.clear();
        }
    }

}

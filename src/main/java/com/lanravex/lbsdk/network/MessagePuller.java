/*
 * Polls a server inbox and publishes its messages on the LBClient bus. start picks a random token
 * and runs a cycle: fetch the client id, make sure an inbox device exists (requested through
 * AuthGate and cached in device), fetch messages, then reschedule after the device's pullDelay or
 * 30000 ms. Each wakeup first checks that its token still matches pullToken, so stop or a later
 * start ends older loops. Link state changes are published as NetworkCallEvent, but only when the
 * state actually changes.
 */
package com.lanravex.lbsdk.network;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.MessageEvent;
import com.lanravex.lbsdk.events.NetworkCallEvent;
import com.lanravex.lbsdk.cache.MapCache;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBDevice;
import com.lanravex.lbsdk.models.LBMessage;
import com.lanravex.lbsdk.models.LBQueueSubscription;
import com.lanravex.lbsdk.models.LBTicket;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

public class MessagePuller {

	/**
	 * DISCONNECTED is the initial state and follows a bodiless inbox response; CONNECTED follows a
	 * new inbox; LINK_UP follows a successful fetch; LINK_DOWN follows failures.
	 */
	public enum LinkState {
		DISCONNECTED,
		CONNECTED,
		LINK_UP,
		LINK_DOWN
	}

    public HashMap<String, LBQueueSubscription> queueSubscriptions = new HashMap<>();
    MapCache<String, LBTicket> ticketCache = new MapCache<>(true, false, true);

	private Context appContext;
	
	private static MessagePuller instance;
	
	private LBClient sdk;
	/**
	 * Cached inbox; null makes the next cycle request a new one, and a 404 on messages resets it
	 * to null.
	 */
	private LBDevice device;
    private int pullToken;

	public LinkState linkState = LinkState.DISCONNECTED;
	
	private MessagePuller(Context appContext) {
		this.appContext = appContext;
		this.sdk = LBClient.getInstance();		
	}
	
    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static synchronized MessagePuller getInstance(Context context) {
        if (instance == null) {
            instance = new MessagePuller(context);
        }
        return instance;
    }
    
    public void start() {
        // A fresh token ends any loop left from an earlier start, because that loop still carries
        // the old value.
        pullToken = new Random().nextInt();
        pullIfCurrent(pullToken);
    }

    // Changing the token makes pending pull cycles stop rescheduling themselves.
    public void stop() {
    		// Example: a token of 42 becomes 41, so a pending wakeup holding 42 fails the check
    		// and neither pulls nor reschedules.
    		pullToken--;
    }
    
    private void pullIfCurrent(final int token) {
        if (token == pullToken) {
            pullCycle(new Utils.Callback() {
                @Override
                public void run() {
                    // The delay is read after the cycle, so once a 404 has cleared device the
                    // fallback is 30000 ms.
                    schedulePull(device != null ? device.pullDelay : 30000, token);
                }
            });
        }
    }

    private void schedulePull(int delay, final int token) {
        // new Handler() binds to the calling thread's Looper, so this must be reached on a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pullIfCurrent(token);
            }
        }, delay);
        
    }
    
    /**
     * The callback keeps polling alive: the failure, null-device, success and bodiless-response
     * paths below each run it once, which reaches schedulePull.
     */
    private void pullCycle(final Utils.Callback callback) {
        sdk.fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(final String clientId) {

                // ensureDevice reports its failures as onSuccess(null), so the null check below is
                // the failure branch.
                ensureDevice(new RetryCallback<LBDevice>() {
                    @Override
                    public void onSuccess(final LBDevice device) {

                        if (device != null) {

                            // Messages use the plain realtime service, while inbox creation goes
                            // through the auth service and AuthGate.
                            Call<List<LBMessage>> call = sdk.getPlainRealtimeService().messages(device.inboxId);
                            call.enqueue(new RetryCallback<List<LBMessage>>() {

                                @Override
                                public void onSuccess(List<LBMessage> response) {

                                    // The state change is posted before the messages, so
                                    // subscribers receive NetworkCallEvent first.
                                    setLinkState(LinkState.LINK_UP);
                                    dispatchMessages(response);

                                    callback.run();
                                }

                                @Override
                                public void onFailure(Call<List<LBMessage>> call, Throwable t) {
                                    super.onFailure(call, t);
                                    setLinkState(LinkState.LINK_DOWN);
                                    callback.run();
                                }

                                @Override
                                public void onResponse(Call<List<LBMessage>> call, Response<List<LBMessage>> response) {
                                    // A 200 response with a body is routed by the superclass to
                                    // onSuccess above; this override handles only a missing body.
                                    super.onResponse(call, response);


                                    if (response.body() == null) {
                                        // se errore
                                        Log.i("MY_LOG", "pull error " + response.code()+"");

                                        try {
                                            Log.i("MY_LOG", "bbbbb " + response.raw().toString() + " vvvv " + response.errorBody().string() + " xxxx " + response.code());
                                        } catch (Exception e) {
                                            Log.i("MY_LOG", "ccccc "+ e.toString());
                                        }

                                        // Dropping the cached device makes the next cycle's
                                        // ensureDevice request a new inbox.
                                        if (response.code() == 404) {
                                            Log.i("MY_LOG", "404 Pull");
                                            MessagePuller.this.device = null;
                                        }
                                        setLinkState(LinkState.LINK_DOWN);
                                        callback.run();
                                    }


                                }
                            });

                        } else {
                            callback.run();
                        }
                    }
                }, clientId);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                setLinkState(LinkState.LINK_DOWN);
                callback.run();
            }
        });
    }

    private void ensureDevice(final RetryCallback<LBDevice> callback, String clientId) {
        // A cached device is returned at once, with no network call.
        if (device != null) {
            callback.onSuccess(device);
        } else {

            Log.i("MY_LOG", "need new inbox "+clientId);


            Call<LBDevice> call = sdk.getAuthRealtimeService().inbox(clientId, Utils.getLocaleTag());

            // AuthGate authenticates first; an authentication failure arrives at onFailure below.
            AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBDevice>() {
                @Override
                public void onSuccess(LBDevice response) {
                    setLinkState(LinkState.CONNECTED);
                    device = response;
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(Call<LBDevice> call, Throwable t) {
                    Log.i("MY_LOG", "failure device");
                    // Failures become a null success, so the caller handles one path.
                    callback.onSuccess(null);
                }

                @Override
                public void onResponse(Call<LBDevice> call, Response<LBDevice> response) {
                    super.onResponse(call, response);

                    // With a body and status 200, the superclass calls onSuccess, which sets
                    // CONNECTED and caches the device.
                    if (response.body() == null) {
                        setLinkState(LinkState.DISCONNECTED);
                        callback.onSuccess(null);
                        Log.i("MY_LOG", "disconnected "+response.raw().toString());
                    }

                }
            });
        }
    }

	private void setLinkState(LinkState linkState) {
		
		// Repeated states post nothing; for example, consecutive successful pulls post LINK_UP
		// only once.
		if (!this.linkState.equals(linkState)) {
			
			if (this.linkState.equals(LinkState.LINK_DOWN) && !linkState.equals(LinkState.CONNECTED)) {
				if (linkState.equals(LinkState.LINK_UP)) {

				}
			}
			
			this.linkState = linkState; 
            LBClient.getBus().post(new NetworkCallEvent(linkState));	
		}		
	}

    private void dispatchMessages(List<LBMessage> messages) {
        // The iterator starts at the end, so events are posted from the last message to the first.
        ListIterator<LBMessage> iterator = messages.listIterator(messages.size());
        while(iterator.hasPrevious()) {
            LBMessage message = iterator.previous();
            LBClient.getBus().post(new MessageEvent(message));
        }
        // An empty list still yields one MessageEvent(null), so subscribers learn that a pull
        // returned nothing.
        if( messages.size()==0){
            LBClient.getBus().post(new MessageEvent(null));
        }
    }
}

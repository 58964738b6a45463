/*
 * Caches the client's latest ticket per queue from three sources: a polled full ticket list, push
 * messages arriving as MessageEvent on the bus, and the results of the book, cancel, confirm,
 * update and fetch calls. The first instance registers on the bus and fetches the list at once,
 * and the first successful list starts a PeriodicTimer at refreshInterval. Every write goes
 * through storeTicket or updatePosition, which keep the newer data by comparing timestamps and
 * post a TicketChangedEvent. Each server call first resolves the client id, then sends its request
 * through AuthGate.
 */
package com.lanravex.lbsdk.ticket;

import android.util.Log;

import com.squareup.otto.Subscribe;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.MessageEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBData;
import com.lanravex.lbsdk.models.LBError;
import com.lanravex.lbsdk.models.LBMessage;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBTicketPos;
import com.lanravex.lbsdk.models.LBTicketRequest;
import com.lanravex.lbsdk.network.AuthGate;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Response;

public class TicketManager {

    private static TicketManager instance;

    /**
     * Null until the first successful ticket list. stopRefreshTimer leaves it set, so after a stop
     * only startRefreshTimer resumes polling.
     */
    private PeriodicTimer refreshTimer;

    /**
     * A fixed poll interval; unlike queue infos, it does not follow the server config.
     */
    private int refreshInterval = 30000;

    /**
     * Holds one ticket per queue id; a newer ticket for the same queue replaces the older one.
     */
    private HashMap<String, LBTicket> ticketsByQueue = new HashMap<>();

    private TicketManager() {
        LBClient.getBus().register(this);
        refreshTickets();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized TicketManager getInstance() {
        if (instance == null) {
            instance = new TicketManager();
        }
        return instance;
    }

    private static LBClient getApi() {
        return LBClient.getInstance();
    }

    public void startRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        refreshTimer = new PeriodicTimer(new TimerTask() {
            @Override
            public void run() {
                refreshTickets();
            }
        }, refreshInterval);
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    private void refreshTickets() {
        fetchTickets(new RetryCallback<List<LBTicket>>() {
            @Override
            public void onSuccess(List<LBTicket> tickets) {
                // Only the first successful list starts the timer; later ones find it set.
                if (refreshTimer == null) {
                    startRefreshTimer();
                }
                for (LBTicket ticket : tickets) {
                    storeTicket(ticket);
                }
            }
        });
    }

    public LBTicket getTicket(String queueId) {
        return ticketsByQueue.get(queueId);
    }

    /**
     * Returns the live map, not a copy, so callers' changes alter the cache itself.
     */
    public HashMap<String, LBTicket> getTicketsByQueue() {
        return ticketsByQueue;
    }

    /**
     * Replaces the cached ticket only when there is none or the incoming updatedAt is strictly
     * later; with equal times the current ticket stays. On a replace, the old state carries over
     * as oldState, and the current position fields are kept if they were updated after the
     * incoming ticket. Example: current has updatedAt 100 and posUpdatedAt 150, and the incoming
     * ticket has updatedAt 120. The incoming ticket is stored but keeps pos, the booked and
     * estimated times and the delay from the current one.
     */
    private void storeTicket(LBTicket ticket) {
        LBTicket current = ticketsByQueue.get(ticket.queueId);
        if (current == null || current.updatedAt < ticket.updatedAt) {
            if (current != null) {
                ticket.oldState = current.state;
                if (current.posUpdatedAt > ticket.updatedAt) {
                    ticket.bookedFor = current.bookedFor;
                    ticket.bookedUntil = current.bookedUntil;
                    ticket.pos = current.pos;
                    ticket.estimatedFor = current.estimatedFor;
                    ticket.estimatedUntil = current.estimatedUntil;
                    ticket.estimatedDelay = current.estimatedDelay;
                    ticket.posUpdatedAt = current.posUpdatedAt;
                }
            }

            ticketsByQueue.put(ticket.queueId, ticket);
        }

        // Posts even when nothing was replaced, and always sends the cached ticket, not the
        // incoming one.
        LBClient.getBus().post(new TicketChangedEvent(ticketsByQueue.get(ticket.queueId)));
    }

    /**
     * Changes the cached ticket in place only when the update is strictly newer than its
     * posUpdatedAt. An update for a queue with no cached ticket, or an older one, is dropped and
     * posts no event.
     */
    private void updatePosition(LBTicketPos pos) {
        LBTicket current = ticketsByQueue.get(pos.queueId);

        if (current != null) {
            if (current.posUpdatedAt < pos.updatedAt) {
                current.bookedFor = pos.bookedFor;
                current.bookedUntil = pos.bookedUntil;
                current.pos = pos.pos;
                current.estimatedFor = pos.estimatedFor;
                current.estimatedUntil = pos.estimatedUntil;
                current.estimatedDelay = pos.estimatedDelay;
                current.posUpdatedAt = pos.updatedAt;

                LBClient.getBus().post(new TicketChangedEvent(ticketsByQueue.get(current.queueId)));
            }
        }
    }

    /**
     * Reposts every cached ticket without any network call; an empty cache posts nothing.
     */
    private void publishAllTickets() {

        for (LBTicket ticket : ticketsByQueue.values()) {
            LBClient.getBus().post(new TicketChangedEvent(ticket));
        }
    }

    @Subscribe
    public void onMessage(MessageEvent event) {

        // A null message means the cache should be republished, not that data should be parsed.
        if (event.message == null) {
            publishAllTickets();
            return;
        }

        LBMessage message = event.message;
        // The data is parsed before the name is checked. A message whose type comes back null, or
        // whose type has no case below, is ignored.
        LBData data = LBClient.getInstance().getGson().fromJson(message.data, LBData.class);
        LBMessage.MessageType messageType = LBMessage.MessageType.fromString(message.name);
        if (messageType != null) {
            switch (messageType) {

                case DONE:
                case IN_PROGRESS:
                case CALLED:
                case TO_CONFIRM:
                case REPORTED:
                case BOOKED:
                case CANCELED:
                case REMINDED:
                case ALERTED:
                case NO_SHOW:
                case ON_HOLD:
                    // Every status change carries a full ticket, which goes through the same
                    // newest-wins merge as polled tickets.
                    storeTicket(data.ticket);
                    break;

                case POS_UPDATE:
                    // The message time becomes the position's updatedAt, which updatePosition
                    // compares with posUpdatedAt.
                    data.ticketPos.updatedAt = message.time;
                    updatePosition(data.ticketPos);
                    break;
            }
        }
    }

    /**
     * The caller's callback runs before the ticket is stored and its TicketChangedEvent is posted.
     */
    public void fetchTicket(final RetryCallback<LBTicket> callback, final String queueId, final String ticketId) {

        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                final Call<LBTicket> call = getApi().getAuthService().ticket(clientId, queueId, ticketId);
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBTicket>(call) {
                    @Override
                    public void onSuccess(LBTicket ticket) {
                        callback.onSuccess(ticket);
                        TicketManager.getInstance().storeTicket(ticket);
                    }
                });
            }
        });
    }

    /**
     * Failures are only logged, since onFailure is overridden, and the cache stays unchanged. If
     * the very first poll fails, no refresh timer has been started.
     */
    private void fetchTickets(final RetryCallback<List<LBTicket>> callback) {
        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                final Call<List<LBTicket>> call = getApi().getAuthService().tickets(clientId);
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<List<LBTicket>>(call) {
                    @Override
                    public void onSuccess(List<LBTicket> tickets) {
                        callback.onSuccess(tickets);
                    }
                    @Override
                    public void onFailure(Call<List<LBTicket>> call, Throwable t) {
                        Log.i("LBSDK", "tickets function failure response with : " + t.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Books an "APP" ticket at bookedFor for nbPeople, with the tag from Utils.getLocaleTag(). The
     * caller hears back only through onSuccess: it gets the booked ticket, an existing ticket when
     * the server reports one was found, a ticket built from the error, or null when the error body
     * cannot be read.
     */
    public void bookTicket(final RetryCallback<LBTicket> callback, final String queueId, final double bookedFor, final int nbPeople, final LBAppointmentType appointmentType) {
        Log.v("LBSDK", "Book ticket for queueId \"" + queueId + "\", bookedFor \"" + bookedFor + "\", nbPeople \"" + nbPeople + "\", appointmentType \"" + appointmentType.translationId + "\"and type \"APP\"");
        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                // Example: duration 900, durationPerPerson 300 and nbPeople 2 give 900 + 300 * 2 =
                // 1500.
                long totalDuration = appointmentType.duration + appointmentType.durationPerPerson * nbPeople;
                final Call<LBTicket> call = getApi().getAuthService().book(clientId, queueId, new LBTicketRequest(bookedFor, totalDuration, nbPeople, Utils.getLocaleTag(), appointmentType.translationId, "APP"));
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBTicket>(call) {

                    @Override
                    public void onSuccess(LBTicket ticket) {
                        callback.onSuccess(ticket);
                        storeTicket(ticket);
                    }

                    @Override
                    public void onResponse(Call<LBTicket> call, Response<LBTicket> response) {
                        // A 400 with no body is read as an LBError here and never reaches the
                        // default handling.
                        if (response.code() == 400 && response.body() == null) {
                            try {
                                LBError error = getApi().getGson().fromJson(response.errorBody().string(), LBError.class);
                                // The ticket that already exists counts as a successful booking
                                // and is cached.
                                if (error.error.equals(LBError.TICKET_FOUND)) {
                                    callback.onSuccess(error.ticket);
                                    storeTicket(error.ticket);
                                } else {
                                    // Other errors are wrapped in a ticket for the caller and are
                                    // not cached.
                                    callback.onSuccess(new LBTicket(error));
                                }
                            }catch (Exception e) {
                                // Any exception while reading or parsing the error body, including
                                // a missing error field, gives the caller null.
                                callback.onSuccess(null);
                                Log.e("Lanravex", "Error on booking ticket: " + e.toString());
                            }
                        } else {
                            // Only other answers get the default handling, which reads the error
                            // body and retries.
                            super.onResponse(call, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * The returned ticket goes through the same merge, so a canceled ticket stays cached with its
     * new state rather than being removed.
     */
    public void cancelTicket(final RetryCallback<LBTicket> callback, final String queueId, final String ticketId) {

        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                final Call<LBTicket> call = getApi().getAuthService().cancelTicket(clientId, queueId, ticketId);
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBTicket>(call) {
                    @Override
                    public void onSuccess(LBTicket ticket) {
                        callback.onSuccess(ticket);
                        storeTicket(ticket);
                    }
                });
            }
        });
    }

    /**
     * Sends only the new bookedFor. Only an accepted ticket is cached, because the refused path
     * never calls storeTicket.
     */
    public void updateTicket(final RetryCallback<LBTicket> callback, final String queueId, final String ticketId, final double bookedFor) {

        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                final Call<LBTicket> call = getApi().getAuthService().updateTicket(clientId, queueId, ticketId, new LBTicketRequest(bookedFor));
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBTicket>(call) {
                    @Override
                    public void onSuccess(LBTicket ticket) {
                        callback.onSuccess(ticket);
                        storeTicket(ticket);
                    }

                    @Override
                    public void onResponse(Call<LBTicket> call, Response<LBTicket> response) {
                        // A refused time (400) reaches the caller as an error ticket, as in bookTicket.
                        if (response.code() == 400 && response.body() == null) {
                            try {
                                callback.onSuccess(new LBTicket(getApi().getGson().fromJson(response.errorBody().string(), LBError.class)));
                            } catch (Exception e) {
                                // An unreadable error body gives the caller null.
                                callback.onSuccess(null);
                            }
                        } else {
                            super.onResponse(call, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * As with cancel, the caller is called first, then the confirmed ticket is merged into the
     * cache and a TicketChangedEvent is posted.
     */
    public void confirmTicket(final RetryCallback<LBTicket> callback, final String queueId, final String ticketId) {

        getApi().fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                final Call<LBTicket> call = getApi().getAuthService().confirmTicket(clientId, queueId, ticketId);
                AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBTicket>(call) {
                    @Override
                    public void onSuccess(LBTicket ticket) {
                        callback.onSuccess(ticket);
                        storeTicket(ticket);
                    }
                });
            }
        });
    }
}

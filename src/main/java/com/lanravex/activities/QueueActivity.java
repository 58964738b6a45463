/*
 * Shows the queues of the place passed in the intent and keeps them sorted as ticket and
 * queue-info events arrive. loadQueues fetches the list, replaces the shared queues list, hands it
 * to the adapter, requests a queue-info handler per queue and sorts. Event handlers re-sort only
 * for queues in that list. The order puts queues with an active ticket first, by ticket time, then
 * ranks the rest by info state, then by order and name. A tap opens the ticket, prequalification
 * or booking screen, and onStop and onBackPressed stop info refreshing for every queue held.
 */
package com.lanravex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.adapters.QueueAdapter;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueInfosUpdatedEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.QueueInfosHandler;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.misc.TranslationUtils;
import com.lanravex.ui.ListDividerDecoration;
import com.lanravex.ui.LinearLayoutManager;
import com.lanravex.ui.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;

public class QueueActivity extends BaseActivity {
    /**
     * Set from singletons in onCreate; loadQueues, the click handler and the comparators all go
     * through these two references.
     */
    LBClient sdk;
    QueueInfosManager queueInfosManager;

    QueueAdapter adapter;
    LBPlace place;
    /**
     * Shared by the adapter, the comparator and the lifecycle methods; loadQueues replaces the
     * reference, so the new list is passed to the adapter through setQueues. An empty list is what
     * makes onResume and onConnectivityChanged load again.
     */
    List<LBQueue> queues = new ArrayList<>();
    /**
     * timeEvent and track are called with this same label, so the tracked load event carries the
     * time between the two calls.
     */
    final String loadingLabel = "Loading queues";

    @Bind(R.id.list) RecyclerView list;
    @Bind(R.id.swipe) SwipeRefreshLayout swipe;
    @Bind(R.id.header) TextView header;

    /**
     * Delegates to compareWithTickets, so ticket and queue-info state is read anew on every sort.
     */
    Comparator<LBQueue> queueComparator= new Comparator<LBQueue>() {
        @Override
        public int compare(LBQueue q1, LBQueue q2) {
            return compareWithTickets(q1, q2);
        }
    };
    final String chooseQueueLabel = "Choose queue";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindLayout(R.layout.activity_main);

        setupSwipeRefresh();

        Intent intent = getIntent();
        // The place extra must be present: placeId is read on the next line and later by
        // loadQueues and the click handler.
        place = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_PLACE"));
        Log.d("Lanravex", "Getting queues for places : " + place.placeId);

        // Callers that just finished signing in set this flag to get a success message on arrival.
        if (intent.getBooleanExtra("com.lanravex.EXTRA_AUTH", false))
            Utils.showMessage(this, getString(R.string.success_auth));

        setupToolbarTitle(place.name);
        header.setText(getString(R.string.queue_header));

        sdk = LBClient.getInstance();
        queueInfosManager = QueueInfosManager.getInstance();
        setupList();

        // Starts the timer that trackChooseQueue ends when a queue with loaded infos is tapped.
        trackChooseQueueStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only when nothing is loaded yet, so coming back from a ticket or booking screen
        // keeps the current list; its info handlers, which onStop halted, refresh again.
        if (queues.size() == 0) {
            loadQueues();
        } else {
            startQueueInfoHandlers();
        }
    }

    void trackLoadStart() {
        LBClient.getInstance().getMixpanel().timeEvent(loadingLabel);
    }

    /**
     * Tracking errors are logged, not thrown, so a tracking failure cannot stop onSuccess from
     * updating the list.
     */
    void trackLoadEnd() {
        try {
            LBClient.getInstance().getMixpanel().track(loadingLabel);
        } catch (Exception e) {
            Log.e("Lanravex", "A tracking exception was caught: " + e.toString());
        }
    }

    void setupList() {
        list.setHasFixedSize(true);

        // Draws a 1-unit divider between rows, using the horizontal margin dimension as the
        // divider's inset.
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this, 1, getResources().getDimension(R.dimen.activity_horizontal_margin));
        list.addItemDecoration(itemDecoration);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        list.setLayoutManager(llm);

        adapter  = new QueueAdapter(this, queues);
        list.setAdapter(adapter);

        list.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Bounds check, because the tap position may no longer match the list if it was
                // replaced in the meantime.
                if (queues.size() > position && position >= 0) {
                    LBQueue q = queues.get(position);
                    // Copies the place name into the queue's place before the queue is parceled
                    // into the next screen.
                    q.place.name = place.name;

                    LBQueueInfos qInfos = queueInfosManager.getQueueInfos(q.queueId);
                    Intent i = null;

                    LBTicket t = TicketManager.getInstance().getTicket(q.queueId);
                    //if there is a ticket, go to ticket activity
                    if (t != null && t.state != LBTicket.State.CANCELED && t.state != LBTicket.State.DONE) {
                        i = new Intent(QueueActivity.this, TicketActivity.class);
                        i.putExtra("com.lanravex.EXTRA_TICKET", Parcels.wrap(t));
                    } else if (qInfos != null) {
                        trackChooseQueue(q.placeId, q.queueId);
                        // The popup shows only if the queue is open, full and its config asks for
                        // it; a full queue without that flag, or a closed queue, leaves i null, so
                        // no screen starts.
                        if (qInfos.opened && qInfos.full && qInfos.config.showPopupOnFullQueue) {
                            //display a popup to say the queue is full
                            if (!isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(QueueActivity.this);
                                builder.setMessage("test");
                                String message = TranslationUtils.getTranslation(qInfos.config.translations, "mobile.view.showPopupOnFullQueue");
                                // Falls back to the bundled string when the config has no
                                // translation or an empty one for this key.
                                if (message == null || message.isEmpty())
                                    message = getString(R.string.showPopupOnFullQueue);
                                builder.setMessage(message);
                                builder.setTitle(getString(R.string.app_name_complete));
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close dialog
                                    }
                                });
                                builder.show();
                            }
                        } else if (qInfos.opened && !qInfos.full) {
                            // With more than one appointment type the user picks one on the
                            // prequalification screen; otherwise booking starts directly with the
                            // first type.
                            if (qInfos.config.appointmentTypes.size() > 1) {
                                i = new Intent(QueueActivity.this, PrequalificationActivity.class);
                            } else {
                                i = new Intent(QueueActivity.this, BookingActivity.class);
                                i.putExtra("com.lanravex.EXTRA_TYPE", Parcels.wrap(qInfos.config.appointmentTypes.get(0)));
                            }

                            i.putExtra("com.lanravex.EXTRA_CONFIG", Parcels.wrap(qInfos.config));
                        }
                    }
                    // Every screen started from here also receives the tapped queue.
                    if (i != null) {
                        i.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(q));
                        startActivity(i);
                    }
                }
            }
        }));
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops info refreshing for each listed queue, the same as onStop does.
        for (LBQueue queue : queues)
            queueInfosManager.stopRefreshing(queue.queueId);
    }

    void setupSwipeRefresh() {
        swipe.setColorSchemeResources(R.color.colorPrimary);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadQueues();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    void loadQueues() {
        trackLoadStart();

        // Posted to the view so the spinner change runs on the UI thread after the layout is
        // ready, including on the first load from onResume.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(true);
            }
        });
        sdk.fetchQueues(new RetryCallback<List<LBQueue>>() {
            @Override
            public void onSuccess(List<LBQueue> response) {
                trackLoadEnd();
                // Order matters: replace the list and give it to the adapter, stop the spinner,
                // request info handlers, then sort and notify.
                queues = response;
                adapter.setQueues(queues);
                swipe.post(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setRefreshing(false);
                    }
                });
                startQueueInfoHandlers();
                sortAndRefresh();
            }

            @Override
            public void onFailure(Call<List<LBQueue>> call, Throwable t) {
                // On failure the spinner stops and the list is left unchanged; if it is still
                // empty, onResume or a reconnection will try again.
                swipe.post(new Runnable() {
                    @Override
                    public void run() {
                        swipe.setRefreshing(false);
                    }
                });
                if (!isFinishing()) {
                    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(QueueActivity.this).create();
                    dialog.setTitle(getString(R.string.Error));
                    dialog.setMessage(getString(R.string.NoConnectionLoadingQueue));
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                }
            }
        }, place.placeId);
    }

    /**
     * Asks the manager for a handler per queue; onResume relies on this to restart the refreshing
     * that onStop halted.
     */
    void startQueueInfoHandlers() {
        for (LBQueue queue : queues)
            queueInfosManager.getHandler(queue.queueId);
    }

    @Subscribe
    public void onQueueInfosUpdate(QueueInfosUpdatedEvent event) {
        // Events for queues not in this list are ignored. A matching update also stops the
        // spinner, since fresh infos have arrived.
        if (hasQueue(event.queueId)) {
            swipe.post(new Runnable() {
                @Override
                public void run() {
                    swipe.setRefreshing(false);
                }
            });
            sortAndRefresh();
        }
    }

    void sortAndRefresh() {
        // Sorts in place with the ticket-aware comparator, then redraws all rows.
        Collections.sort(queues, queueComparator);
        adapter.notifyDataSetChanged();
    }

    /**
     * Active tickets go first. For example, a ticket on q1 and none on q2 gives -1. Two active
     * tickets are ordered by the later of bookedFor and estimatedFor, earliest first:
     * max(100,130)=130 against 120 gives 1, so q2 comes first. Equal times fall back to order and
     * name, and queues without tickets are ranked by compareQueues.
     */
    int compareWithTickets(LBQueue q1, LBQueue q2) {
        int result = 0;

        LBTicket t1 = TicketManager.getInstance().getTicket(q1.queueId);
        LBTicket t2 = TicketManager.getInstance().getTicket(q2.queueId);
        boolean haveTicket1 = t1 != null && DateTimeUtils.isActive(t1);
        boolean haveTicket2 = t2 != null && DateTimeUtils.isActive(t2);

        if (haveTicket1 != haveTicket2) {
            result = haveTicket1 ? -1 : 1;
        } else if (haveTicket1) {
            double fdate1 = Math.max(t1.bookedFor, t1.estimatedFor);
            double fdate2 = Math.max(t2.bookedFor, t2.estimatedFor);

            if (fdate1 == fdate2)
                result = compareByOrderAndName(q1, q2);
            else
                result = fdate1 > fdate2 ? 1 : -1;
        } else {
            result = compareQueues(q1, q2);
        }
        return result;
    }

    /**
     * Queues with a handler come before those without, then queues with infos before those
     * without, then higher infosRank first. For example, open with room (3) against closed (1): 3
     * <= 1 is false, giving -1, so q1 comes first. Ties at any level fall back to
     * compareByOrderAndName.
     */
    int compareQueues(LBQueue q1, LBQueue q2) {
        int result = 1;
        QueueInfosHandler h1 = queueInfosManager.getHandler(q1.queueId);
        QueueInfosHandler h2 = queueInfosManager.getHandler(q2.queueId);
        if (h1 != null && h2 != null) {
            LBQueueInfos i1 = queueInfosManager.getQueueInfos(q1.queueId);
            LBQueueInfos i2 = queueInfosManager.getQueueInfos(q2.queueId);
            if (i1 != null && i2 != null) {
                int irank1 = infosRank(i1);
                int irank2 = infosRank(i2);

                if (irank1 == irank2) {
                    result = compareByOrderAndName(q1, q2);
                } else {
                    result = irank1 <= irank2 ? 1 : -1;
                }
            } else if (i1 == i2) {
                result = compareByOrderAndName(q1, q2);
            } else {
                result = i1 != null ? -1 : 1;
            }
        } else if (h1 == h2) {
            result = compareByOrderAndName(q1, q2);
        } else {
            result = h1 != null ? -1 : 1;
        }
        return result;
    }

    /**
     * Maps info state to a rank: null 0, closed 1, open but full 2, open with room 3.
     */
    int infosRank(LBQueueInfos infos) {
        return infos == null ? 0 : (!infos.opened ? 1 : (infos.full ? 2 : 3));
    }

    /**
     * If either order is -1 or both orders are equal, names are compared ignoring case; otherwise
     * the lower order comes first, for example 2 against 5 gives -1.
     */
    int compareByOrderAndName(LBQueue q1, LBQueue q2) {
        if (q1.order == -1 || q2.order == -1 || q1.order == q2.order)
            return q1.name.compareToIgnoreCase(q2.name);
        else
            return q1.order > q2.order ? 1 : -1;
    }

    @Override
    @Subscribe
    public void onTicketUpdate(TicketChangedEvent event) {
        super.onTicketUpdate(event);

        // After the base handling, re-sorts only if the changed ticket belongs to a listed queue,
        // since a ticket's activity moves its queue to the top.
        if (hasQueue(event.ticket.queueId))
            sortAndRefresh();
    }

    boolean hasQueue(String queueId) {
        for (LBQueue queue : queues)
            if (queue.queueId.equals(queueId))
                return true;
        return false;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Reloads on reconnection only when nothing has been loaded yet; a list that is already
        // shown is kept.
        if (isConnected && queues.size() == 0)
            loadQueues();
    }

    void trackChooseQueueStart() {
        LBClient.getInstance().getMixpanel().timeEvent(chooseQueueLabel);
    }

    void trackChooseQueue(String placeId, String queueId) {
        // Errors from building the JSON properties or from tracking are logged, not thrown, so the
        // tap still opens the next screen.
        try {
            JSONObject props = new JSONObject();
            props.put("Queue id", queueId);
            props.put("Place id", placeId);
            LBClient.getInstance().getMixpanel().track(chooseQueueLabel, props);
        } catch (Exception e) {
            Log.e("Lanravex", "A tracking exception was caught: " + e.toString());
        }
    }

    @Override
    protected void onStop() {
        Log.d("Lanravex", "Stop queues infos handlers");
        // Halts info refreshing for every listed queue while the screen is hidden; onResume
        // restarts it through startQueueInfoHandlers.
        for (LBQueue queue : queues)
            queueInfosManager.stopRefreshing(queue.queueId);

        super.onStop();
    }
}

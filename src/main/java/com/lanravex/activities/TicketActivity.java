/*
 * Shows one ticket in one queue and keeps it in step with the server and with bus events. onCreate
 * reads the ticket, appointment type, booking time and group size from the intent, then resolves
 * the queue, either from the intent or by fetching it. Once that queue's config is cached,
 * updateView runs a single time and does one of three things: it shows the ticket that was passed
 * in, creates a new ticket, or updates the stored one. Server responses and TicketChangedEvents
 * all redraw the card through showTicket. State-specific visuals, vibration, tracking and
 * navigation happen only when the state differs from the last one drawn. Queue-info refreshing is
 * stopped in onStop.
 */
package com.lanravex.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueInfosUpdatedEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBViewSwitch;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.QueueInfosHandler;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.misc.TranslationUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;
import org.parceler.Parcels;

import pl.droidsonroids.gif.GifImageView;

public class TicketActivity extends BaseActivity {

    @Bind(R.id.ticket_time)
    TextView time;

    @Bind(R.id.ticket_number)
    TextView ticketNumber;

    @Bind(R.id.ticket_people)
    TextView numberPeople;

    @Bind(R.id.ticket)
    View ticketView;

    @Bind(R.id.bell)
    GifImageView bell;

    @Bind(R.id.ticket_top)
    View ticketTop;

    @Bind(R.id.ticket_top_text)
    TextView ticketTopText;

    @Bind(R.id.ticket_date)
    TextView ticketDate;

    @Bind(R.id.timeline)
    ImageView timeline;

    @Bind(R.id.confirm)
    Button confirm;

    @Bind(R.id.report)
    Button report;

    @Bind(R.id.cancel)
    Button cancel;

    LBClient sdk;
    QueueInfosManager queueInfosManager;

    LBQueue queue;
    LBTicket ticket;
    LBAppointmentType appointmentType;
    /**
     * -1 when the intent has no booking time; passed unchanged to createAppointmentTicket and
     * updateTicket.
     */
    double bookedFor;
    /**
     * 0 when the intent has no group size; used only by createTicket.
     */
    int peopleCount;
    QueueInfosHandler queueInfosRefresher;

    /**
     * Set by onReport and consumed by onResume, so the ticket is refetched exactly once after the
     * booking screen is left.
     */
    boolean returningFromReport = false;

    @Bind(R.id.buttons)
    View buttons;

    Vibrator vibrator;

    /**
     * Lets updateView do its create/show work only once, even though it is called again on every
     * QueueInfosUpdatedEvent for this queue.
     */
    boolean firstRefresh = true;
    /**
     * onTicketUpdate ignores ticket events until showTicket has run at least once.
     */
    boolean ticketShown = false;
    /**
     * Starts at -1, which matches no state ordinal, so the first showTicket always applies the
     * state visuals.
     */
    int lastStateOrdinal = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();

        bindLayout(R.layout.activity_ticket);

        sdk = LBClient.getInstance();
        queueInfosManager = QueueInfosManager.getInstance();

        ticket = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_TICKET"));
        appointmentType = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_TYPE"));

        bookedFor = intent.getDoubleExtra("com.lanravex.EXTRA_BOOKED_FOR", -1d);
        peopleCount = intent.getIntExtra("com.lanravex.EXTRA_PEOPLE", 0);

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        // When the intent carries the queue, this callback runs synchronously inside fetchQueue;
        // otherwise it runs when the network fetch returns.
        fetchQueue(new RetryCallback<LBQueue>() {

            @Override
            public void onSuccess(LBQueue response) {
                queue = response;
                queueInfosRefresher=queueInfosManager.getHandler(queue.queueId);
                setupToolbarSubtitle(queue.place.name, queue.name);

                // The config comes from the queue-info cache; if it is not there yet nothing is
                // drawn now, and onQueueInfosUpdate calls updateView once it arrives.
                if (getConfig() != null) {

                    updateView();

                    // Each translated label replaces the layout's default text only when it is
                    // non-null and non-empty.
                    String confirmText = TranslationUtils.getTranslation(getConfig().translations, "mobile.view.confirm");
                    if (confirmText != null && !confirmText.isEmpty())
                        confirm.setText(confirmText);

                    String cancelText = TranslationUtils.getTranslation(getConfig().translations, "mobile.view.cancel");
                    if (cancelText != null && !cancelText.isEmpty())
                        cancel.setText(cancelText);

                    String reportText = TranslationUtils.getTranslation(getConfig().translations, "mobile.view.report");
                    if (reportText != null && !reportText.isEmpty())
                        report.setText(reportText);
                }
            }
        }, intent);

        finishOnTicketOpen = true;
    }

    /**
     * Returns null while no infos are cached for the queue. queue must already be set, because its
     * queueId is read unguarded.
     */
    LBConfig getConfig() {
        LBQueueInfos infos = queueInfosManager.getQueueInfos(queue.queueId);
        return infos != null ? infos.config : null;
    }

    @Subscribe
    public void onQueueInfosUpdate(QueueInfosUpdatedEvent event) {
        // queue is null until fetchQueue delivers it, so events arriving before then are dropped.
        if (queue != null && queue.queueId.equals(event.queueId))
            updateView();
    }

    /**
     * Chooses how the ticket first appears. With a ticket from the intent, it is shown at once and
     * then refetched. Without one, the stored ticket for the queue is used: if there is none, or
     * it is DONE or CANCELED, a new ticket is created; any other state (e.g. BOOKED) is updated
     * with bookedFor.
     */
    private void updateView() {
        if (getConfig() != null) {
            if (firstRefresh) {
                LBConfig config = getConfig();
                if (config.groupLimit == 1)
                    numberPeople.setVisibility(View.GONE);
                updateButtons();

                if (ticket != null) {
                    // An appointment type passed in the intent wins; otherwise it is looked up in
                    // the config by the ticket's type key.
                    if (appointmentType == null)
                        appointmentType = config.getAppointmentType(ticket.appointmentType);
                    // Shows the intent's copy with the slide-in first; refreshTicket later redraws
                    // it with server data and without animation.
                    showTicket(true);
                    refreshTicket();
                } else {
                    ticket = TicketManager.getInstance().getTicket(queue.queueId);
                    if (ticket == null || ticket.state == LBTicket.State.DONE || ticket.state == LBTicket.State.CANCELED)
                        createTicket();
                    else
                        updateTicket();
                }
                // Cleared even if the create or update request later fails, so a failure never
                // triggers a second attempt from here.
                firstRefresh = false;
            }
        }
    }

    /**
     * Uses the EXTRA_QUEUE queue when the intent carries one; otherwise it fetches the queue by
     * the ticket's queueId, so that path requires ticket to be set.
     */
    void fetchQueue(final RetryCallback<LBQueue> callback, Intent intent) {

        final LBQueue queue = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_QUEUE"));

        if (queue != null) {
            callback.onSuccess(queue);
        } else {
            sdk.fetchQueue(new RetryCallback<LBQueue>() {

                @Override
                public void onSuccess(LBQueue response) {
                    callback.onSuccess(response);
                }

            }, ticket.queueId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("Lanravex", "Restart Handler timer for refresh QueueInfos data");
        // The handler returned is discarded; per the log line this call restarts the queue-info
        // refresh that onStop stops.
        if (queue != null)
            queueInfosManager.getHandler(queue.queueId);
        // The booking screen may have changed the ticket, so it is refetched once on return.
        if (returningFromReport) {
            returningFromReport = false;
            refreshTicket();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean ret;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    @OnClick(R.id.cancel)
    void onCancel() {
        showCancelDialog();
    }

    @OnClick(R.id.confirm)
    void onConfirm() {
        confirmTicket();
    }

    /**
     * Sends the new booking time for an existing ticket. A null response, or one carrying an
     * error, shows a blocking dialog whose OK leaves the screen.
     */
    void updateTicket() {
        sdk.updateTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(LBTicket response) {
                if(response!=null){
                    if (response.error == null) {
                        ticket = response;
                        showTicket(true);
                    }else{
                        switch (response.error) {
                            case "PLACE_TICKET_DELAY_EXCEEDED":
                                // The delay message formats placeTicketsDelay plus 1000, e.g.
                                // 59000 becomes 60000 before DateTimeUtils formats it.
                                showErrorDialog(getString(R.string.delay_error, DateTimeUtils.formatDuration(TicketActivity.this, queue.placeTicketsDelay + 1000L)));
                                break;
                            default:
                                Log.i("MY_LOG", "SHOW ERROR");
                                showErrorDialog(getString(R.string.timeslot_error));
                                break;
                        }
                    }
                }else{
                    showErrorDialog(getString(R.string.timeslot_error));
                }

                }
        }, queue.queueId, ticket.ticketId, bookedFor);
    }

    /**
     * Checks the ticket in; successful responses replace the ticket and redraw it with the
     * slide-in, and errors are handled as in updateTicket.
     */
    void confirmTicket() {

        sdk.checkInTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(LBTicket response) {
                if(response!=null){
                    if (response.error == null) {
                        ticket = response;
                        showTicket(true);
                    }else{
                        switch (response.error) {
                            case "PLACE_TICKET_DELAY_EXCEEDED":
                                showErrorDialog(getString(R.string.delay_error, DateTimeUtils.formatDuration(TicketActivity.this, queue.placeTicketsDelay + 1000L)));
                                break;
                            default:
                                Log.i("MY_LOG", "SHOW ERROR");
                                showErrorDialog(getString(R.string.timeslot_error));
                                break;
                        }
                    }
                }else{
                    showErrorDialog(getString(R.string.timeslot_error));
                }

            }
        }, queue.queueId, ticket.ticketId);
    }

    /**
     * Creates a ticket from bookedFor, peopleCount and appointmentType; on success it is stored in
     * ticket and shown, and errors are handled as in updateTicket.
     */
    void createTicket() {
        sdk.createAppointmentTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(LBTicket response) {
                if(response!=null){

                    if (response.error == null) {
                        ticket = response;
                        showTicket(true);
                    }else{
                        switch (response.error) {
                            case "PLACE_TICKET_DELAY_EXCEEDED":
                                showErrorDialog(getString(R.string.delay_error, DateTimeUtils.formatDuration(TicketActivity.this, queue.placeTicketsDelay + 1000L)));
                                break;
                            default:
                                Log.i("MY_LOG", "SHOW ERROR");
                                showErrorDialog(getString(R.string.timeslot_error));
                                break;
                        }
                    }
                }else{
                    showErrorDialog(getString(R.string.timeslot_error));
                }
            }
        }, queue.queueId, bookedFor, peopleCount, appointmentType);
    }

    /**
     * Button bar rules: with both report and cancel enabled, everything stays visible; with both
     * disabled, the whole bar is hidden but keeps its space; with only one enabled, the other
     * button is removed from the layout.
     */
    void updateButtons() {

        LBConfig config = getConfig();
        if (config != null) {

            if (config.reportEnabled == config.cancelEnabled) {
                if (!config.reportEnabled) {
                    buttons.setVisibility(View.INVISIBLE);
                }
            }else{
                if(!config.reportEnabled){
                    report.setVisibility(View.GONE);
                }else {
                    cancel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refetches by the current ticket's ids and redraws without the slide-in. ticket must be
     * non-null before the call.
     */
    void refreshTicket() {
        sdk.fetchTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(LBTicket response) {
                ticket = response;
                Log.i("MY_LOG","refreshed ticket "+response.state);
                showTicket(false);
            }
        }, ticket.queueId, ticket.ticketId);
    }

    /**
     * Any exception while building the properties or tracking is logged and swallowed, so
     * analytics never interrupts the cancel flow.
     */
    void trackTicketCanceled(){
        try{
            JSONObject props = new JSONObject();
            props.put("Place id", queue.placeId);
            props.put("Queue id", queue.queueId);
            // The state is sent as its enum ordinal, not its name.
            props.put("State", ticket.state.ordinal());

            MixpanelAPI tracker = LBClient.getInstance().getMixpanel();
            tracker.getPeople().increment("Tickets canceled", 1.0);
            tracker.track("Ticket canceled", props);
        }catch (Exception e){
            Log.i("MY_LOG","tracking exception "+e.toString());
        }
    }

    /**
     * finished true records "Done", false records "Cancel".
     */
    void trackTicketEnd(boolean finished){
        try{
            JSONObject props = new JSONObject();
            props.put("Place id", queue.placeId);
            props.put("Queue id", queue.queueId);
            props.put("State", ticket.state.ordinal());
            props.put("End", finished ? "Done" : "Cancel");

            MixpanelAPI tracker = LBClient.getInstance().getMixpanel();
            tracker.track("Ticket end", props);
        }catch (Exception e){
            Log.i("MY_LOG","tracking exception "+e.toString());
        }
    }

    /**
     * Redraws the card from ticket. firstLaunch adds the slide-in and enables report.
     */
    void showTicket(boolean firstLaunch) {

        ticketView.setVisibility(View.VISIBLE);
        if (firstLaunch) {
            // The card slides down from one card height above over 1000 ms; if it has not been
            // measured yet, its height is 0 and no movement is seen.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(ticketView, "translationY", -ticketView.getHeight(), 0);
            slideIn.setDuration(1000);
            slideIn.start();

            report.setEnabled(true);
        }

        ticketShown = true;

        ticketNumber.setText(ticket.label);

        // Outside TO_CONFIRM the confirm button is removed. Inside TO_CONFIRM the config flag
        // either shows it or keeps its space while hiding it.
        if (ticket.state != LBTicket.State.TO_CONFIRM) {
            confirm.setVisibility(View.GONE);

            if (getConfig() != null && getConfig().groupLimit != 1) {
                numberPeople.setVisibility(View.VISIBLE);
                // E.g. groupSize 3 gives "3 " followed by the plural resource text chosen for 3.
                numberPeople.setText(String.format("%d %s", ticket.groupSize, getResources().getQuantityString(R.plurals.group_size_people, ticket.groupSize)));
            }
        } else {
            if (getConfig().mShowConfirmButtonInToConfirmState)
                confirm.setVisibility(View.VISIBLE);
            else
                confirm.setVisibility(View.INVISIBLE);
            numberPeople.setVisibility(View.GONE);
        }

        // Cancel and report stay available only while the ticket can still change; IN_PROGRESS,
        // DONE and CANCELED hide the bar.
        if (ticket.state != LBTicket.State.IN_PROGRESS && ticket.state != LBTicket.State.DONE && ticket.state != LBTicket.State.CANCELED) {
            buttons.setVisibility(View.VISIBLE);
        } else {
            buttons.setVisibility(View.INVISIBLE);
        }

        updateTimeLabels();

        LBViewSwitch.ViewType mode = DateTimeUtils.getViewType(ticket, getConfig());

        // Repeated updates in the same state do not vibrate again, track again or reopen the share
        // screen; e.g. two CALLED events vibrate once.
        if (ticket.state.ordinal() != lastStateOrdinal) {

            // NO_SHOW is counted and then drawn like CALLED. DONE records the end and leaves for
            // the share screen. States not listed here, such as CANCELED, get only the top-text
            // update.
            switch (ticket.state) {
                case CALLED:
                case ON_HOLD:
                    showCalledState();
                    break;
                case NO_SHOW:
                    trackNoShow();
                    showCalledState();
                    break;
                case IN_PROGRESS:
                    showInProgressState();
                    break;
                case DONE:
                    trackTicketEnd(true);
                    openShareScreen();
                    break;
                case BOOKED:
                    showForecastState();
                    break;
                case TO_CONFIRM:
                    showConfirmState();
                    break;
                case ALERTED:
                    showSoonState(mode);
                    break;
            }

            // Runs after the state method so a configured translation overrides the default top
            // text it set.
            updateTopText(mode);
            lastStateOrdinal = ticket.state.ordinal();
        }
    }

    void trackNoShow(){
        LBClient.getInstance().getMixpanel().getPeople().increment("Tickets no show", 1.0);
    }

    @OnClick(R.id.report)
    void onReport() {
        // Set before starting the booking screen so onResume refetches the ticket when the user
        // comes back.
        returningFromReport = true;
        Intent i = new Intent(this, BookingActivity.class);
        i.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(queue));
        i.putExtra("com.lanravex.EXTRA_CONFIG", Parcels.wrap(getConfig()));
        i.putExtra("com.lanravex.EXTRA_TICKET", Parcels.wrap(ticket));
        i.putExtra("com.lanravex.EXTRA_TYPE", Parcels.wrap(appointmentType));
        startActivity(i);
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, and its OK button leaves this
     * screen. It is skipped while the activity is finishing, when no window can be shown.
     */
    void showErrorDialog(String error){
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(error);
        builder.setTitle(getString(R.string.app_name));

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.setCancelable(false);

        if (!isFinishing()) {
            builder.show();
        }

    }

    /**
     * Yes cancels the ticket on the server and navigates only in the success callback. With no
     * ticket, it goes straight to the place screen. No just closes the dialog.
     */
    void showCancelDialog() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.dialog_cancel));
        builder.setTitle(getString(R.string.app_name));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (ticket != null) {
                    sdk.cancelTicket(new RetryCallback<LBTicket>() {
                        // The callback parameter shadows the field and is not read; the tracking
                        // calls use the field, i.e. the ticket's state before the cancel.
                        @Override
                        public void onSuccess(LBTicket ticket) {
                            trackTicketCanceled();
                            trackTicketEnd(false);
                            openPlaceScreen();
                        }
                    }, queue.queueId, ticket.ticketId);
                } else {
                    openPlaceScreen();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    void showForecastState() {

        // Only the ALERTED and called-family states vibrate; forecast, confirm and in-progress
        // pass false.
        applyState(R.drawable.bell_sleep, R.string.forecast, R.color.colorPrimary, R.drawable.timeline_blue, false);

    }

    void showConfirmState() {

        applyState(R.drawable.bell_happy, R.string.confirm_top_ticket, R.color.turquoise, R.drawable.timeline_turquoise, false);

    }

    void showSoonState(LBViewSwitch.ViewType mode) {

        // TIMELEFT mode selects the wording that includes the remaining time.
        applyState(R.drawable.bell_happy, mode.equals(LBViewSwitch.ViewType.TIMELEFT) ? R.string.soon_time : R.string.soon, R.color.turquoise, R.drawable.timeline_turquoise, true);

    }

    void showCalledState() {

        // A ticket called without an endpoint gets text that names no counter.
        applyState(R.drawable.bell_ring, ticket.endpoint == null ? R.string.called_no_endpoint : R.string.called, R.color.green, R.drawable.timeline_green, true);

    }

    void showInProgressState() {

        applyState(R.drawable.bell_ring, R.string.in_progress, R.color.green, R.drawable.timeline_green, false);

    }

    void openShareScreen() {
        Intent i = new Intent(this, ShareActivity.class);
        i.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(queue));
        // Clearing the task removes this screen from the back stack, so back does not return to a
        // finished ticket.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Sets bell image, header color, timeline image and default header text together, then
     * vibrates for 500 ms when asked.
     */
    void applyState(int bellState, int topText, int topColor, int timeline, boolean vibrate) {

        bell.setImageResource(bellState);
        ticketTop.setBackgroundColor(ContextCompat.getColor(this, topColor));
        this.timeline.setImageResource(timeline);
        ticketTopText.setText(getString(topText));

        if (vibrate) {
            vibrator.vibrate(500);
        }
    }

    void updateTopText(LBViewSwitch.ViewType mode) {

        String topText = null;

        if (getConfig() != null) {

            // translation keys spell the TO_CONFIRM state without the underscore
            String stateText = ticket.state.name().toLowerCase();
            if (stateText.equals("to_confirm"))
                stateText = "toconfirm";
            // The key combines the lower-cased state and the mode's string form, e.g. state CALLED
            // gives "mobile.view.ticket.called." followed by the mode.
            topText = TranslationUtils.getTranslation(getConfig().translations, "mobile.view.ticket." + stateText + "." + mode);
        }

        // With no translation for the key, the text set by applyState stays.
        if (topText != null)
            ticketTopText.setText(topText);
    }

    void updateTimeLabels() {

        String t;

        // States missing from the cases below (DONE, CANCELED) leave both labels as they are.
        switch (ticket.state) {
            case TO_CONFIRM:
                ticketDate.setVisibility(View.GONE);
                t = "";
                time.setText(t);
                break;
            case BOOKED:
            case ALERTED:
                String statusText = DateTimeUtils.getStatusText(this, ticket, getConfig());

                // Splits on LF or CRLF: "12:30\nTomorrow" puts "12:30" in time and shows
                // "Tomorrow" as the date; a single line hides the date, and lines after the second
                // are dropped.
                String s[] = statusText.split("\\r?\\n");

                if (s.length > 1) {
                    ticketDate.setText(s[1]);
                    ticketDate.setVisibility(View.VISIBLE);
                } else {
                    ticketDate.setVisibility(View.GONE);
                }

                time.setText(s[0]);
                break;
            case CALLED:
            case ON_HOLD:
            case NO_SHOW:
                ticketDate.setVisibility(View.GONE);

                if (ticket.endpoint != null && ticket.endpoint.name != null) {
                    t = ticket.endpoint.name;

                   // Names over 10 characters get two lines, broken after the slash: "Counter 4 /
                   // Room B" becomes "Counter 4 /" and "Room B".
                   if (ticket.endpoint.name.length() > 10) {
                       time.setMaxLines(2);
                       t = t.replace(" / ", " /\n");
                    }
                    time.setText(t);
                }else{
                    t = "";
                    time.setText(t);
                }
                    break;
            case IN_PROGRESS:
                ticketDate.setVisibility(View.GONE);
                t = "";
                time.setText(t);
                break;
            default:
                break;
        }
    }

    @Override
    @Subscribe
    public void onTicketUpdate(TicketChangedEvent event) {
        super.onTicketUpdate(event);
        // Only events for the ticket on screen count, and only after it has first been shown.
        if (ticket != null && event.ticket.ticketId.equals(ticket.ticketId) && ticketShown) {
            // A cancel from elsewhere leaves for the place screen; any other change redraws
            // without the slide-in.
            if(event.ticket.state==LBTicket.State.CANCELED)
                openPlaceScreen();
            else{
                ticket = event.ticket;
                showTicket(false);
            }
        }
    }

    @Override
    void openTicket(LBTicket ticket) {
        // Ignores requests to open the ticket already shown; this.ticket must be non-null here.
        if (!ticket.ticketId.equals(this.ticket.ticketId)) {
            super.openTicket(ticket);
        }
    }

    void openPlaceScreen(){
        Intent i = new Intent(this, PlaceActivity.class);
        // Clears the task like openShareScreen, so back cannot return to a canceled ticket.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onStop() {
        Log.v("Lanravex", "Stop Handler timer for refresh QueueInfos data");
        // Stops the refresh that onResume restarts; skipped while the queue is still unresolved.
        if (queue != null)
            queueInfosManager.stopRefreshing(queue.queueId);

        super.onStop();
    }
}

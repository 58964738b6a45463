/*
 * Tests the ticket screen from booking to the end of the visit: booking and rescheduling through
 * the booking screen, confirming and cancelling, refused bookings, and the desk's state changes
 * reaching an open screen. A ticket is taken by fetching a queue and its config, building the
 * booking screen with those extras and tapping take ticket, then building the ticket screen from
 * the intent that started. The test server's desk sets the ticket's state, and live() moves the
 * main looper's clock on so the poller pulls that change. Checks read the views, the dialogs shown
 * so far and the ticket TicketManager keeps for the queue.
 */
package com.lanravex.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.BookingActivity;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.ShareActivity;
import com.lanravex.activities.TicketActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The ticket screen, opened as the booking screen opens it, followed live through the desk. */
public class TicketActivityTest extends AppTest {

    /** The extras QueueActivity hands the booking screen (queue with one appointment type). */
    static Intent queueExtras(String queueId) throws Exception {
        // A one-slot array lets the anonymous callback hand its result out, since it can only
        // capture final locals.
        final LBQueue[] q = new LBQueue[1];
        LBClient.getInstance().fetchQueue(new RetryCallback<LBQueue>() {
            @Override public void onSuccess(LBQueue r) { q[0] = r; }
        }, queueId);
        // The config comes from QueueInfosManager, so the wait also covers the infos being there,
        // not only the fetched queue.
        await(() -> q[0] != null && QueueInfosManager.getInstance().getQueueInfos(queueId) != null);
        LBConfig config = QueueInfosManager.getInstance().getQueueInfos(queueId).config;
        return new Intent().putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(q[0]))
                .putExtra("com.lanravex.EXTRA_CONFIG", Parcels.wrap(config))
                .putExtra("com.lanravex.EXTRA_TYPE", Parcels.wrap(config.appointmentTypes.get(0)));
    }

    /** What the booking screen's take ticket starts, after a tap on + and the picker at `pick`. */
    static Intent takeTicket(Intent extras, boolean plus, int pick) throws Exception {
        BookingActivity b = Robolectric.buildActivity(BookingActivity.class, extras).setup().get();
        await(() -> b.findViewById(R.id.take_ticket).isEnabled());
        // One tap on + raises the party by one, which is why the group test later shows "2
        // people".
        if (plus) b.findViewById(R.id.plus).performClick();
        // ButterKnife takes one click until the main looper runs
        shadowOf(Looper.getMainLooper()).idle();
        // pick 0 leaves the picker as it is; a value above 0 picks another entry, e.g. 3 for a
        // later slot when rescheduling.
        if (pick > 0) ((NumberPicker) b.findViewById(R.id.picker)).setValue(pick);
        b.findViewById(R.id.take_ticket).performClick();
        // The booking screen's take ticket starts the ticket screen, and this returns that intent
        // with its booking extras.
        return shadowOf(b).getNextStartedActivity();
    }

    static TicketActivity open(Intent i) { return Robolectric.buildActivity(TicketActivity.class, i).setup().get(); }

    /** Awaits while the main looper's clock runs on, so the poller pulls. */
    static void live(Callable<Boolean> condition) throws Exception {
        await(() -> {
            // Each check first moves the looper clock on 500 ms, so timers such as the poller's
            // fire while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }

    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        // The condition ignores the screen and turns true only after 1.5 s of real time, during
        // which the clock keeps moving and late dialogs or screens can appear.
        live(() -> System.currentTimeMillis() > end);
    }

    /** The messages of the dialogs shown so far. */
    static List<String> dialogs() {
        List<String> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = (TextView) d.findViewById(android.R.id.message);
            // A dialog with no message view adds null, so the list still has one entry for each
            // dialog shown.
            list.add(m != null ? m.getText().toString() : null);
        }
        return list;
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static int visibility(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    static int bell(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.bell)).getDrawable()).getCreatedFromResId();
    }

    /** The started screen's class if it starts in a fresh task. */
    static String freshTask(Intent i) {
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set: an intent with only NEW_TASK gives null here.
        return (i.getFlags() & fresh) == fresh ? i.getComponent().getClassName() : null;
    }

    static LBTicket stored(String queueId) { return TicketManager.getInstance().getTicket(queueId); }

    @Test
    public void bookingFromTheBookingScreenShowsTheBookedTicket() throws Exception {
        TicketActivity a = open(takeTicket(queueExtras("q-simple-group"), true, 0));
        await(() -> !text(a, R.id.ticket_number).isEmpty());

        assertEquals(stored("q-simple-group").label, text(a, R.id.ticket_number));
        // The remaining wait is shown in minutes, e.g. "12 min"; the text itself is the failure
        // message.
        assertTrue(text(a, R.id.ticket_time), text(a, R.id.ticket_time).matches("\\d+ min"));
        assertEquals(View.GONE, visibility(a, R.id.ticket_date));
        assertEquals("2 people", text(a, R.id.ticket_people));
        assertEquals("Your turn in", text(a, R.id.ticket_top_text));
        assertEquals(R.drawable.bell_sleep, bell(a));
        assertEquals(View.GONE, visibility(a, R.id.confirm));
        assertEquals("Change time", text(a, R.id.report));
    }

    @Test
    public void rescheduleThroughReportShowsTheNewTime() throws Exception {
        TicketActivity a = open(takeTicket(queueExtras("q-planned-solo"), false, 0));
        await(() -> !text(a, R.id.ticket_time).isEmpty());
        String before = text(a, R.id.ticket_time);

        a.findViewById(R.id.report).performClick();
        // Report starts the booking screen again, and picking entry 3 asks for a different time,
        // carried as EXTRA_BOOKED_FOR.
        Intent i = takeTicket(shadowOf(a).getNextStartedActivity(), false, 3);
        double wished = i.getDoubleExtra("com.lanravex.EXTRA_BOOKED_FOR", -1);
        TicketActivity b = open(i);
        // The stored ticket must hold exactly the wished time before the new screen's time is
        // compared with the old one.
        await(() -> stored("q-planned-solo").bookedFor == wished && !text(b, R.id.ticket_time).isEmpty());
        assertNotEquals(before, text(b, R.id.ticket_time));
    }

    @Test
    public void confirmInToConfirmThenCancelAsksAndOpensPlaces() throws Exception {
        TicketActivity a = open(takeTicket(queueExtras("q-simple-solo"), false, 0));
        await(() -> stored("q-simple-solo") != null);
        server.desk().setState(stored("q-simple-solo").ticketId, "TO_CONFIRM");
        live(() -> visibility(a, R.id.confirm) == View.VISIBLE);
        assertEquals("I'm coming", text(a, R.id.confirm));
        assertEquals(R.drawable.bell_happy, bell(a));
        assertEquals("", text(a, R.id.ticket_time));

        a.findViewById(R.id.confirm).performClick();
        await(() -> stored("q-simple-solo").state == LBTicket.State.BOOKED);
        assertEquals(View.GONE, visibility(a, R.id.confirm));

        // The earlier confirm click is still within the click debounce until the looper runs, so
        // without this idle the cancel tap would be dropped.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.cancel).performClick();
        assertEquals(a.getString(R.string.dialog_cancel), dialogs().get(dialogs().size() - 1));
        // Only the dialog's positive button cancels; then the ticket turns CANCELED and places
        // opens in a fresh task.
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> stored("q-simple-solo").state == LBTicket.State.CANCELED);
        assertEquals(PlaceActivity.class.getName(), freshTask(shadowOf(a).getNextStartedActivity()));
    }

    @Test
    public void refusedBookingsAndReschedulesShowOneDialogEach() throws Exception {
        // Beyond the place's two-day limit (the appointment pager offers three days)
        Intent far = takeTicket(queueExtras("q-appointment-solo"), false, 0);
        // Three days of milliseconds ahead is past the place's two-day limit, so the booking is
        // refused with a delay dialog.
        far.putExtra("com.lanravex.EXTRA_BOOKED_FOR", (double) System.currentTimeMillis() + 3 * 86400000L);
        open(far);
        String delay = "You can take a new ticket at this place in 48 h 1 min.";
        await(() -> dialogs().contains(delay));

        // A ticket the client already holds, unknown to TicketManager yet
        Intent simple = takeTicket(queueExtras("q-simple-solo"), false, 0);
        open(simple);
        await(() -> stored("q-simple-solo") != null);
        String label = stored("q-simple-solo").label;
        // Removing the ticket from TicketManager's map makes the reopened screen meet a ticket the
        // client already holds, which must show it with no dialog.
        TicketManager.getInstance().getTicketsByQueue().remove("q-simple-solo");
        TicketActivity again = open(simple);
        await(() -> label.equals(text(again, R.id.ticket_number)));

        // A reschedule to a slot already gone
        simple.putExtra("com.lanravex.EXTRA_BOOKED_FOR", (double) System.currentTimeMillis() - 3600000L);
        open(simple);
        await(() -> dialogs().contains(again.getString(R.string.timeslot_error)));
        settle();
        // Only the delay and timeslot dialogs may appear; the message list is given as the failure
        // text.
        assertEquals(dialogs().toString(), 2, dialogs().size()); // none for the ticket found
    }

    @Test
    public void deskChangesReachTheOpenScreen() throws Exception {
        TicketActivity a = open(takeTicket(queueExtras("q-simple-solo"), false, 0));
        await(() -> stored("q-simple-solo") != null && !text(a, R.id.ticket_number).isEmpty());
        String id = stored("q-simple-solo").ticketId;

        server.desk().setState(id, "CALLED", "Desk 4 / Floor 2");
        // The desk text is shown with a line break after the slash.
        live(() -> text(a, R.id.ticket_time).equals("Desk 4 /\nFloor 2"));
        assertEquals("It's your turn!", text(a, R.id.ticket_top_text));
        assertEquals(R.drawable.bell_ring, bell(a));
        // Being called vibrates the device for 500 ms.
        assertEquals(500, shadowOf((Vibrator) a.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());

        server.desk().setState(id, "IN_PROGRESS");
        live(() -> text(a, R.id.ticket_top_text).equals("You are being served"));
        assertEquals("", text(a, R.id.ticket_time));
        // While served, the button row is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, visibility(a, R.id.buttons));

        server.desk().setState(id, "DONE");
        live(() -> stored("q-simple-solo").state == LBTicket.State.DONE);
        // DONE starts the share screen in a fresh task, with the queue wrapped in its extra.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), freshTask(share));
        assertEquals("q-simple-solo", ((LBQueue) Parcels.unwrap(share.getParcelableExtra("com.lanravex.EXTRA_QUEUE"))).queueId);
        settle();
        // After more pulls no other screen has started, so the share screen opens once only.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}

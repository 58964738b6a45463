/*
 * Checks the rules the ticket screen rests on, without the UI where it can. deliver feeds
 * TicketManager hand-built messages and counts the TicketChangedEvents it posts, which pins down
 * how a newer ticket, an older one and a position update merge. Further tests cover ties in
 * compareTo, the appointment end of a closed queue and the Japanese phone example. The last two
 * open a booked TicketActivity and call its private updateButtons and updateTimeLabels through
 * reflection after changing the state they read.
 */
package com.lanravex.ticket;

import static com.lanravex.ticket.TicketActivityTest.open;
import static com.lanravex.ticket.TicketActivityTest.queueExtras;
import static com.lanravex.ticket.TicketActivityTest.takeTicket;
import static com.lanravex.ticket.TicketActivityTest.text;
import static com.lanravex.ticket.TicketActivityTest.visibility;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.TicketActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.MessageEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBAppointment;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBEndpoint;
import com.lanravex.lbsdk.models.LBMessage;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQuotaRule;
import com.lanravex.lbsdk.models.LBRule;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.queues.QueueActivityTest;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the ticket screen rests on: TicketManager's merge, and the ticket screen's buttons and time labels. */
public class TicketRulesTest extends AppTest {

    /**
     * Counts TicketChangedEvents once the test registers itself on the bus, so the merge test can
     * tell which messages raised an event.
     */
    int events;

    @Subscribe
    public void onTicket(TicketChangedEvent e) {
        events++;
    }

    /** Hands TicketManager a message with a ticket or, without state, a position. */
    static LBTicket deliver(String name, double time, String state, int pos) {
        // With a state, the message carries a whole ticket whose updatedAt and posUpdatedAt equal
        // the message time. Without one, it carries only a position whose bookedFor is pos * 1000,
        // so pos 2 gives 2000, as checked later. The JSON is written without quotes on keys, which
        // Gson's lenient fromJson accepts.
        String data = state != null
                ? "{ticket:{ticketId:t1,queueId:q-x,state:'" + state + "',updatedAt:" + time + ",posUpdatedAt:" + time + ",pos:" + pos + ",bookedFor:1000}}"
                : "{ticketPos:{ticketId:t1,queueId:q-x,pos:" + pos + ",bookedFor:" + pos * 1000 + "}}";
        TicketManager.getInstance().onMessage(new MessageEvent(LBClient.getInstance().getGson().fromJson(
                "{name:" + name + ",time:" + time + ",data:" + data + "}", LBMessage.class)));
        // TicketManager keeps one ticket per queue, so this reads back whatever the merge left for
        // q-x.
        return TicketManager.getInstance().getTicket("q-x");
    }

    @Test
    public void mergeKeepsTheNewestTicketAndNewerPositions() throws Exception {
        LBClient.getBus().register(this);
        // Time 200 is newer than 100, so the CALLED ticket replaces the BOOKED one and keeps
        // BOOKED as its oldState.
        deliver("tBooked", 100, "100", 5);
        LBTicket t = deliver("tCalled", 200, "400", 5);
        assertEquals(LBTicket.State.CALLED, t.state);
        assertEquals(LBTicket.State.BOOKED, t.oldState);

        // An older or equal ticket is dropped, but the stored one is raised again
        deliver("tDone", 150, "900", 5);
        // Events so far: booked 1, called 2, the dropped one at 150 makes 3 and the equal one at
        // 200 makes 4, since a dropped ticket still posts its stored ticket again.
        assertEquals(t, deliver("tDone", 200, "900", 5));
        assertEquals(LBTicket.State.CALLED, t.state);
        assertEquals(4, events);

        // A position counts from the message time; an equal time changes nothing and raises nothing
        deliver("tPosUpdate", 300, null, 2);
        // Same time 300 as the position just taken, so pos stays 2 and the count stays at 5.
        deliver("tPosUpdate", 300, null, 1);
        assertEquals(2, t.pos);
        assertEquals(300, t.posUpdatedAt, 0);
        assertEquals(5, events);

        // A newer ticket takes over, but keeps a position newer than itself
        t = deliver("tInProgress", 250, "700", 4);
        assertEquals(LBTicket.State.IN_PROGRESS, t.state);
        assertEquals(LBTicket.State.CALLED, t.oldState);
        assertEquals(2, t.pos);
        assertEquals(2000, t.bookedFor, 0);
        assertEquals(4, deliver("tReported", 400, "100", 4).pos);
    }

    @Test
    public void equalRanksCompareAsZero() {
        // Appointments sharing a start time
        assertEquals(0, new LBAppointment(1000, 2000).compareTo(new LBAppointment(1000, 3000)));
        // Queues without a ticket
        LBQueue queue = new LBQueue();
        queue.queueId = "q-x";
        assertEquals(0, queue.compareTo(queue));
        // Quota rules sharing a quota
        LBQuotaRule rule = new LBQuotaRule(), other = new LBQuotaRule();
        // Both rules share one LBRule instance, so their quotas are equal.
        rule.rule = other.rule = new LBRule();
        assertEquals(0, rule.compareTo(other));
    }

    @Test
    public void noAppointmentsEndAtTheWindowStart() throws Exception {
        // A closed queue has no opening in any window
        Double end = QueueActivityTest.call(cb -> LBClient.getInstance().fetchLastAppointmentEnd(cb, "q-closed", 1000, 2000));
        // With no opening in 1000–2000 the answer is the window's start, 1000.
        assertEquals(1000, end, 0);
    }

    @Test
    public void phoneExampleWithoutASpaceIsShownWhole() {
        Locale locale = Locale.getDefault();
        // The default locale is switched only around init and then restored. The example must
        // still be the Japanese one, which shows it is fixed at init time.
        Locale.setDefault(Locale.JAPAN);
        LBClient.init(RuntimeEnvironment.getApplication());
        Locale.setDefault(locale);
        assertEquals("090-1234-5678", LBClient.getInstance().getPhoneExample());
    }

    static TicketActivity bookedScreen(String queueId) throws Exception {
        TicketActivity a = open(takeTicket(queueExtras(queueId), false, 0));
        // An empty ticket number means the booking has not reached the screen yet.
        await(() -> !text(a, R.id.ticket_number).isEmpty());
        return a;
    }

    static void run(TicketActivity a, String method) throws Exception {
        // getDeclaredMethod finds private methods declared on TicketActivity itself, not inherited
        // ones, and invoke passes no arguments, so only no-argument methods can be run this way.
        java.lang.reflect.Method m = TicketActivity.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(a);
    }

    @Test
    public void updateButtonsHidesWhatTheConfigDisables() throws Exception {
        TicketActivity a = bookedScreen("q-simple-solo");
        // The test changes this config in place and then runs updateButtons, so each case reads
        // the flags just set.
        LBConfig config = QueueInfosManager.getInstance().getQueueInfos("q-simple-solo").config;
        // report enabled, cancel enabled -> visibility of buttons, report, cancel
        int[][] cases = {{0, 0, View.INVISIBLE, View.VISIBLE, View.VISIBLE}, {1, 0, View.VISIBLE, View.VISIBLE, View.GONE},
                {0, 1, View.VISIBLE, View.GONE, View.VISIBLE}};
        for (int[] c : cases) {
            // Every view is reset to VISIBLE first, so a GONE or INVISIBLE seen afterwards was set
            // by this run and not left over from the previous case. With both flags off, row {0,
            // 0}, the container turns INVISIBLE while both buttons stay visible inside it.
            for (int id : new int[]{R.id.buttons, R.id.report, R.id.cancel}) a.findViewById(id).setVisibility(View.VISIBLE);
            config.reportEnabled = c[0] == 1;
            config.cancelEnabled = c[1] == 1;
            run(a, "updateButtons");
            assertEquals(c[2], visibility(a, R.id.buttons));
            assertEquals(c[3], visibility(a, R.id.report));
            assertEquals(c[4], visibility(a, R.id.cancel));
        }
    }

    @Test
    public void updateTimeLabelsFollowsTheState() throws Exception {
        TicketActivity a = bookedScreen("q-appointment-solo");
        long now = System.currentTimeMillis();
        LBTicket t = new LBTicket("t1", "q-appointment-solo", now + 86400000L);
        // Swaps in a ticket a day away so the first run takes the far-off branch.
        field(TicketActivity.class, "ticket").set(a, t);

        // An appointment far off shows its time over its date; one within the hour the time left
        run(a, "updateTimeLabels");
        assertEquals(DateTimeUtils.formatTimeOfDay(a, t.bookedFor), text(a, R.id.ticket_time));
        assertEquals(DateTimeUtils.formatDate(a, new java.util.Date((long) t.bookedFor)), text(a, R.id.ticket_date));
        assertEquals(View.VISIBLE, visibility(a, R.id.ticket_date));
        t.state = LBTicket.State.ALERTED;
        // 630000 ms is 10.5 minutes, shown as "11 min", and the date row is hidden.
        t.bookedFor = now + 630000L;
        run(a, "updateTimeLabels");
        assertEquals("11 min", text(a, R.id.ticket_time));
        assertEquals(View.GONE, visibility(a, R.id.ticket_date));

        // A short desk name stays on one line; no desk leaves the label empty
        t.state = LBTicket.State.CALLED;
        t.endpoint = new LBEndpoint();
        t.endpoint.name = "Desk 4";
        run(a, "updateTimeLabels");
        // In CALLED the time label shows the desk's name, and with no endpoint it is emptied.
        assertEquals("Desk 4", text(a, R.id.ticket_time));
        t.endpoint = null;
        run(a, "updateTimeLabels");
        assertEquals("", text(a, R.id.ticket_time));

        // DONE leaves the labels as they are
        t.state = LBTicket.State.DONE;
        t.endpoint = new LBEndpoint();
        t.endpoint.name = "Desk 5";
        run(a, "updateTimeLabels");
        // Under DONE the run changes nothing, so the label keeps the empty text from the CALLED
        // run even though an endpoint is now set.
        assertEquals("", text(a, R.id.ticket_time));
    }
}

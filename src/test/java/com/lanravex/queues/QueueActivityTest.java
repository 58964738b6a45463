/*
 * Tests a place's queues screen against the backend: the order and state text of the rows, what
 * each row opens, the private comparators that sort queues, and the QueueInfosManager handlers
 * that fetch queue infos. The helpers here are shared with the chooser test. call turns an app
 * callback into a blocking result. placeIntent builds the launch intent from a forced fetch of the
 * places. rows polls until every row's detail is visible. tap sends a touch pair and returns the
 * intent it started. Private state such as the handlers map, queue infos, timers and sort methods
 * is reached by reflection through the inherited field helper and invoke.
 */
package com.lanravex.queues;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.*;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.*;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.QueueInfosHandler;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The queues of a place (QueueActivity), its sort rules and the queue-info handlers. */
@Config(qualifiers = "w400dp-h1200dp")
public class QueueActivityTest extends AppTest {

    /** Runs one of the app's calls and waits for its answer. */
    public static <T> T call(Consumer<RetryCallback<T>> request) throws Exception {
        // An AtomicReference carries the answer from the callback to the waiting test; the wait
        // ends only on a non-null answer.
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(new RetryCallback<T>() {
            @Override
            public void onSuccess(T response) {
                result.set(response);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** The intent PlaceActivity starts QueueActivity with (the place fetched through the app). */
    public static Intent placeIntent(String placeId) throws Exception {
        // A forced fetch at 0, 0, so the place data comes from the server and not from a cached
        // list.
        List<LBPlace> places = call(cb -> LBClient.getInstance().fetchPlaces(0, 0, cb, false, true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueueActivity.class);
        // If no place matches, the intent carries no place extra.
        for (LBPlace p : places) if (p.placeId.equals(placeId)) intent.putExtra("com.lanravex.EXTRA_PLACE", Parcels.wrap(p));
        return intent;
    }

    /** Each row's "name: state", once every row shows its state. */
    static List<String> rows(RecyclerView list, int count) throws Exception {
        List<String> rows = new ArrayList<>();
        // The list is rebuilt on each poll, and any row whose detail is not yet visible fails that
        // poll. The result is taken only when all rows show their state and the count matches.
        await(() -> {
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView detail = (TextView) list.getChildAt(i).findViewById(R.id.detail);
                if (detail.getVisibility() != View.VISIBLE) return false;
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + ": " + detail.getText());
            }
            return rows.size() == count;
        });
        return rows;
    }

    static Intent tap(QueueActivity activity, RecyclerView list, int position) throws Exception {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // await is called with a condition that is already true, before the started intent is
        // read.
        await(() -> true);
        // Null when the tap opened nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    static LBTicket book(String queueId, double bookedFor, long duration) throws Exception {
        LBAppointmentType type = new LBAppointmentType();
        type.translationId = "mobile.type.default";
        type.duration = duration;
        // Group size 1, with the given bookedFor and the type's duration.
        return call(cb -> LBClient.getInstance().createAppointmentTicket(cb, queueId, bookedFor, 1, type));
    }

    @Test
    public void queuesListedWithTicketsFirstAndEachRowOpensItsScreen() throws Exception {
        // A ticket called to the desk (refreshed through the app), a planned one 40-50 minutes ahead
        LBTicket called = book("q-timelimit-solo", -1, 900000);
        // The server's desk marks the ticket CALLED; the fetch that follows updates the app's own
        // copy of it.
        server.desk().setState(called.ticketId, "CALLED");
        QueueActivityTest.<LBTicket>call(cb -> LBClient.getInstance().fetchTicket(cb, "q-timelimit-solo", called.ticketId));
        // Rounds the elapsed time down to a ten-minute slot and adds five slots. For example, at
        // 23 minutes the slot is 20, so the booking is at 70 minutes, 47 minutes ahead; any start
        // gives 40 to 50 minutes.
        book("q-planned-solo", (Math.floor(Utils.elapsedMillis() / 600000) + 5) * 600000, 600000);

        QueueActivity activity = Robolectric.buildActivity(QueueActivity.class, placeIntent("p-center")).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // Eleven queues are listed for this place.
        List<String> rows = rows(list, 11);
        String[] expected = {"Pharmacy pickup: Your turn!", "Post office: \\d\\d min", "Information desk: \\d min",
                "Family desk: \\d min", "Bank counter: \\d+ min", "Museum tours: \\d+ min", "Doctor: Open", "Town hall: Open",
                "Call-back desk: \\d min", "Passport office: Full", "Night desk: Closed"};
        // Each row is matched as a regular expression, and a failed match reports the row's text.
        for (int i = 0; i < expected.length; i++) assertTrue(rows.get(i), rows.get(i).matches(expected[i]));

        // Row 0 is the called ticket, row 6 the Doctor queue and row 7 the Town hall queue.
        Intent ticket = tap(activity, list, 0), booking = tap(activity, list, 6), prequalification = tap(activity, list, 7);
        assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(called.ticketId, ((LBTicket) Parcels.unwrap(ticket.getParcelableExtra("com.lanravex.EXTRA_TICKET"))).ticketId);
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        LBAppointmentType type = Parcels.unwrap(booking.getParcelableExtra("com.lanravex.EXTRA_TYPE"));
        LBQueue queue = Parcels.unwrap(booking.getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
        // The Doctor row opens booking directly, with the consultation type and the queue's place.
        assertEquals("mobile.type.consultation Lanravex Centre", type.translationId + " " + queue.place.name);
        assertEquals(PrequalificationActivity.class.getName(), prequalification.getComponent().getClassName());

        Dialog before = ShadowDialog.getLatestDialog(); // the called ticket's alert may be up
        assertNull(tap(activity, list, 10)); // closed: nothing opens
        // The closed row left the latest dialog unchanged.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(tap(activity, list, 9)); // full: the popup
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The full row opens no screen but shows this popup instead.
        assertEquals("This queue is full for today, please come back later.",
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
    }

    static int invoke(QueueActivity activity, String name, Object... args) throws Exception {
        // Finds the first declared method with this name, whatever its parameters, and calls it on
        // the activity.
        for (Method m : QueueActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                // The result is unboxed as an Integer, so each method reached this way must return
                // an int.
                return (Integer) m.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static LBQueueInfos infos(boolean opened, boolean full) {
        LBQueueInfos i = new LBQueueInfos();
        i.opened = opened;
        i.full = full;
        return i;
    }

    /** A queue named by its id; its infos, if any, set on its handler (the id is unknown to the backend). */
    static LBQueue queue(String id, int order, LBQueueInfos infos) throws Exception {
        LBQueue q = new LBQueue();
        // The id doubles as the name so that the name comparisons can use it.
        q.queueId = q.name = id;
        q.order = order;
        // Writes the infos straight into the handler's private field, so no fetch is needed.
        if (infos != null) field(QueueInfosHandler.class, "queueInfos").set(QueueInfosManager.getInstance().getHandler(id), infos);
        return q;
    }

    @Test
    public void sortRules() throws Exception {
        QueueActivity a = Robolectric.buildActivity(QueueActivity.class, placeIntent("p-center")).create().get();
        // compareByOrderAndName: lower order first; -1 or equal orders by name, case ignored
        assertEquals(-1, invoke(a, "compareByOrderAndName", queue("zeta", 2, null), queue("alpha", 5, null)));
        // beta has order -1, so it is compared by name and comes after Alpha.
        assertTrue(invoke(a, "compareByOrderAndName", queue("beta", -1, null), queue("Alpha", 3, null)) > 0);
        // With equal orders, alpha comes before Beta because case is ignored.
        assertTrue(invoke(a, "compareByOrderAndName", queue("alpha", 4, null), queue("Beta", 4, null)) < 0);
        // infosRank: none 0, closed 1, full 2, open 3
        assertEquals(0, invoke(a, "infosRank", (Object) null));
        assertEquals(1, invoke(a, "infosRank", infos(false, true)));
        assertEquals(2, invoke(a, "infosRank", infos(true, true)));
        assertEquals(3, invoke(a, "infosRank", infos(true, false)));

        // compareQueues: infos before none, higher rank first, same rank (or both none) by order
        LBQueue open = queue("x-open", 9, infos(true, false)), open2 = queue("x-open2", 3, infos(true, false));
        LBQueue full = queue("x-full", 8, infos(true, true)), closed = queue("x-closed", 1, infos(false, false));
        LBQueue none = queue("x-none", 0, null), none2 = queue("x-none2", 5, null);
        // A queue with infos comes before one without, so none against closed gives 1.
        assertEquals(1, invoke(a, "compareQueues", none, closed));
        // Neither has infos, so order 0 comes before order 5.
        assertEquals(-1, invoke(a, "compareQueues", none, none2));
        // Full has rank 2 and closed rank 1; closed is not open, so it ranks 1 whatever its full
        // flag.
        assertEquals(-1, invoke(a, "compareQueues", full, closed));
        // Both are open, so the orders decide: 9 after 3 gives 1.
        assertEquals(1, invoke(a, "compareQueues", open, open2));

        // compareWithTickets: an active ticket first, the earliest max(bookedFor, estimatedFor) first
        LBTicket t1 = new LBTicket("t1", "x-closed", 100), t2 = new LBTicket("t2", "x-none", 120);
        t1.estimatedFor = 130;
        t2.estimatedFor = 110;
        TicketManager.getInstance().getTicketsByQueue().put("x-closed", t1);
        // Only closed has a ticket, so it comes first despite its lower rank.
        assertEquals(-1, invoke(a, "compareWithTickets", closed, open));
        TicketManager.getInstance().getTicketsByQueue().put("x-none", t2);
        // t1's time is max(100, 130) = 130 and t2's is max(120, 110) = 120, so none comes first
        // and the result is 1.
        assertEquals(1, invoke(a, "compareWithTickets", closed, none));
        t2.bookedFor = 130;
        // Both times are now 130, so the orders decide: closed 1 against none 0 gives 1.
        assertEquals(1, invoke(a, "compareWithTickets", closed, none)); // same time: by order
        t1.state = LBTicket.State.DONE; // done or canceled counts as none
        t2.state = LBTicket.State.CANCELED;
        // With both tickets ended, compareQueues decides: closed has infos and none has not, so
        // -1.
        assertEquals(-1, invoke(a, "compareWithTickets", closed, none));
    }

    @Test
    public void queueInfosRefreshAgainWhenTheScreenComesBack() throws Exception {
        ActivityController<QueueActivity> screen = Robolectric.buildActivity(QueueActivity.class, placeIntent("p-center")).setup();
        rows((RecyclerView) screen.get().findViewById(R.id.list), 11);
        // Pausing and stopping the screen stops the handler's refresh timer.
        screen.pause().stop();
        assertFalse(refreshing("q-simple-solo"));
        screen.restart().start().resume();
        assertTrue(refreshing("q-simple-solo"));
    }

    /** Whether the queue's info handler has a running refresh timer. */
    static boolean refreshing(String queueId) throws Exception {
        // The handlers map is static, hence get(null). A null inner timer in the handler's
        // PeriodicTimer means the refresh has stopped.
        Object handler = ((Map<?, ?>) field(QueueInfosManager.class, "handlers").get(null)).get(queueId);
        Object timer = field(QueueInfosHandler.class, "refreshTimer").get(handler);
        return field(PeriodicTimer.class, "timer").get(timer) != null;
    }

    @Test
    public void handlersAreReusedPerQueueAndRefetchOnlyForANewGroupSize() throws Exception {
        QueueInfosManager manager = QueueInfosManager.getInstance();
        // Created with an empty type and group size 1; the first infos arrive asynchronously.
        QueueInfosHandler handler = manager.getOrCreateHandler("q-simple-group", "", 1);
        await(() -> manager.getQueueInfos("q-simple-group") != null);
        LBQueueInfos first = manager.getQueueInfos("q-simple-group");
        // Reused: a new type is kept, an empty one and the group size are ignored
        assertSame(handler, manager.getOrCreateHandler("q-simple-group", "mobile.type.default", 4));
        assertSame(handler, manager.getHandler("q-simple-group"));
        // The new type replaced the empty one, while the group size stayed at 1.
        assertEquals("mobile.type.default", field(QueueInfosHandler.class, "appointmentType").get(handler));
        assertEquals(1, field(QueueInfosHandler.class, "groupSize").get(handler));

        // Setting the same group size again must not refetch: after half a second the infos are
        // still the same instance.
        manager.setGroupSize("q-simple-group", 1);
        Thread.sleep(500);
        await(() -> true);
        assertSame(first, manager.getQueueInfos("q-simple-group"));
        // A new group size of 3 makes the handler fetch new infos.
        manager.setGroupSize("q-simple-group", 3);
        await(() -> manager.getQueueInfos("q-simple-group") != first);
    }

    @Test
    public void expiredHandlerIsDroppedAndANewOneMade() throws Exception {
        QueueInfosManager manager = QueueInfosManager.getInstance();
        QueueInfosHandler handler = manager.getHandler("q-simple-solo");
        await(() -> manager.getQueueInfos("q-simple-solo") != null);
        // Shortening the expiration interval to 50 and restarting the expiration timer makes the
        // handler expire quickly.
        field(QueueInfosHandler.class, "expirationInterval").set(handler, 50);
        Method start = QueueInfosHandler.class.getDeclaredMethod("startExpirationTimer");
        start.setAccessible(true);
        start.invoke(handler);
        Map<?, ?> handlers = (Map<?, ?>) field(QueueInfosManager.class, "handlers").get(null);
        // On expiry the handler is removed from the static map.
        await(() -> !handlers.containsKey("q-simple-solo"));
        // getHandler then makes a new handler, which has no infos yet.
        assertNotSame(handler, manager.getHandler("q-simple-solo"));
        assertNull(manager.getQueueInfos("q-simple-solo"));
    }
}

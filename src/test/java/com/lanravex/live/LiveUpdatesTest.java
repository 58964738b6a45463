/*
 * Tests the live-update chain against a local BackendServer: the message puller's link states and
 * inbox renewal, the ticket store's updates from pulled messages and from its refresh timer, the
 * map and list caches' expiry, PeriodicTimer restart, message parsing and RetryCallback's retries.
 * Recorder listens on the SDK bus for ticket and link events. pump drives the main looper, on
 * which the poller schedules its pulls. start registers the recorder before the first screen
 * starts the poller, so the first link events are seen.
 */
package com.lanravex.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.lanravex.AppTest;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.backend.BackendServer;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.ListCache;
import com.lanravex.lbsdk.cache.MapCache;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.events.MessageEvent;
import com.lanravex.lbsdk.events.NetworkCallEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBDevice;
import com.lanravex.lbsdk.models.LBMessage;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.MessagePuller;
import com.lanravex.lbsdk.network.MessagePuller.LinkState;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Call;
import retrofit2.Response;

/** The inbox poller, the ticket store and the caches. */
public class LiveUpdatesTest extends AppTest {
    static final String QUEUE = "q-simple-solo";

    /** What the bus carries: tickets as "STATE pos" when raised, and link states. */
    public static class Recorder {
        /**
         * Each entry is the ticket's state and position separated by a space, for example "BOOKED
         * 4".
         */
        final List<String> tickets = new ArrayList<>();
        final List<LinkState> links = new ArrayList<>();

        @Subscribe public void onTicket(TicketChangedEvent e) {
            tickets.add(e.ticket.state + " " + e.ticket.pos);
        }

        @Subscribe public void onLink(NetworkCallEvent e) {
            links.add(e.linkState);
        }
    }

    /** Like await, and runs the main looper's clock, on which the poller schedules its pulls. */
    static void pump(Callable<Boolean> condition) throws Exception {
        // This waits at most 15 s of wall time before failing the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round moves the looper's virtual clock 500 ms, firing any pull due. The short
            // real sleep gives network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Registers a recorder, then starts the app's first screen (and so the poller). */
    static Recorder start() {
        Recorder recorder = new Recorder();
        // Registering first matters, because the activity's setup starts the poller and its first
        // CONNECTED event would otherwise be lost.
        LBClient.getBus().register(recorder);
        Robolectric.buildActivity(PlaceActivity.class).setup();
        return recorder;
    }

    /** Books as TicketActivity does for a simple queue: first free time, one person. */
    public static LBTicket book() throws Exception {
        LBAppointmentType type = new LBAppointmentType();
        type.translationId = "mobile.type.default";
        type.duration = 300000;
        LBTicket[] booked = new LBTicket[1];
        LBClient.getInstance().createAppointmentTicket(new RetryCallback<LBTicket>() {
            @Override public void onSuccess(LBTicket ticket) {
                booked[0] = ticket;
            }
        }, QUEUE, -1, 1, type);
        // Creation is asynchronous, so this blocks until onSuccess has stored the ticket.
        await(() -> booked[0] != null);
        return booked[0];
    }

    static MessagePuller puller() {
        return MessagePuller.getInstance(RuntimeEnvironment.getApplication());
    }

    static LBTicket stored() {
        return TicketManager.getInstance().getTicket(QUEUE);
    }

    @Test
    public void deskStateChangeArrivesThroughTheInbox() throws Exception {
        Recorder recorder = start();
        LBTicket ticket = book();
        // The expected list shows the link reporting CONNECTED and then LINK_UP.
        pump(() -> puller().linkState == LinkState.LINK_UP);
        assertEquals(Arrays.asList(LinkState.CONNECTED, LinkState.LINK_UP), recorder.links);

        // The change is made on the server's desk, so it can only reach the app through a pulled
        // message.
        server.desk().setState(ticket.ticketId, "CALLED");
        pump(() -> recorder.tickets.stream().anyMatch(t -> t.startsWith("CALLED")));
        assertEquals(ticket.ticketId + " CALLED", stored().ticketId + " " + stored().state);
    }

    @Test
    public void positionsApplyOnlyWhenNewerAndEmptyPullsRepublish() throws Exception {
        Recorder recorder = start();
        server.desk().setPosition(book().ticketId, 4);
        pump(() -> recorder.tickets.contains("BOOKED 4"));

        // This message carries the same posUpdatedAt as the stored ticket, so it is not newer.
        // Position 9 must be ignored.
        LBMessage old = new LBMessage();
        old.name = "tPosUpdate";
        old.time = stored().posUpdatedAt;
        old.data = new JsonParser().parse("{\"ticketPos\": {\"queueId\": \"" + QUEUE + "\", \"pos\": 9}}");
        recorder.tickets.clear();
        // The message is posted straight to the bus, skipping the server.
        LBClient.getBus().post(new MessageEvent(old));
        // The stored position stays 4, and no ticket event is raised.
        assertEquals(4, stored().pos);
        assertTrue(recorder.tickets.isEmpty());

        // With nothing new, each pull republishes the stored tickets
        pump(() -> recorder.tickets.size() >= 2);
        assertEquals(Arrays.asList("BOOKED 4", "BOOKED 4"), recorder.tickets.subList(0, 2));
    }

    @Test
    public void lostInboxIsRenewedAndLinkUpClearsTheCaches() throws Exception {
        // The first constructor flag marks these caches as registered, and the link coming up
        // clears them.
        MapCache<String, String> map = new MapCache<>(true, false, false);
        ListCache<String> list = new ListCache<>(true, false, false);
        map.put("k", "v");
        list.setValue(new ArrayList<>(Arrays.asList("x")));
        Recorder recorder = start();
        pump(() -> puller().linkState == LinkState.LINK_UP);
        assertTrue(map.value.isEmpty() && list.value.isEmpty());

        // The map is refilled, and the device's inbox id is then changed by reflection to
        // "i-gone", so the next pull cannot find its inbox.
        map.put("k", "v");
        ((LBDevice) field(MessagePuller.class, "device").get(puller())).inboxId = "i-gone";
        // Five link events: the first connection, then LINK_DOWN, a new inbox (CONNECTED) and
        // LINK_UP again. That second link-up empties the refilled map.
        pump(() -> recorder.links.size() == 5);
        assertEquals(Arrays.asList(LinkState.CONNECTED, LinkState.LINK_UP, LinkState.LINK_DOWN,
                LinkState.CONNECTED, LinkState.LINK_UP), recorder.links);
        assertTrue(map.value.isEmpty());
        assertNotEquals("i-gone", ((LBDevice) field(MessagePuller.class, "device").get(puller())).inboxId);
    }

    @Test
    public void failedClientIdStillSchedulesTheNextPull() throws Exception {
        // With the server down, the puller's first step fails and reports LINK_DOWN. The link
        // coming up after the restart shows that another pull was still scheduled.
        server.shutdown();
        try {
            Recorder recorder = new Recorder();
            LBClient.getBus().register(recorder);
            puller().start();
            pump(() -> recorder.links.contains(LinkState.LINK_DOWN));
            server = BackendServer.start(8089);
            pump(() -> puller().linkState == LinkState.LINK_UP);
        } finally {
            // The server is restarted on 8089 whether or not the asserts pass, so later tests find
            // it.
            server.shutdown();
            server = BackendServer.start(8089);
        }
    }

    @Test
    public void stoppedTimerRunsAgainWhenRestarted() throws Exception {
        int[] runs = {0};
        PeriodicTimer timer = new PeriodicTimer(new TimerTask() {
            @Override public void run() {
                runs[0]++;
            }
        }, 10);
        // Stopping before the first start, then starting, must still run the task at least once.
        timer.stop();
        timer.start();
        await(() -> runs[0] > 0);
        timer.stop();
    }

    @Test
    public void periodicRefreshFetchesTheTickets() throws Exception {
        // No screen, so no poller: only the refresh can bring the desk's change
        server.desk().setState(book().ticketId, "ON_HOLD");
        // Nothing pulls messages without a screen, so the stored ticket keeps its booked state.
        assertEquals(LBTicket.State.BOOKED, stored().state);
        // The private interval is set to 200 by reflection so the refresh runs within the wait.
        field(TicketManager.class, "refreshInterval").set(TicketManager.getInstance(), 200);
        TicketManager.getInstance().startRefreshTimer();
        await(() -> stored().state == LBTicket.State.ON_HOLD);
    }

    /** Sends the call through a RetryCallback, given the call or not; "answers/successes" once settled. */
    static String send(Call<?> call, boolean retrying) throws Exception {
        // counts[0] counts answers received and counts[1] counts successes.
        int[] counts = new int[2];
        ((Call<Object>) call).enqueue(new RetryCallback<Object>(retrying ? (Call<Object>) call : null) {
            @Override public void onResponse(Call<Object> c, Response<Object> response) {
                counts[0]++;
                // The super call keeps RetryCallback's own handling, which decides on retries and
                // calls onSuccess.
                super.onResponse(c, response);
            }

            @Override public void onSuccess(Object response) {
                counts[1]++;
            }
        });
        // The test waits a fixed 1.5 s rather than for a condition, because the number of retries
        // is itself the result.
        long settled = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > settled);
        return counts[0] + "/" + counts[1];
    }

    @Test
    public void rules() throws Exception {
        // Caches go stale 12 s after their update (each entry, or all at once)
        long start = Utils.startMillis;
        // Default caches age each entry. shared, with its third flag set, is aged as a whole.
        MapCache<String, String> map = new MapCache<>(), shared = new MapCache<>(false, false, true);
        ListCache<String> list = new ListCache<>();
        // An empty list cache gives null rather than an empty list.
        assertNull(list.getIfFresh());
        list.setValue(Arrays.asList("x"));
        map.put("k", "v");
        shared.put("k", "v");
        assertTrue(map.contains("k") && shared.contains("k") && list.getIfFresh() != null);
        assertEquals("v", map.get("k"));
        assertEquals("v", shared.get("k"));
        // Moving the clock origin back 12001 ms ages everything just past 12 s.
        Utils.startMillis -= 12001;
        assertTrue(!map.contains("k") && !shared.contains("k") && list.getIfFresh() == null);
        assertNull(map.get("k"));
        // A registered map cache serves entries at any age while the link is up
        MapCache<String, String> live = new MapCache<>(true, false, false);
        live.put("k", "v");
        Utils.startMillis -= 12001;
        // Once stale, a registered cache returns null while the link is not up.
        assertNull(live.get("k"));
        puller().linkState = LinkState.LINK_UP;
        // With the link forced up, the same stale entry is served.
        assertEquals("v", live.get("k"));
        // Restores the clock origin that later asserts and tests depend on.
        Utils.startMillis = start;

        assertEquals(LBMessage.MessageType.CALLED, LBMessage.MessageType.fromString("tCalled"));
        assertEquals(LBMessage.MessageType.POS_UPDATE, LBMessage.MessageType.fromString("tPosUpdate"));
        // Type names match only with their exact case.
        assertNull(LBMessage.MessageType.fromString("tcalled"));
        LBMessage message = new LBMessage();
        // queueId reads the segment after "queues/" in the channel path.
        message.channelId = "queues/" + QUEUE + "/clients/c-1";
        assertEquals(QUEUE, message.queueId());

        // An error answer is asked again three times when the call was given
        LBClient sdk = LBClient.getInstance();
        // The unknown inbox answers with an error, and with the call given it is retried three
        // times: 4 answers, 0 successes.
        assertEquals("4/0", send(sdk.getPlainRealtimeService().messages("i-none"), true));
        // Without the call there is nothing to resend, so there is a single answer.
        assertEquals("1/0", send(sdk.getPlainRealtimeService().messages("i-none"), false));
        // A successful call is answered once and succeeds once.
        assertEquals("1/1", send(sdk.getPlainService().serverDifference(), true));
    }
}

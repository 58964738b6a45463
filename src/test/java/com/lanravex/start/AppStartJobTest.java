/*
 * Tests what the application does at start and how the inbox poller and the ticket refresh follow
 * the screens. At start the client and queue manager exist and the clock offset is taken again
 * from the server. Each started screen keeps both jobs running, and they stop only after the last
 * started screen stops. The poller is judged by counting the MessageEvents its pulls post on the
 * client's bus, and the refresh by reading TicketManager's timer fields through reflection.
 */
package com.lanravex.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.LBApplication;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.QueueActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.events.MessageEvent;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.network.MessagePuller;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.squareup.otto.Subscribe;

import java.time.Duration;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/** What LBApplication sets up, and the inbox poller and ticket refresh following the screens. */
public class AppStartJobTest extends AppTest {

    /** Counts the inbox pulls: each one that answers posts a MessageEvent. */
    public static class Pulls {
        public int count;

        @Subscribe
        public void onMessage(MessageEvent event) {
            count++;
        }
    }

    /**
     * A separate counter for each test instance, registered on the client's bus before a screen
     * starts so no pull is missed.
     */
    private final Pulls pulls = new Pulls();

    @Test
    public void appStartsTheClientAndRunsPollerAndRefreshWhileAScreenIsStarted() throws Exception {
        LBApplication app = (LBApplication) RuntimeEnvironment.getApplication();
        assertNotNull(LBClient.getInstance());
        assertNotNull(QueueInfosManager.getInstance());
        // As if the device clock were an hour off: the server's time call sets the offset again
        Utils.startMillis = 3600000;
        await(() -> Math.abs(Utils.startMillis) < 5000);

        LBClient.getBus().register(pulls);
        ActivityController<PlaceActivity> places = Robolectric.buildActivity(PlaceActivity.class).setup();
        // Pulls only answer once the link is up, so checking the poller before this could report
        // it stopped.
        await(() -> LBClient.getInstance().getNetworkState() == MessagePuller.LinkState.LINK_UP);
        assertTrue(refreshRunning());
        assertTrue(pollerRuns());
        // Calligraphy's default font is on the screen's texts
        TextView banner = (TextView) places.get().findViewById(R.id.NotificationView);
        // assertSame checks it is the very Typeface object the font asset loads to, not only an
        // equal one.
        assertSame(TypefaceUtils.load(app.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf"), banner.getTypeface());

        // With places the only started screen, stopping it must stop both jobs.
        places.pause().stop();
        assertFalse(refreshRunning());
        assertFalse(pollerRuns());
    }

    @Test
    public void pollerAndRefreshStopOnlyWhenTheLastScreenStops() throws Exception {
        LBClient.getBus().register(pulls);
        ActivityController<PlaceActivity> places = Robolectric.buildActivity(PlaceActivity.class).setup();
        await(() -> LBClient.getInstance().getNetworkState() == MessagePuller.LinkState.LINK_UP);
        LBPlace center = new LBPlace();
        center.placeId = "p-center";
        center.name = "Lanravex Centre";
        // QueueActivity takes its place as a wrapped LBPlace extra, so the second screen shows
        // that place.
        ActivityController<QueueActivity> queues = Robolectric.buildActivity(QueueActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QueueActivity.class).putExtra("com.lanravex.EXTRA_PLACE", Parcels.wrap(center))).setup();

        places.pause().stop();
        // Places stopped while the queue screen is still started, so both jobs keep going.
        assertTrue(refreshRunning());
        assertTrue(pollerRuns());
        queues.pause().stop();
        assertFalse(refreshRunning());
        assertFalse(pollerRuns());
    }

    private static boolean refreshRunning() throws Exception {
        PeriodicTimer timer = (PeriodicTimer) field(TicketManager.class, "refreshTimer").get(TicketManager.getInstance());
        // The refresh counts as running only when TicketManager holds a PeriodicTimer and that
        // timer's inner timer is set.
        return timer != null && field(PeriodicTimer.class, "timer").get(timer) != null;
    }

    /** Whether another pull comes once the poll delay (the backend's pullDelay, 5 s) has passed. */
    private boolean pollerRuns() throws Exception {
        // Pulls already under way are counted before the baseline, so only one started by the
        // clock advance raises the count.
        settle();
        int before = pulls.count;
        // Six seconds of looper time passes the poll delay with one second to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        return pulls.count > before;
    }

    /** Lets answers already on their way arrive. */
    private static void settle() throws Exception {
        // Ten rounds of 50 ms of real time with a looper idle after each let answers from network
        // threads post their callbacks and events.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

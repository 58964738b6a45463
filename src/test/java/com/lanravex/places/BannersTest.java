/*
 * Tests BaseActivity's banners and connectivity handling on the places and queues screens.
 * Notification and location state are changed through Robolectric shadows, and the banners are
 * checked at setup, on location broadcasts and on resume. connectivity sets the active network and
 * sends the system's connectivity broadcast, then idles the main looper so the receivers run.
 * Tests that stop the server restart it in finally.
 */
package com.lanravex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.QueueActivity;
import com.lanravex.lbsdk.models.LBPlace;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** BaseActivity's banners and receivers. */
public class BannersTest extends AppTest {

    @Test
    public void bannersShowOnlyWhileNotificationsOrLocationAreOff() throws Exception {
        notifications(false);
        PlaceActivityTest.location(false);
        // Both settings are off before setup, so both banners start visible.
        ActivityController<PlaceActivity> places = Robolectric.buildActivity(PlaceActivity.class).setup();
        TextView notificationsOff = (TextView) places.get().findViewById(R.id.NotificationView);
        TextView locationOff = (TextView) places.get().findViewById(R.id.LocationView);
        assertEquals(View.VISIBLE, notificationsOff.getVisibility());
        assertEquals(View.VISIBLE, locationOff.getVisibility());

        // Location turned on while the screen shows: its broadcast hides the banner
        PlaceActivityTest.location(true);
        // Idling runs the location broadcast's receiver, which updates the banner.
        idle();
        assertEquals(View.GONE, locationOff.getVisibility());
        PlaceActivityTest.location(false);
        idle();
        assertEquals(View.VISIBLE, locationOff.getVisibility());

        // Back from the settings with both on
        places.pause();
        // The screen is paused while both settings change, so only the resume can hide the
        // banners.
        notifications(true);
        PlaceActivityTest.location(true);
        places.resume();
        assertEquals(View.GONE, notificationsOff.getVisibility());
        assertEquals(View.GONE, locationOff.getVisibility());
    }

    @Test
    public void goingOfflineStopsThePlacesSpinner() throws Exception {
        // Permission and location on but no fix yet: the list waits, spinning
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlaceActivityTest.location(true);
        ActivityController<PlaceActivity> places = Robolectric.buildActivity(PlaceActivity.class).setup();
        // Location is on but has no fix yet, so the list shows the refresh spinner.
        assertTrue(PlaceActivityTest.swipe(places.get()).isRefreshing());
        connectivity(true);
        // Coming online alone does not stop the wait for a fix.
        assertTrue(PlaceActivityTest.swipe(places.get()).isRefreshing());
        connectivity(false);
        // Going offline stops the spinner.
        assertFalse(PlaceActivityTest.swipe(places.get()).isRefreshing());
        places.pause();
    }

    @Test
    public void backOnlineQueuesReloadTheEmptyList() throws Exception {
        LBPlace center = new LBPlace();
        center.placeId = "p-center";
        center.name = "Lanravex Centre";
        try {
            // Both the server and the network are down, so loading the queues fails with the
            // no-connection dialog and leaves an empty list.
            server.shutdown();
            connectivity(false);
            // The place is passed as a Parceler-wrapped extra under the key the queues screen
            // reads.
            QueueActivity queues = Robolectric.buildActivity(QueueActivity.class,
                    new Intent(app(), QueueActivity.class).putExtra("com.lanravex.EXTRA_PLACE", Parcels.wrap(center))).setup().get();
            PlaceActivityTest.awaitErrorDialog(R.string.NoConnectionLoadingQueue);
            await(() -> !PlaceActivityTest.swipe(queues).isRefreshing());
            assertTrue(PlaceActivityTest.rows(queues).isEmpty());

            PlaceActivityTest.restartServer();
            // With the server back, the connectivity broadcast makes the empty list load again,
            // ending with 11 rows.
            connectivity(true);
            await(() -> PlaceActivityTest.rows(queues).size() == 11);
        } finally {
            // The server is restarted even when an assert fails, so later tests are not left
            // without it.
            PlaceActivityTest.restartServer();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void notifications(boolean on) {
        // This switches the shadow's notification setting, which the banner checks on setup and on
        // resume.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(on);
    }

    /** The network goes up or down, and the system says so with its broadcast. */
    private static void connectivity(boolean connected) {
        NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // connected fills both the available and the connected flags of the wifi network info.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, connected, connected));
        // The broadcast is what the screens' receivers react to, since setting the network info
        // alone notifies no one.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}

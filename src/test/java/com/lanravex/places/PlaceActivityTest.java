/*
 * Drives the places screen under Robolectric against a local backend server kept in the shared
 * server field on port 8089, and asserts the listed rows, dialogs, spinner state and the screens
 * each tap opens. Most tests build the activity with start() and then poll with awaitRows.
 * awaitRows lays out the window at a fixed 480 by 1600 pixels and reads each list child as
 * "name|detail". Location state goes through the shadow LocationManager and the permission through
 * the shadow application. Shown dialogs and preferences carry over between starts within one test,
 * so the order of steps matters. Tests that shut the server bring it back in a finally block
 * through restartServer.
 */
package com.lanravex.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.backend.BackendServer;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** The places screen, the launcher. */
public class PlaceActivityTest extends AppTest {

    @Test
    public void launcherListsNearbyPlacesWithTheirDistances() throws Exception {
        // Location and the permission are both on, so the screen waits for a fix and shows a
        // progress dialog until one arrives.
        ShadowLocationManager lm = location(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlaceActivity activity = start();
        // Read right after setup, the latest dialog is the one the screen opened while waiting for
        // the fix.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // A simulated GPS fix: the rows then carry distances from this point, and three places are
        // listed here, against the two listed without a fix in the other tests.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.34);
        lm.simulateLocation(fix);
        assertEquals(Arrays.asList("Staff Office|188 m", "Lanravex Annex|797 m", "Lanravex Centre|969 m"),
                awaitRows(activity, 3));
        // The progress dialog and the pull spinner are both stopped once the list has arrived.
        assertFalse(progress.isShowing());
        assertFalse(swipe(activity).isRefreshing());
    }

    @Test
    public void withoutPermissionOrProviderPlacesLoadWithoutCoordinates() throws Exception {
        // No permission: the explanation shows, at most once a day, and places load without a fix
        location(true);
        // No permission is granted in this test, so each row's detail is empty because there is no
        // distance to show.
        PlaceActivity activity = start();
        assertEquals(Arrays.asList("Lanravex Centre|", "Staff Office|"), awaitRows(activity, 2));
        // shown counts every alert with this title ever shown in the test, so exactly one after
        // the first start proves the explanation came once.
        assertEquals(1, shown(R.string.location_error));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the requested permission is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A second start on the same day adds no explanation, so the count stays at one.
        start();
        assertEquals(1, shown(R.string.location_error));
        // Backdating the stored timestamp by 25 hours, more than a day, makes the next start show
        // the explanation again.
        prefs().edit().putLong("showCustomMessage", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        start();
        assertEquals(2, shown(R.string.location_error));

        // Permission but no provider on: no explanation, no waiting for a fix
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted, but the location switch and both providers are off.
        location(false);
        // The timestamp is cleared so that a missing dialog here cannot come from the once-a-day
        // limit.
        prefs().edit().remove("showCustomMessage").commit();
        // The dialog count before this start; an equal count afterwards shows that neither the
        // explanation nor a progress dialog was opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertEquals(Arrays.asList("Lanravex Centre|", "Staff Office|"), awaitRows(start(), 2));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pullToRefreshAddsThePlaceOfAnActiveTicketOnTop() throws Exception {
        PlaceActivity activity = start();
        assertEquals(Arrays.asList("Lanravex Centre|", "Staff Office|"), awaitRows(activity, 2));

        // A ticket in the annex makes that place appear on top after the pull, although it is not
        // listed without a fix.
        bookInAnnex();
        // refresh turns the spinner on itself, so the next assertion checks that the listener does
        // not turn it off before the load ends.
        refresh(activity);
        assertTrue(swipe(activity).isRefreshing());
        assertEquals(Arrays.asList("Lanravex Annex|", "Lanravex Centre|", "Staff Office|"), awaitRows(activity, 3));
        assertFalse(swipe(activity).isRefreshing());
    }

    @Test
    public void tapsMenuAndFirstLaunchOpenTheirScreens() throws Exception {
        PlaceActivity activity = start();
        // opened consumes the next started intent; the first launch starts the tutorial before any
        // tap.
        assertEquals("TutorialActivity", opened(activity));
        awaitRows(activity, 2);
        // Row 0 opens the queues screen and row 1 the auth screen, each with the tapped row's
        // place.
        tap(activity, 0);
        assertEquals("QueueActivity p-center", opened(activity));
        tap(activity, 1);
        assertEquals("AuthActivity p-staff", opened(activity));

        // The tutorial opens by itself on the first launch only; the menu opens it and the settings
        PlaceActivity again = start();
        // A second start within the same test opens nothing by itself.
        assertNull(opened(again));
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_settings));
        assertEquals("SettingsActivity", opened(again));
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_tutorial));
        assertEquals("TutorialActivity", opened(again));
    }

    @Test
    public void failedLoadsShowTheErrorDialog() throws Exception {
        try {
            // No server: the list load fails, here before the screen shows and its spinner starts;
            // the spinner stops all the same. A pull once the server is back loads the list.
            server.shutdown();
            // Built only up to resume, without being made visible, so the load fails before the
            // screen shows.
            ActivityController<PlaceActivity> controller = Robolectric.buildActivity(PlaceActivity.class).create().start().resume();
            awaitErrorDialog(R.string.NoConnectionLoadingPlace);
            // visible() attaches the window, so the list can be measured and read afterwards.
            PlaceActivity activity = controller.visible().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(swipe(activity).isRefreshing());
            assertTrue(rows(activity).isEmpty());
            // A new server on the same port, with its state anew, so the pull below succeeds.
            server = BackendServer.start(8089);
            refresh(activity);
            awaitRows(activity, 2);

            // The list comes from the cache, the active ticket's place from the server, which is down
            bookInAnnex();
            // Shut after the list is cached, so only the fetch of the ticket's place fails.
            server.shutdown();
            // Clears the recorded dialogs so that awaitErrorDialog sees the new error and not the
            // first one.
            ShadowDialog.reset();
            refresh(activity);
            awaitErrorDialog(R.string.NoConnectionLoadingPlace);
            assertFalse(swipe(activity).isRefreshing());
            // the listed places stay usable
            shadowOf(activity).clearNextStartedActivities();
            tap(activity, 0);
            assertEquals("QueueActivity p-center", opened(activity));
        } finally {
            // Leaves a running server for later tests even when an assertion failed while the
            // server was down.
            restartServer();
        }
    }

    @Test
    public void filterActiveTicketsKeepsOpenTicketsOfUnlistedPlaces() {
        LBPlace listed = new LBPlace();
        listed.placeId = "p-center";
        HashMap<String, LBTicket> tickets = new HashMap<>();
        tickets.put("q1", ticket("p-center", LBTicket.State.BOOKED));
        tickets.put("q2", ticket("p-annex", LBTicket.State.CALLED));
        tickets.put("q3", ticket("p-annex", LBTicket.State.DONE));
        tickets.put("q4", ticket("p-annex", LBTicket.State.CANCELED));
        tickets.put("q5", ticket(null, LBTicket.State.BOOKED));
        tickets.put("q6", ticket("", LBTicket.State.BOOKED));
        // Of the six tickets only q2 is kept: q1's place is already listed, q3 and q4 are DONE and
        // CANCELED, and q5 and q6 have a null or empty place id.
        List<LBTicket> kept = new PlaceActivity().filterActiveTickets(Arrays.asList(listed), tickets);
        assertEquals(Arrays.asList(tickets.get("q2")), kept);
    }

    @Test
    public void placeCacheServesAFreshListUnlessForcedOrEmpty() throws Exception {
        LBClient client = LBClient.getInstance();
        List<List<LBPlace>> answers = new ArrayList<>();
        RetryCallback<List<LBPlace>> collect = new RetryCallback<List<LBPlace>>() {
            @Override
            public void onSuccess(List<LBPlace> places) {
                answers.add(places);
            }
        };
        // The fifth argument is the forced flag. This first call is not forced, yet it goes to the
        // server and answers later, so the test waits.
        client.fetchPlaces(0, 0, collect, false, false);
        await(() -> answers.size() == 1);
        // fresh: at once, the same list, whatever the coordinates
        client.fetchPlaces(48.86, 2.34, collect, false, false);
        // A fresh cache answers synchronously: the count is already 2 without waiting, although
        // the coordinates differ.
        assertEquals(2, answers.size());
        // assertSame shows that the very same list instance is handed out again.
        assertSame(answers.get(0), answers.get(1));
        // forced: from the server
        client.fetchPlaces(48.86, 2.34, collect, false, true);
        // A forced call gives no synchronous answer.
        assertEquals(2, answers.size());
        await(() -> answers.size() == 3);
        // Three places near 48.86, 2.34, as in the launcher test.
        assertEquals(3, answers.get(2).size());
        // an empty list (nothing near this point) is never served from the cache
        client.fetchPlaces(10, 10, collect, false, true);
        await(() -> answers.size() == 4);
        assertTrue(answers.get(3).isEmpty());
        client.fetchPlaces(0, 0, collect, false, false);
        // No synchronous answer even though the call is not forced, because the cached list is
        // empty; the server then returns the two places listed without coordinates.
        assertEquals(4, answers.size());
        await(() -> answers.size() == 5);
        assertEquals(2, answers.get(4).size());
    }

    /** A new server on the port (its state anew), whether the old one was shut or not. */
    static void restartServer() throws Exception {
        // The old server is shut first so the port is free before a new one binds it.
        server.shutdown();
        server = BackendServer.start(8089);
    }

    /** Books a ticket in the annex, a place listed only near a fix, as the booking screen does. */
    private static void bookInAnnex() throws Exception {
        // A one-slot array lets the anonymous callback store the ticket, since a captured local
        // must be effectively final.
        final LBTicket[] booked = new LBTicket[1];
        LBAppointmentType type = new LBAppointmentType();
        type.translationId = "mobile.type.default";
        type.duration = 300000;
        // Booked in queue q-annex with bookedFor -1 and group size 1, the same arguments
        // QueueActivityTest.book passes for an immediate ticket.
        LBClient.getInstance().createAppointmentTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(LBTicket ticket) {
                booked[0] = ticket;
            }
        }, "q-annex", -1, 1, type);
        // Returns only once the server's answer has reached the callback.
        await(() -> booked[0] != null);
    }

    /** The screen the activity opened last, with the place it was given. */
    private static String opened(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next one,
        // and null means nothing new was opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        LBPlace place = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_PLACE"));
        // The pattern strips everything up to the last dot; for example, a QueueActivity intent
        // with place p-center gives "QueueActivity p-center".
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + (place != null ? " " + place.placeId : "");
    }

    private static LBTicket ticket(String placeId, LBTicket.State state) {
        LBTicket t = new LBTicket();
        t.placeId = placeId;
        t.state = state;
        return t;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences prefs() {
        // The preferences file named by R.string.prefs_name, which holds the showCustomMessage
        // timestamp the tests edit.
        return app().getSharedPreferences(app().getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    static ShadowLocationManager location(boolean on) {
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // Sets the global switch and both the GPS and network providers, so "off" leaves the
        // screen no provider to use.
        lm.setLocationEnabled(on);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        return lm;
    }

    static PlaceActivity start() {
        // setup() runs create, start, resume and visible, so the activity has a window and a list
        // to read.
        return Robolectric.buildActivity(PlaceActivity.class).setup().get();
    }

    static SwipeRefreshLayout swipe(Activity activity) {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe);
    }

    /** What a pull on the list does: the layout's refresh listener runs. */
    private static void refresh(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = swipe(activity);
        // A pull gesture is not simulated: the spinner is turned on as a real pull would do, then
        // the listener is read by reflection from the layout's private mListener field and called.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(swipe)).onRefresh();
    }

    /** How many dialogs with this title have shown. */
    private static int shown(int title) {
        // Counts matching alerts among every dialog shown, not only those still showing.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Titles are compared as strings, so a dialog that is not an alert, or an alert with
            // another title, is not counted.
            if (d instanceof AlertDialog && app().getString(title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
        }
        return n;
    }

    /** Waits for the showing error dialog ("Error", the message given). */
    static void awaitErrorDialog(int message) throws Exception {
        // Waits until an alert is the latest showing dialog and some shown dialog is titled Error,
        // then checks the latest alert's message.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && shown(R.string.Error) > 0);
        assertEquals(app().getString(message), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** A finger's tap on the row at this position. */
    private static void tap(Activity activity, int position) {
        // Called only for its layout pass, so the rows have positions before the tap.
        rows(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        View row = list.getChildAt(position);
        // The touch point is the row's centre in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, form the tap on that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The rows on screen as "name|detail". */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 480 by 1600 pixels makes the RecyclerView create its
        // row views without a real screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        // Only the list's attached children are read, that is, the rows laid out within that
        // height.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.detail)).getText());
        }
        return rows;
    }

    static List<String> awaitRows(Activity activity, int count) throws Exception {
        // Each poll lays the list out again, so rows that arrive later are seen.
        await(() -> rows(activity).size() == count);
        return rows(activity);
    }
}

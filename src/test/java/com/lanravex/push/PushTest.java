/*
 * Checks that pushes from Firebase and from Pushy become notifications whose content intent opens
 * the expected screen with the push id. Also checks that the places screen starts the Pushy or the
 * Firebase service depending on whether the Play services package is installed, that each
 * service's token reaches the backend, and that the sticky notification counts down. Pushes arrive
 * either by building the Firebase messaging service with a push-shaped intent, or by sending a
 * "pushy.me" broadcast and idling the main looper. Notifications are then read by id from the
 * shadow NotificationManager. The backend's saved push clients are read by reflection from its
 * private clients map.
 */
package com.lanravex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.TicketActivity;
import com.lanravex.backend.BackendServer;
import com.lanravex.gcm.LBFirebaseInstanceIDService;
import com.lanravex.gcm.LBFirebaseMessagingService;
import com.lanravex.gcm.PushyTokenService;
import com.lanravex.gcm.StickyNotificationService;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.live.LiveUpdatesTest;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import me.pushy.sdk.Pushy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Pushes become notifications; push tokens reach the server; the sticky countdown. */
public class PushTest extends AppTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Notification notification(int id) {
        // Returns the notification posted under this id, or null if none was posted.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    /** The screen the notification opens, after checking it carries the push's id. */
    static String opens(Notification n, String messageId) {
        // The intent the notification's PendingIntent would send, as recorded by its shadow.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(messageId, intent.getStringExtra("com.lanravex.EXTRA_PUSH_ID"));
        // The short class name is relative to the package, for example
        // ".activities.TicketActivity", so removing ".activities." leaves the bare class name.
        return intent.getComponent().getShortClassName().replace(".activities.", "");
    }

    static String ticketData(String ticketId, String state) {
        // The JSON data payload of a ticket push in q-simple-solo with a numeric state string.
        return "{\"ticket\": {\"ticketId\": \"" + ticketId + "\", \"queueId\": \"q-simple-solo\", \"state\": \"" + state + "\"}}";
    }

    static void firebasePush(String messageId, String data, String message) {
        // The extras follow a Firebase message: the sender, the message id, and the app's own data
        // and message keys.
        Intent intent = new Intent(app(), LBFirebaseMessagingService.class).putExtra("from", "sender")
                .putExtra("google.message_id", messageId).putExtra("data", data).putExtra("message", message);
        // The service handles the push on start, and the tests read the notification right after
        // this call.
        Robolectric.buildService(LBFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** As Pushy hands a push to the app. */
    static void pushyPush(String messageId, String data, String message) {
        // The broadcast is limited to the app's package; idling the main looper delivers it to the
        // app's receiver.
        app().sendBroadcast(new Intent("pushy.me").setPackage(app().getPackageName())
                .putExtra("msgId", messageId).putExtra("data", data).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "type pushId" of the push client the backend last saved for this app's user. */
    static String savedPushClient() throws Exception {
        // The backend's private clients map, keyed by this app's client id.
        Object client = ((Map<?, ?>) field(BackendServer.class, "clients").get(server)).get(LBClient.getInstance().getClientId());
        Field pushClients = client.getClass().getDeclaredField("pushClients");
        pushClients.setAccessible(true);
        // The list is read while holding the server's monitor.
        synchronized (server) {
            List<?> list = (List<?>) pushClients.get(client);
            // The last entry is the push client saved most recently.
            JsonObject last = (JsonObject) list.get(list.size() - 1);
            return last.get("type").getAsString() + " " + last.get("pushId").getAsString();
        }
    }

    static boolean pref(int key) {
        // Returns false when the flag has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(key), false);
    }

    @Test
    public void firebaseTicketPushOpensTheTicket() throws Exception {
        LBTicket ticket = LiveUpdatesTest.book();
        JsonObject data = new JsonObject();
        // The ticket is serialized with the client's own Gson, in the same form the app reads.
        data.add("ticket", LBClient.getInstance().getGson().toJsonTree(ticket));
        firebasePush("m-1", data.toString(), "Your turn is near");

        // The notification id is the numeric ticket id modulo 10000, that is, its last four
        // digits.
        Notification n = notification(Integer.parseInt(ticket.ticketId) % 10000);
        assertEquals("Your turn is near", text(n));
        assertEquals("TicketActivity", opens(n, "m-1"));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // Opening the ticket screen with the saved intent; its number view is polled until it
        // shows the ticket's label.
        TextView number = (TextView) Robolectric.buildActivity(TicketActivity.class, intent).setup().get().findViewById(R.id.ticket_number);
        await(() -> ticket.label.equals(number.getText().toString()));
    }

    @Test
    public void placePushesAndEndedTicketsOpenPlaces() throws Exception {
        // A push without a ticket uses the fixed id 7331 and opens places.
        firebasePush("m-2", "{}", "New queue open");
        assertEquals("New queue open", text(notification(7331)));
        assertEquals("PlaceActivity", opens(notification(7331), "m-2"));

        // An ended ticket (DONE) opens places, a live one (TO_CONFIRM) the ticket; the id is the
        // ticket id's last four digits
        firebasePush("m-s0", ticketData("T-004321", "900"), "State 900");
        // The id has a letter prefix, yet the notification id is still its last four digits, 4321.
        assertEquals("PlaceActivity", opens(notification(4321), "m-s0"));
        firebasePush("m-s1", ticketData("T-004322", "200"), "State 200");
        assertEquals("TicketActivity", opens(notification(4322), "m-s1"));
    }

    @Test
    public void pushyBroadcastShowsTheSameNotifications() throws Exception {
        // Ticket 987654 gives notification id 7654.
        pushyPush("p-1", ticketData("987654", "400"), "Called");
        assertEquals("Called", text(notification(7654)));
        assertEquals("TicketActivity", opens(notification(7654), "p-1"));
        pushyPush("p-2", "{}", "Hello");
        assertEquals("PlaceActivity", opens(notification(7331), "p-2"));
        // Each ticket's notification keeps its own ticket
        pushyPush("p-3", ticketData("123456", "300"), "Alerted");
        assertEquals("TicketActivity", opens(notification(3456), "p-3"));
        // After p-3, id 7654 still carries p-1's intent, so a second ticket's notification leaves
        // the first one's intact.
        assertEquals("TicketActivity", opens(notification(7654), "p-1"));
    }

    @Test
    public void placesStartsPushyOrFirebaseByPlayServicesAndEachSavesItsToken() throws Exception {
        // No Play services package is installed yet, so the Pushy token service is the one
        // started.
        PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        Intent started = shadowOf(places).getNextStartedService();
        assertEquals(PushyTokenService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a service start, so the service is built and started here by
        // hand.
        Robolectric.buildService(PushyTokenService.class, started).create().startCommand(0, 1);
        await(() -> pref(R.string.prefs_pushy_token_sent));
        // The saved client's type is "pushy" and its push id is the token Pushy registers for this
        // device.
        assertEquals("pushy " + Pushy.register(app()), savedPushClient());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package with the Play services name switches the choice to Firebase.
        shadowOf(app().getPackageManager()).installPackage(gms);
        places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        started = shadowOf(places).getNextStartedService();
        assertEquals(LBFirebaseInstanceIDService.class.getName(), started.getComponent().getClassName());
        // The messaging service is the second service started.
        assertEquals(LBFirebaseMessagingService.class.getName(), shadowOf(places).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(LBFirebaseInstanceIDService.class, started).create().startCommand(0, 1);
        await(() -> pref(R.string.prefs_token_sent));
        // The Firebase token is saved under the type "android".
        assertEquals("android " + FirebaseInstanceId.getInstance().getToken(), savedPushClient());
    }

    @Test
    public void stickyNotificationCountsDownToBookedFor() throws Exception {
        // Moving Utils.startMillis moves the app's elapsed clock; the original value is kept so it
        // can be set back.
        long start = Utils.startMillis;
        Intent intent = new Intent(app(), StickyNotificationService.class)
                .putExtra("com.lanravex.EXTRA_BOOKED_FOR", Utils.elapsedMillis() + 10 * 60000 + 30000);
        // Booked for 10 minutes 30 seconds ahead, and the text reads 11 minutes, so the half
        // minute counts as a whole one.
        Robolectric.buildService(StickyNotificationService.class, intent).create().startCommand(0, 1);
        // FLAG_ONGOING_EVENT marks the notification as one the user cannot swipe away.
        assertTrue((notification(1337).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app().getString(R.string.time, 11) + " restantes", text(notification(1337)));

        // Every five seconds the countdown is written again; once the time has passed it says so
        Utils.startMillis -= 60000;
        // Idling five seconds of main-looper time lets the next rewrite of the text run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(app().getString(R.string.time, 10) + " restantes", text(notification(1337)));
        // Eleven more minutes puts the time 1 minute 30 seconds past bookedFor.
        Utils.startMillis -= 11 * 60000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("C'est votre tour !", text(notification(1337)));
        // The notification stays ongoing after the time has passed.
        assertTrue((notification(1337).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Sets the shared clock back for the tests that follow.
        Utils.startMillis = start;
    }
}

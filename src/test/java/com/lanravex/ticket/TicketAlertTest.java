/*
 * Drives the launcher screen, PlaceActivity, under Robolectric against the local backend to check
 * two prompts: the dialog raised when a booked ticket changes state, and the update prompt raised
 * by a minimum version. book creates a real ticket through LBClient, and the desk then moves it.
 * started then reads the intent the screen fires once OK is pressed. Both helpers block by polling
 * through await until their result shows up.
 */
package com.lanravex.ticket;

import static com.lanravex.ticket.TicketActivityTest.dialogs;
import static com.lanravex.ticket.TicketActivityTest.live;
import static com.lanravex.ticket.TicketActivityTest.press;
import static com.lanravex.ticket.TicketActivityTest.queueExtras;
import static com.lanravex.ticket.TicketActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;

import java.util.Collections;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The ticket alert and the update prompt, on the launcher screen. */
public class TicketAlertTest extends AppTest {

    /**
     * The one-element array lets the anonymous callback hand its result out, since a captured
     * local must be effectively final. Only onSuccess is overridden, so a failed booking leaves
     * the slot null, and what happens then rests on await.
     */
    static LBTicket book(String queueId) throws Exception {
        LBAppointmentType type = Parcels.unwrap(queueExtras(queueId).getParcelableExtra("com.lanravex.EXTRA_TYPE"));
        final LBTicket[] booked = new LBTicket[1];
        LBClient.getInstance().createAppointmentTicket(new RetryCallback<LBTicket>() {
            @Override public void onSuccess(LBTicket t) { booked[0] = t; }
        }, queueId, -1, 1, type);
        await(() -> booked[0] != null);
        return booked[0];
    }

    /** The first screen started whose intent names `what`, past others (the first-launch tutorial). */
    static Intent started(Activity a, String what) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            // getNextStartedActivity removes the intent it returns, so every poll consumes one and
            // intents that do not match are dropped for good.
            Intent i = shadowOf(a).getNextStartedActivity();
            // toUri(0) writes the component as ";component=<package>/.TicketActivity;", so
            // ".TicketActivity;" matches that screen and not a longer class name; "market:"
            // matches a data scheme instead.
            if (i != null && i.toUri(0).contains(what)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aDeskMoveIntoAlertedPopsOnceAndOkOpensTheTicket() throws Exception {
        PlaceActivity a = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        LBTicket t = book("q-simple-solo");
        String alerted = a.getString(R.string.ticket_alert_alerted);
        String called = a.getString(R.string.ticket_alert_called);

        // The desk change queues a state message for the ticket's owner; live keeps polling until
        // the alert dialog's text appears.
        server.desk().setState(t.ticketId, "ALERTED");
        live(() -> dialogs().contains(alerted));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent open = started(a, ".TicketActivity;");
        LBTicket opened = Parcels.unwrap(open.getParcelableExtra("com.lanravex.EXTRA_TICKET"));
        assertEquals(t.ticketId, opened.ticketId);
        // The opened ticket must already carry the ALERTED state the alert was raised for.
        assertEquals(LBTicket.State.ALERTED, opened.state);
        assertEquals("q-simple-solo", ((LBQueue) Parcels.unwrap(open.getParcelableExtra("com.lanravex.EXTRA_QUEUE"))).queueId);

        // OK refreshed the ticket; neither pulls republishing it nor a move back pop again; CALLED does
        settle();
        // A move back to BOOKED comes after an alert has already been shown, so the count of alert
        // dialogs must stay at exactly 1.
        server.desk().setState(t.ticketId, "BOOKED");
        settle();
        assertEquals(1, Collections.frequency(dialogs(), alerted));
        assertFalse(dialogs().contains(called));
        // CALLED is a state not yet shown, so it raises its own dialog.
        server.desk().setState(t.ticketId, "CALLED");
        live(() -> dialogs().contains(called));
    }

    @Test
    public void aMinVersionAboveTheVersionCodeAsksForTheUpdate() throws Exception {
        // The activity is only built, not set up, so the minimum version can be set before the
        // first launch reads it.
        ActivityController<PlaceActivity> c = Robolectric.buildActivity(PlaceActivity.class);
        int version = c.get().getPackageManager().getPackageInfo(c.get().getPackageName(), 0).versionCode;
        String update = c.get().getString(R.string.update);
        // The finally block puts the server's minimum back even when an assertion fails, so later
        // tests do not meet the raised value.
        try {
            // A minimum equal to versionCode must not prompt. With versionCode 12, only 13 or more
            // does, which is why the second round raises it by one.
            server.setMinVersion(version);
            c.setup();
            settle();
            assertFalse(dialogs().contains(update));

            server.setMinVersion(version + 1);
            // Pausing and resuming makes the screen check the version again without a new launch.
            c.pause().resume();
            await(() -> dialogs().contains(update));
            press(DialogInterface.BUTTON_POSITIVE);
            Intent store = started(c.get(), "market:");
            assertEquals("market://details?id=com.lanravex", store.getDataString());
        } finally {
            server.setMinVersion(version);
        }
    }
}

/*
 * Tests the share screen that follows a finished ticket: the label and target of its end button,
 * the like and share links opened as VIEW intents, and the SMS and mail choosers. The screen is
 * built with only the queue extra for the "q-simple-solo" queue, taken from the ticket tests'
 * helper. Each tap idles the main looper and returns the intent the screen started.
 */
package com.lanravex.ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The share screen, opened with the queue extra TicketActivity passes when a ticket is DONE. */
public class ShareActivityTest extends AppTest {

    static ShareActivity open() throws Exception {
        // Only EXTRA_QUEUE is copied from the booking extras; the share screen is not given the
        // config or type.
        Intent i = new Intent().putExtra("com.lanravex.EXTRA_QUEUE",
                TicketActivityTest.queueExtras("q-simple-solo").<Parcelable>getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
        return Robolectric.buildActivity(ShareActivity.class, i).setup().get();
    }

    static Intent click(ShareActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void endLabelComesFromTheTranslationsAndEndOpensPlacesInAFreshTask() throws Exception {
        ShareActivity a = open();
        assertEquals("Back to the places", ((TextView) a.findViewById(R.id.end)).getText().toString());
        // The end button opens places with both new-task and clear-task flags, so the finished
        // ticket's screens are not left behind.
        assertEquals(PlaceActivity.class.getName(), TicketActivityTest.freshTask(click(a, R.id.end)));
    }

    @Test
    public void likeAndShareGoThroughTheStandInSmsAndMailThroughChoosers() throws Exception {
        ShareActivity a = open();
        Intent like = click(a, R.id.like);
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        assertEquals(a.getString(R.string.facebook_page_url), like.getDataString());
        Intent share = click(a, R.id.facebook);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals(a.getString(R.string.lanravex_app_url), share.getDataString());

        Intent sms = click(a, R.id.sms);
        assertEquals(Intent.ACTION_CHOOSER, sms.getAction());
        // The chooser wraps the real intent under EXTRA_INTENT, so the SMS details are checked on
        // that inner intent.
        Intent smsInner = sms.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:", smsInner.getDataString());
        assertEquals(a.getString(R.string.sms_body), smsInner.getStringExtra("sms_body"));

        Intent mail = click(a, R.id.mail);
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent mailInner = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mailInner.getAction());
        assertEquals("mailto", mailInner.getData().getScheme());
        // The subject and body go in the mailto URI's query, e.g. "?subject=" + mail_subject +
        // "&body=" + mail_body, not in extras.
        assertEquals("?subject=" + a.getString(R.string.mail_subject) + "&body=" + a.getString(R.string.mail_body),
                mailInner.getData().getSchemeSpecificPart());
    }
}

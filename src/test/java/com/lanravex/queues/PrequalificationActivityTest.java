/*
 * Checks the appointment-type chooser and the locale fallback of TranslationUtils.getTranslation.
 * The chooser is started with the very intent the queues screen produces when its "Town hall" row
 * is tapped. That makes the test depend on QueueActivity's rows and on the backend's place data.
 */
package com.lanravex.queues;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.BookingActivity;
import com.lanravex.activities.PrequalificationActivity;
import com.lanravex.activities.QueueActivity;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBTranslation;
import com.lanravex.misc.TranslationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** One button per appointment type (PrequalificationActivity), and the translation fallbacks. */
@Config(qualifiers = "w400dp-h1200dp")
public class PrequalificationActivityTest extends AppTest {

    @Test
    public void oneButtonPerTypeEachOpeningBookingWithIt() throws Exception {
        // Started as the queues screen starts it: a tap on the queue with three appointment types
        QueueActivity queues = Robolectric.buildActivity(QueueActivity.class, QueueActivityTest.placeIntent("p-center")).setup().get();
        RecyclerView list = (RecyclerView) queues.findViewById(R.id.list);
        // The tapped index is found from the row's text, so a change in sort order still taps the
        // right queue.
        Intent intent = QueueActivityTest.tap(queues, list, QueueActivityTest.rows(list, 11).indexOf("Town hall: Open"));

        PrequalificationActivity activity = Robolectric.buildActivity(PrequalificationActivity.class, intent).setup().get();
        // The prompt and the button labels come from the type translations.
        assertEquals("What is your appointment for?", ((TextView) activity.findViewById(R.id.choose)).getText().toString());
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.button_container);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) labels.add(((TextView) buttons.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Registration", "Passport", "Wedding file"), labels);

        // The second button is the passport type.
        buttons.getChildAt(1).performClick();
        Intent booking = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        LBAppointmentType type = Parcels.unwrap(booking.getParcelableExtra("com.lanravex.EXTRA_TYPE"));
        LBQueue queue = Parcels.unwrap(booking.getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
        // Booking receives the tapped type and the queue q-appointment-group.
        assertEquals("mobile.type.passport q-appointment-group", type.translationId + " " + queue.queueId);
        // The chooser finishes itself once booking has started.
        assertTrue(booking.hasExtra("com.lanravex.EXTRA_CONFIG") && activity.isFinishing());
    }

    /**
     * Builds one translation named greeting and looks a name up while the default locale is fr_CA,
     * restoring the previous locale in finally so other tests keep theirs.
     */
    static String translate(HashMap<String, String> values, String name) {
        LBTranslation t = new LBTranslation();
        t.name = "greeting";
        t.translations = values;
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("fr", "CA"));
        try {
            return TranslationUtils.getTranslation(Arrays.asList(t), name);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void translationFallsBackFromTagToLanguageToMappedTagToEnglish() {
        HashMap<String, String> values = new HashMap<>();
        values.put("fr_CA", "Allo");
        values.put("fr", "Salut");
        values.put("fr_FR", "Bonjour");
        values.put("en_US", "Hello");
        // With every key present, the exact tag fr_CA wins.
        assertEquals("Allo", translate(values, "greeting"));
        values.remove("fr_CA");
        // Without fr_CA, the bare language fr is used.
        assertEquals("Salut", translate(values, "greeting"));
        values.remove("fr");
        // Without fr, the fr_FR tag is used.
        assertEquals("Bonjour", translate(values, "greeting"));
        values.remove("fr_FR");
        // With no French left, en_US is used.
        assertEquals("Hello", translate(values, "greeting"));
        values.remove("en_US");
        // With no values left, the result is null.
        assertNull(translate(values, "greeting"));
        // An unknown name also gives null, as does a null value map below.
        assertNull(translate(values, "farewell"));
        assertNull(translate(null, "greeting"));
    }
}

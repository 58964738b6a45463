/*
 * Opens BookingActivity with the extras QueueActivity passes, for queues of the place "p-center"
 * on the backend replacement, and checks what each booking mode shows and hands on. open fetches
 * the queues and waits for QueueInfosManager's infos before building the TYPE, CONFIG and QUEUE
 * extras. click, pickerTimes, text and started wrap the view access and the intent checks.
 * Expected times are derived from the activity's own availabilities, read through reflection, or
 * from midnight's local-day arithmetic. The tests cover the layout chosen for each mode, group
 * size limits, quarter-hour time limits across time zones, day pages, the TicketActivity hand-off
 * and the phone requirement that opens SettingsActivity.
 */
package com.lanravex.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.BookingActivity;
import com.lanravex.activities.SettingsActivity;
import com.lanravex.activities.TicketActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueInfosUpdatedEvent;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.FloatingAvailabilitiesHandler;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.misc.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** BookingActivity started with the extras QueueActivity passes, on the backend replacement. */
public class BookingActivityTest extends AppTest {
    /**
     * One minute in milliseconds; the slot arithmetic below multiplies it.
     */
    static final long MIN = 60000L;
    /**
     * Each extra key is this prefix followed by a name such as TYPE, QUEUE, BOOKED_FOR, PEOPLE or
     * PHONE_MANDATORY.
     */
    static final String EXTRA_PREFIX = "com.lanravex.EXTRA_";

    /** As QueueActivity: the queue with its place's name, the queue infos' config and first type. */
    static BookingActivity open(String queueId) throws Exception {
        List<LBQueue> queues = new ArrayList<>();
        LBClient.getInstance().fetchQueues(new RetryCallback<List<LBQueue>>() {
            @Override public void onSuccess(List<LBQueue> list) { queues.addAll(list); }
        }, "p-center");
        LBQueueInfos[] infos = new LBQueueInfos[1];
        // The assignment inside the condition keeps the infos once both the queue list and the
        // infos for queueId have arrived.
        await(() -> !queues.isEmpty() && (infos[0] = QueueInfosManager.getInstance().getQueueInfos(queueId)) != null);
        LBQueue q = LBQueue.queueForQueueId(queues, queueId);
        // The queue's place gets a name, which the fetched queue does not carry.
        q.place.name = "Lanravex Centre";
        Intent i = new Intent();
        // The appointment type and config go through Parcels.wrap because the models are parceler
        // types, not Android Parcelables.
        i.putExtra(EXTRA_PREFIX + "TYPE", Parcels.wrap(infos[0].config.appointmentTypes.get(0)));
        i.putExtra(EXTRA_PREFIX + "CONFIG", Parcels.wrap(infos[0].config));
        i.putExtra(EXTRA_PREFIX + "QUEUE", Parcels.wrap(q));
        // setup drives the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(BookingActivity.class, i).setup().get();
    }

    static void click(View v) {
        // The visibility assertion makes a click on a hidden button fail the test, and idle then
        // runs the work the click posted.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(BookingActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String[] pickerTimes(BookingActivity a) throws Exception {
        NumberPicker p = (NumberPicker) a.findViewById(R.id.picker);
        // The picker's displayed values are filled only after the availabilities load.
        await(() -> p.getVisibility() == View.VISIBLE && p.getDisplayedValues() != null);
        return p.getDisplayedValues();
    }

    static Intent started(BookingActivity a, Class<?> type) {
        // This consumes the intent; when nothing was started it is null and the test fails.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Local midnight, days after the day of time. */
    static long midnight(long time, int days) {
        ZoneId zone = ZoneId.systemDefault();
        // Uses the default time zone, so setting TimeZone.setDefault changes the result. For
        // example, 15:30 local with days 1 gives the next day's 00:00 local, in epoch
        // milliseconds.
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    @Test
    public void takeTicketOpensTicketScreenWithQueueTypeTimeAndGroupSize() throws Exception {
        BookingActivity a = open("q-timelimit-group");
        String[] times = pickerTimes(a);
        int last = times.length - 1;
        // One tap up makes a group of 2, which the PEOPLE extra must carry.
        click(a.findViewById(R.id.plus));
        ((NumberPicker) a.findViewById(R.id.picker)).setValue(last);
        click(a.findViewById(R.id.take_ticket));

        Intent next = started(a, TicketActivity.class);
        assertEquals("q-timelimit-group", ((LBQueue) Parcels.unwrap(next.getParcelableExtra(EXTRA_PREFIX + "QUEUE"))).queueId);
        assertEquals("mobile.type.default", ((LBAppointmentType) Parcels.unwrap(next.getParcelableExtra(EXTRA_PREFIX + "TYPE"))).translationId);
        // BOOKED_FOR is a double in milliseconds; formatted back, it must equal the last time
        // shown in the picker.
        assertEquals(times[last], DateTimeUtils.formatTimeOfDay(a, next.getDoubleExtra(EXTRA_PREFIX + "BOOKED_FOR", 0)));
        assertEquals(2, next.getIntExtra(EXTRA_PREFIX + "PEOPLE", 0));
        // After handing off to TicketActivity, booking finishes itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachLayoutOpensForItsViewTypeAndGroupLimit() throws Exception {
        // Columns: queue id, the wish text of its mode, the entry name of the one view only its
        // layout has, and non-empty when a group picker is expected.
        String[][] cases = { // queue, wish, the view only its layout has, group picker
                {"q-simple-solo", "Take a ticket, your turn comes in", "simple_time", ""},
                {"q-simple-group", "How many are you? Your turn comes in", "simple_time", "group"},
                {"q-planned-solo", "When do you want to come?", "picker", ""},
                {"q-timelimit-group", "How many are you, and before what time?", "picker", "group"},
                {"q-appointment-solo", "Pick a day and a time", "pager", ""},
                {"q-appointment-group", "How many are you? Pick a day and a time", "pager", "group"}};
        Map<String, BookingActivity> opened = new HashMap<>();
        for (String[] c : cases) {
            BookingActivity a = open(c[0]);
            opened.put(c[0], a);
            // The wish text is set once the mode is known, so the test waits for it before looking
            // at the layout.
            await(() -> text(a, R.id.wish).equals(c[1]));
            for (int id : new int[]{R.id.simple_time, R.id.picker, R.id.pager}) {
                // getResourceEntryName gives "simple_time", "picker" or "pager", so each of the
                // three views must exist exactly when it is the one the case names.
                assertEquals(c[0], a.getResources().getResourceEntryName(id).equals(c[2]), a.findViewById(id) != null);
            }
            View holder = a.findViewById(R.id.group_size_holder);
            // The group size holder must be present and visible only for the cases marked "group".
            assertEquals(c[0], !c[3].isEmpty(), holder != null && holder.getVisibility() == View.VISIBLE);
        }

        // simple shows the first floating time; planned lists all of them (2 h of 10 min slots)
        BookingActivity simple = opened.get("q-simple-solo");
        await(() -> simple.findViewById(R.id.simple_time).getVisibility() == View.VISIBLE);
        List<LBAvailability> first = floating(simple);
        assertTrue(first.size() > 1);
        // The simple layout shows the first availability's offset from now as a duration.
        assertEquals(duration(simple, first.get(0)), text(simple, R.id.simple_time));

        BookingActivity planned = opened.get("q-planned-solo");
        String[] shown = pickerTimes(planned);
        // 12 = 2 hours of 10-minute slots.
        assertEquals(12, shown.length);
        for (int i = 0; i < shown.length; i++) assertEquals(duration(planned, floating(planned).get(i)), shown[i]);
    }

    @Test
    public void aOneMinutePickerDelayStillShowsTheFirstTime() throws Exception {
        await(() -> QueueInfosManager.getInstance().getQueueInfos("q-simple-solo") != null);
        // The delay is set on the same infos object the manager holds, before open reads it.
        QueueInfosManager.getInstance().getQueueInfos("q-simple-solo").config.viewPickerDelay = MIN;
        BookingActivity a = open("q-simple-solo");
        await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        // isShown also checks the ancestors; either a time or the no-appointments message must
        // show, so the activity does not stay on its progress indicator.
        assertTrue(a.findViewById(R.id.simple_time).isShown() || a.findViewById(R.id.no_appointments).isShown());
    }

    static List<LBAvailability> floating(BookingActivity a) throws Exception {
        // floatingHandler is a private field, read through reflection.
        return ((FloatingAvailabilitiesHandler) field(BookingActivity.class, "floatingHandler").get(a)).availabilities;
    }

    static String duration(BookingActivity a, LBAvailability av) {
        // The offset is a double in milliseconds, cut to long for formatting.
        return DateTimeUtils.formatDuration(a, (long) DateTimeUtils.getAvailabilityOffset(av));
    }

    @Test
    public void groupMinusPlusChangesCountAndPluralAndRefiltersTimes() throws Exception {
        // A ticket at S + 5 min leaves slot S - 10 min 15 min: room for 1 or 2 (10 min + 2 a
        // person), not 3; slot S (5 min) fits nobody.
        await(() -> QueueInfosManager.getInstance().getQueueInfos("q-planned-group") != null);
        LBAppointmentType type = QueueInfosManager.getInstance().getQueueInfos("q-planned-group").config.appointmentTypes.get(0);
        // S is the start of the fourth 10-minute slot after the current one: at 12:03, 12:03 / 10
        // min rounds down to the 12:00 slot, and adding 4 gives 12:40.
        long s = (System.currentTimeMillis() / (10 * MIN) + 4) * 10 * MIN;
        LBTicket[] booked = new LBTicket[1];
        LBClient.getInstance().createAppointmentTicket(new RetryCallback<LBTicket>() {
            @Override public void onSuccess(LBTicket t) { booked[0] = t; }
        }, "q-planned-group", s + 5 * MIN, 1, type);
        await(() -> booked[0] != null);
        // A delta of 0 requires the exact requested time.
        assertEquals(s + 5 * MIN, booked[0].bookedFor, 0);

        BookingActivity a = open("q-planned-group");
        // The count for one person is the baseline for the group sizes below.
        int one = pickerTimes(a).length;
        View plus = a.findViewById(R.id.plus), minus = a.findViewById(R.id.minus);
        assertEquals("1 person", text(a, R.id.group_size) + " " + text(a, R.id.group_plural));
        click(plus);
        assertEquals("2 people", text(a, R.id.group_size) + " " + text(a, R.id.group_plural));
        // Two people still fit every slot one person does.
        assertEquals(one, pickerTimes(a).length);
        click(plus);
        assertEquals("3", text(a, R.id.group_size));
        // Three people lose exactly one slot, the one at S - 10 min.
        assertEquals(one - 1, pickerTimes(a).length);
        click(plus); // groupLimit 3
        assertEquals("3", text(a, R.id.group_size));
        // Three taps down from 3 must end at 1, so the count does not go below 1.
        click(minus);
        click(minus);
        click(minus);
        assertEquals("1 person", text(a, R.id.group_size) + " " + text(a, R.id.group_plural));
        assertEquals(one, pickerTimes(a).length);
    }

    @Test
    public void timeLimitListsQuarterHoursUpToTheTimetablesLastEnd() throws Exception {
        // Taken before open, so the first quarter hour offered must come after this moment.
        long before = System.currentTimeMillis();
        BookingActivity a = open("q-timelimit-solo");
        String[] shown = pickerTimes(a);
        // the opening hours run to midnight, where the app's timetable request ends
        long first = midnight(before, 1) - (shown.length - 1) * 15 * MIN;
        // The first time offered is the next quarter hour: after now and at most 15 minutes past
        // the picker's load.
        assertTrue(first > before && first <= System.currentTimeMillis() + 15 * MIN);
        for (int i = 0; i < shown.length; i++) assertEquals(DateTimeUtils.formatTimeOfDay(a, first + i * 15 * MIN), shown[i]);

        // an infos update reloads the slots: a tap before they are back books nothing
        LBClient.getBus().post(new QueueInfosUpdatedEvent("q-timelimit-solo"));
        // The click comes straight after the post, without idling, while the slots are reloading.
        a.findViewById(R.id.take_ticket).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void timeLimitRunsToTheNextLocalMidnightWhereTheLocalDateIsNotTheUtcDate() throws Exception {
        // Before 11:00 UTC UTC-12 is on the day before; from then on UTC+14 is on the day after.
        TimeZone zone = TimeZone.getDefault();
        // Hours since the epoch modulo 24 gives the current UTC hour.
        TimeZone.setDefault(TimeZone.getTimeZone(System.currentTimeMillis() / (60 * MIN) % 24 < 11 ? "GMT-12:00" : "GMT+14:00"));
        try {
            long before = System.currentTimeMillis();
            BookingActivity a = open("q-timelimit-solo");
            await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, a.findViewById(R.id.picker).getVisibility());
            // The same derivation as in the default zone, now counted from the shifted zone's
            // midnight.
            long first = midnight(before, 1) - (pickerTimes(a).length - 1) * 15 * MIN;
            assertTrue(first > before && first <= System.currentTimeMillis() + 15 * MIN);
        } finally {
            // The default zone is restored whatever happens, so later tests run in the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void appointmentShowsDayPagesWithPreviousNextAndTheFloatingPage() throws Exception {
        // Day pages start on the day of the first free slot (on the half hour)
        long firstSlot = (System.currentTimeMillis() / (30 * MIN) + 1) * 30 * MIN;
        // Short weekday names in the default locale, as the previous and next buttons show them.
        SimpleDateFormat day = new SimpleDateFormat("EEE", Locale.getDefault());
        long tomorrow = midnight(firstSlot, 1);

        // Solo: no floating page (viewPickerDelay 0), one page a day
        BookingActivity solo = open("q-appointment-solo");
        ViewPager pager = (ViewPager) solo.findViewById(R.id.pager);
        View previous = solo.findViewById(R.id.previous), next = solo.findViewById(R.id.next);
        // The pager is filled and the next button shown only once the slots are loaded.
        await(() -> pager.getChildCount() > 0 && next.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, solo.findViewById(R.id.pager_container).getVisibility());
        // INVISIBLE, not GONE: the first page has no previous day.
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(day.format(new Date(tomorrow)), text(solo, R.id.next));
        click(next);
        assertEquals(1, pager.getCurrentItem());
        // On page 1, previous names the first slot's day and next names the day after tomorrow.
        assertEquals(day.format(new Date(midnight(firstSlot, 0))), text(solo, R.id.previous));
        assertEquals(day.format(new Date(midnight(firstSlot, 2))), text(solo, R.id.next));
        // tomorrow's page preselects its first slot, midnight
        click(solo.findViewById(R.id.take_ticket));
        // Exactly tomorrow's local midnight, in milliseconds.
        assertEquals(tomorrow, started(solo, TicketActivity.class).getDoubleExtra(EXTRA_PREFIX + "BOOKED_FOR", 0), 0);

        // Group: page 0 lists the next 3 hours as waiting times, then Earlier / Later
        BookingActivity group = open("q-appointment-group");
        // The group queue has a floating page at index 0, whose next button reads "Later".
        await(() -> "Later".equals(text(group, R.id.next)));
        assertEquals(View.INVISIBLE, group.findViewById(R.id.previous).getVisibility());
        click(group.findViewById(R.id.next));
        assertEquals("Earlier", text(group, R.id.previous));
        // Page 1 is the first day page, so next names tomorrow.
        assertEquals(day.format(new Date(tomorrow)), text(group, R.id.next));
    }

    @Test
    public void phoneRequiredOpensMandatorySettingsWithoutAPhoneWhoseBackClosesBooking() throws Exception {
        BookingActivity a = open("q-phone");
        ShadowActivity shadow = shadowOf(a);
        // "q-phone" requires a phone, so booking starts SettingsActivity for a result as soon as
        // it opens.
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertTrue(settings.intent.getBooleanExtra(EXTRA_PREFIX + "PHONE_MANDATORY", false));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup().get();
        s.onBackPressed();
        // Back from the mandatory settings screen sets this result code.
        assertEquals(1336, shadowOf(s).getResultCode());
        // Delivering the result to booking makes it finish.
        shadow.receiveResult(settings.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(a.isFinishing());

        // with a registered phone booking stays
        String[] saved = new String[1];
        LBClient.getInstance().savePhone(new RetryCallback<String>() {
            @Override public void onSuccess(String phone) { saved[0] = phone; }
        }, "+33612345678");
        await(() -> saved[0] != null);
        BookingActivity again = open("q-phone");
        long end = System.currentTimeMillis() + 500;
        // The wait lasts at least 500 ms and until the time shows, which leaves room for a
        // settings screen to be started late.
        await(() -> again.findViewById(R.id.simple_time).getVisibility() == View.VISIBLE && System.currentTimeMillis() > end);
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        assertFalse(again.isFinishing());
    }
}

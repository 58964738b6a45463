/*
 * Tests the booking rules: DateTimeUtils' availability filtering, offsets, duration text and
 * view-type choice; the appointment pager's pages built from absolute and floating availability
 * events; and the group-size picker's clamping and bus posting. The av and ticket helpers build
 * SDK models directly, and all ticket times are offsets from the current clock. The screens come
 * from BookingActivityTest's open, click, text and midnight helpers. The pager test sends events
 * to one adapter in turn, so each step sees the pages the step before it left.
 */
package com.lanravex.booking;

import static com.lanravex.booking.BookingActivityTest.click;
import static com.lanravex.booking.BookingActivityTest.open;
import static com.lanravex.booking.BookingActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.BookingActivity;
import com.lanravex.adapters.PickerPagerAdapter;
import com.lanravex.fragments.PickerFragment;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.AbsoluteAvailabilitiesEvent;
import com.lanravex.lbsdk.events.FloatingAvailabilitiesEvent;
import com.lanravex.lbsdk.events.QueueCountEvent;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBDuration;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBSwitchTime;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBViewSwitch;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.misc.NumberPickerLogic;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The booking rules: DateTimeUtils, the appointment pager's pages, the group picker's clamp. */
public class BookingRulesTest extends AppTest {
    /**
     * All three are in milliseconds, so DAY is 86,400,000. The tests build every time and duration
     * from them.
     */
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    /** durations: min, max pairs */
    static LBAvailability av(double start, double origin, double... minMax) {
        // The trailing values are read two at a time as min and max. For example, av(1000, 0, 10,
        // 30, 40, 50) gives the durations [10, 30] and [40, 50]. An odd count fails with an index
        // error on minMax[i + 1].
        LBAvailability a = new LBAvailability();
        a.startTime = start;
        a.origin = origin;
        a.durations = new ArrayList<>();
        for (int i = 0; i < minMax.length; i += 2) {
            LBDuration d = new LBDuration();
            d.min = minMax[i];
            d.max = minMax[i + 1];
            a.durations.add(d);
        }
        return a;
    }

    @Test
    public void availabilitiesKeepOnlyDurationsCoveringTheRequestedOneAndShowTheirOffsets() {
        // A null list yields an empty result rather than an exception.
        assertTrue(DateTimeUtils.filterAvailabilities(null, 10).isEmpty());
        LBAvailability a = av(1000, 0, 10, 30, 40, 50), b = av(2000, 0, 40, 50);
        List<LBAvailability> all = Arrays.asList(a, b);

        // A request of 10 fits only a's [10, 30], so one availability survives holding that one
        // duration. b's [40, 50] cannot hold it.
        List<LBAvailability> ten = DateTimeUtils.filterAvailabilities(all, 10);
        assertEquals(1, ten.size());
        assertEquals(1, ten.get(0).durations.size());
        // The filter returns a copy with its durations trimmed, and the caller's availability
        // keeps both of its ranges.
        assertNotSame(a, ten.get(0));
        assertEquals(2, a.durations.size()); // the given one keeps its durations
        // 30 equals the top of a's first range and still matches.
        assertEquals(1, DateTimeUtils.filterAvailabilities(all, 30).size()); // bounds inclusive
        // 50 is the upper bound of a's [40, 50] and of b's only range, so both availabilities
        // survive.
        assertEquals(2, DateTimeUtils.filterAvailabilities(all, 50).size());
        // 35 falls in the gap between 30 and 40 and in no range.
        assertTrue(DateTimeUtils.filterAvailabilities(all, 35).isEmpty());

        // offsets (from the request's time for floating ones) and durations as shown
        assertEquals(-1, DateTimeUtils.getAvailabilityOffset(null), 0);
        // Offset is start minus origin plus the duration's offset: 5000 - 1000 + 200 = 4200. A
        // null availability gives -1.
        LBAvailability c = av(5000, 1000, 0, 1);
        c.durations.get(0).offset = 200;
        assertEquals(4200, DateTimeUtils.getAvailabilityOffset(c), 0);

        Context host = RuntimeEnvironment.getApplication();
        // The asserts show one more than the whole minutes left. 90000 ms is 1 whole minute and
        // shows as 2, 62 min shows as 63 ("1 h 3 min"), and 59 min shows as 60 ("1 h 0 min"). Zero
        // and negative times show the floor of 1 min.
        assertEquals("2 min", DateTimeUtils.formatDuration(host, 90000));
        assertEquals("1 min", DateTimeUtils.formatDuration(host, 0));
        assertEquals("1 min", DateTimeUtils.formatDuration(host, -2 * MIN)); // past times
        assertEquals("1 h 3 min", DateTimeUtils.formatDuration(host, 62 * MIN));
        assertEquals("1 h 0 min", DateTimeUtils.formatDuration(host, 59 * MIN));
    }

    @Test
    public void viewTypeTriesQueueLengthThenTimeLeftThenTheDefault() {
        // Queue length applies from position 3 at ALERTED or later. Time left applies within one
        // hour. "date" is the fallback.
        LBConfig config = new LBConfig();
        config.viewSwitch = new LBViewSwitch();
        config.viewSwitch.defaultView = "date";
        config.viewSwitch.queueLength = new LBSwitchTime();
        config.viewSwitch.queueLength.pos = 3;
        config.viewSwitch.queueLength.state = LBTicket.State.ALERTED;
        config.viewSwitch.timeleft = new LBSwitchTime();
        config.viewSwitch.timeleft.time = HOUR;
        LBTicket.State booked = LBTicket.State.BOOKED, alerted = LBTicket.State.ALERTED;

        // both match: queue length wins; a later state matches too
        assertEquals("queueLength", viewType(config, alerted, 1, 30 * MIN, -1));
        // CALLED comes after ALERTED, and position 3 sits on the limit, so queue length matches
        // even two hours out.
        assertEquals("queueLength", viewType(config, LBTicket.State.CALLED, 3, 2 * HOUR, -1));
        // first in line: one person shown, in the singular, on the ticket and in the queue row
        Context host = RuntimeEnvironment.getApplication();
        assertEquals("1 person before you", DateTimeUtils.getStatusText(host, ticket(alerted, 0, 30 * MIN, -1), config));
        assertEquals("1 person before you", DateTimeUtils.getBookedStatusText(host, ticket(alerted, 0, 30 * MIN, -1), config));
        // a state before ALERTED, a position above 3 or none (offline): time left within the hour
        assertEquals("timeleft", viewType(config, booked, 1, 30 * MIN, -1));
        assertEquals("timeleft", viewType(config, alerted, -1, 30 * MIN, -1));
        // the later of booked and estimated times counts
        assertEquals("date", viewType(config, booked, 1, 30 * MIN, 2 * HOUR));
        // a switch with every check off always matches
        config.viewSwitch.queueLength = new LBSwitchTime();
        // A fresh LBSwitchTime sets neither a position nor a state, so the queue-length switch
        // matches a BOOKED ticket with no position two hours out.
        assertEquals("queueLength", viewType(config, booked, -1, 2 * HOUR, -1));
    }

    /**
     * This returns only the chosen switch's text, which the asserts compare with "queueLength",
     * "timeleft" or "date".
     */
    static String viewType(LBConfig config, LBTicket.State state, int pos, long bookedIn, long estimatedIn) {
        return DateTimeUtils.getViewType(ticket(state, pos, bookedIn, estimatedIn), config).text;
    }

    /**
     * Both times count from the moment the ticket is built. A negative estimatedIn stores -1,
     * meaning no estimate.
     */
    static LBTicket ticket(LBTicket.State state, int pos, long bookedIn, long estimatedIn) {
        LBTicket t = new LBTicket();
        long now = System.currentTimeMillis();
        t.state = state;
        t.pos = pos;
        t.bookedFor = now + bookedIn;
        t.estimatedFor = estimatedIn < 0 ? -1 : now + estimatedIn;
        return t;
    }

    @Test
    public void pickerPagerPagesAreTheDaysWithSlotsWithinRangeAfterTheFloatingPage() throws Exception {
        // The activity only provides a fragment manager and an inflater. The pager and its
        // navigation views come from a separately inflated layout.
        BookingActivity host = open("q-simple-solo");
        View root = host.getLayoutInflater().inflate(R.layout.activity_booking_appointment, null);
        LBQueueInfos infos = new LBQueueInfos();
        infos.queueId = "q-rules";
        infos.config = new LBConfig();
        // Slots more than 10 days ahead are dropped from the pages.
        infos.config.maxBookingDelay = 10 * DAY;
        LBAppointmentType type = new LBAppointmentType();
        type.translationId = "mobile.type.rules";
        type.duration = 30 * MIN;
        // the type chosen, not the first one (2 h), sets the slots' length
        LBAppointmentType first = new LBAppointmentType();
        first.duration = 2 * HOUR;
        infos.config.appointmentTypes = Arrays.asList(first, type);
        // The last argument is the chosen type, and its 30 min is the length each slot must hold.
        PickerPagerAdapter adapter = new PickerPagerAdapter(host.getSupportFragmentManager(), host,
                (ViewPager) root.findViewById(R.id.pager), root, infos, null, null, null, type);

        // With no availabilities yet, one page for today is shown.
        assertEquals(1, adapter.getCount()); // nothing known yet: today

        // Slots on days 1 and 3, one too short, one beyond maxBookingDelay: pages for days 1 and 3
        long d1 = BookingActivityTest.midnight(System.currentTimeMillis(), 1), d3 = d1 + 2 * DAY;
        // There are six slots. The one at 12:00 on day 1 allows at most 10 min, which is under 30,
        // and the one 20 days out is past the 10-day limit, so only days 1 and 3 get pages.
        adapter.onAbsoluteAvailabilitiesUpdate(new AbsoluteAvailabilitiesEvent("q-rules", Arrays.asList(
                av(d1 + 10 * HOUR, 0, 0, HOUR), av(d1 + 11 * HOUR, 0, 0, HOUR), av(d1 + 12 * HOUR, 0, 0, 10 * MIN),
                av(d3 + HOUR, 0, 0, HOUR), av(d3 + 10 * HOUR, 0, 0, HOUR), av(d1 + 20 * DAY, 0, 0, HOUR))));
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList(d1 + 10 * HOUR, d1 + 11 * HOUR), offsets(adapter, 0, false));
        assertEquals(Arrays.asList(d3 + HOUR, d3 + 10 * HOUR), offsets(adapter, 1, false));
        // The first page has no previous day, and the next button carries the following page's
        // weekday abbreviation.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.previous).getVisibility());
        assertEquals(new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(d3)), text(root, R.id.next));

        // Floating slots make a first page only with a positive viewPickerDelay
        long now = System.currentTimeMillis();
        // Each floating slot is measured from its origin, so the first gives a 30 min offset. The
        // second allows only 10 min.
        FloatingAvailabilitiesEvent floating = new FloatingAvailabilitiesEvent("q-rules",
                Arrays.asList(av(now + 30 * MIN, now, 0, HOUR), av(now + 60 * MIN, now, 0, 10 * MIN)));
        adapter.onFloatingAvailabilitiesUpdate(floating);
        // With viewPickerDelay still zero, floating slots add no page.
        assertEquals(2, adapter.getCount());
        // A positive delay puts the floating page in front, making three pages.
        infos.config.viewPickerDelay = 3 * HOUR;
        adapter.onFloatingAvailabilitiesUpdate(floating);
        assertEquals(3, adapter.getCount());
        // Only the 30 min slot survives the 30 min requirement. The first page is marked as the
        // floating one.
        assertEquals(Collections.singletonList(30 * MIN), offsets(adapter, 0, true));
        assertEquals(Arrays.asList(d1 + 10 * HOUR, d1 + 11 * HOUR), offsets(adapter, 1, false));
        // the delay counts from now: a later day's page still runs from its midnight to the next
        assertEquals(Arrays.asList(d3 + HOUR, d3 + 10 * HOUR), offsets(adapter, 2, false));
        // When the floating page is first, the next button reads "Later" instead of a weekday.
        assertEquals("Later", text(root, R.id.next));

        // as many days, other ones: the pages move to them
        long d2 = d1 + DAY, d4 = d3 + DAY;
        // The same number of days but different ones keeps the count at three and refills the day
        // pages with d2 and d4.
        adapter.onAbsoluteAvailabilitiesUpdate(new AbsoluteAvailabilitiesEvent("q-rules", Arrays.asList(
                av(d2 + 9 * HOUR, 0, 0, HOUR), av(d4 + 9 * HOUR, 0, 0, HOUR))));
        assertEquals(Collections.singletonList(d2 + 9 * HOUR), offsets(adapter, 1, false));
        assertEquals(Collections.singletonList(d4 + 9 * HOUR), offsets(adapter, 2, false));

        // 06:00 UTC tomorrow is 18:00 today in UTC-12: the first day page is that local day
        long morning = (System.currentTimeMillis() / DAY + 1) * DAY + 6 * HOUR;
        // Whole UTC days since the epoch plus one give the next UTC midnight, and adding 6 h gives
        // 06:00 UTC. In GMT-12 that is 18:00 of the previous local date. The default zone is
        // restored in finally because it is JVM-wide.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            adapter.onAbsoluteAvailabilitiesUpdate(new AbsoluteAvailabilitiesEvent("q-rules", Arrays.asList(
                    av(morning, 0, 0, HOUR), av(morning + DAY, 0, 0, HOUR))));
            assertEquals(Collections.singletonList(morning), offsets(adapter, 1, false));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The page's slot offsets; checks that it is the floating page or a day page. */
    static List<Long> offsets(PickerPagerAdapter adapter, int page, boolean floating) {
        // getItem builds the fragment for that position. Its today flag is true only for the
        // floating page.
        PickerFragment f = (PickerFragment) adapter.getItem(page);
        assertEquals(floating, f.today);
        List<Long> list = new ArrayList<>();
        // Offsets come back as doubles and are cast to long to compare with the expected
        // millisecond values.
        for (LBAvailability a : f.availabilities) list.add((long) DateTimeUtils.getAvailabilityOffset(a));
        return list;
    }

    @Test
    public void groupPickerClampsMinFirstThenMaxAndPostsOnlyChanges() throws Exception {
        // (1 and groupLimit are held in BookingActivityTest) min above max: every step lands on max
        BookingActivity host = open("q-simple-solo");
        List<Integer> posted = new ArrayList<>();
        // Only counts for "q-rules" are kept, so posts for other queues on the shared bus do not
        // count.
        LBClient.getBus().register(new Object() {
            @Subscribe public void on(QueueCountEvent e) {
                if (e.queueId.equals("q-rules")) posted.add(e.count);
            }
        });
        // in the window, as ButterKnife's click debouncing re-enables through it
        View holder = host.getLayoutInflater().inflate(R.layout.activity_booking_simple_group, null);
        // The holder is added to the window so the buttons can re-enable after ButterKnife's
        // debounce.
        host.addContentView(holder, new ViewGroup.LayoutParams(100, 100));
        // With 3 and 2, every change is clamped up to 3 first and then down to 2, so each step
        // ends on 2.
        new NumberPickerLogic(host, holder, 3, 2, R.plurals.group_size_people, "q-rules");
        assertEquals("3", text(holder, R.id.group_size));
        // The plus step clamps to 2 and changes the shown value, so it is posted.
        click(holder.findViewById(R.id.plus));
        assertEquals("2", text(holder, R.id.group_size));
        // The minus step also ends on 2. There is no change, so nothing is posted.
        click(holder.findViewById(R.id.minus));
        assertEquals("2", text(holder, R.id.group_size));
        // The starting value of 3 was never posted, so the list holds only the one change.
        assertEquals(Collections.singletonList(2), posted);
    }
}

/*
 * Supplies booking slot picker pages, one for each day that has absolute availabilities, plus an
 * optional leading page of floating availabilities. Availability lists arrive as bus events or are
 * re-read on a queue count change. Each list is filtered by the slot length for the current group
 * size and appointment type; then refreshPages recomputes the day starts, updates the previous and
 * next buttons, and pushes fresh lists into the live PickerFragments. The pager ignores touch, so
 * the buttons are the only way to change page. Position 0 is the floating page when
 * hasFloatingPage holds.
 */
package com.lanravex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.google.common.base.Predicate;
import com.lanravex.R;
import com.lanravex.activities.BookingActivity;
import com.lanravex.fragments.PickerFragment;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.AbsoluteAvailabilitiesEvent;
import com.lanravex.lbsdk.events.FloatingAvailabilitiesEvent;
import com.lanravex.lbsdk.events.QueueCountEvent;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.ticket.AbsoluteAvailabilitiesHandler;
import com.lanravex.lbsdk.ticket.FloatingAvailabilitiesHandler;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.misc.NumberPickerLogic;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class PickerPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Absolute availabilities after filtering. computeRangeStart and computeRangeEnd read its
     * first and last entries as the earliest and latest.
     */
    List<LBAvailability> availabilities = new ArrayList<>();
    List<LBAvailability> floatingAvailabilities = new ArrayList<>();
    /**
     * Epoch-millisecond start of each day page that has availabilities, in day order. It is
     * indexed by data index, not by pager position.
     */
    List<Double> pageStartTimes = new ArrayList<>();
    /**
     * Live fragments keyed by pager position, kept up to date by instantiateItem and destroyItem;
     * only these fragments get new lists in refreshFragments.
     */
    SparseArray<PickerFragment> fragments = new SparseArray<>();
    /**
     * -1 until getCount first runs; after that, the page count last reported to the pager.
     */
    int cachedCount = -1;

    View rootView;
    ViewPager pager;
    BookingActivity activity;
    LBQueueInfos queueInfos;
    LBTicket ticket;
    LBAppointmentType appointmentType;
    AbsoluteAvailabilitiesHandler availabilityLoader;
    FloatingAvailabilitiesHandler rangeSource;
    NumberPickerLogic numberPicker;

    @Bind(R.id.previous) Button previous;
    @Bind(R.id.next) Button next;
    
    public PickerPagerAdapter(FragmentManager fm, BookingActivity activity, ViewPager pager,
                              View rootView, LBQueueInfos queueInfos, FloatingAvailabilitiesHandler rangeSource,
                              NumberPickerLogic numberPicker, LBTicket ticket, LBAppointmentType appointmentType) {
        super(fm);
        // Binds previous and next from rootView, which must happen before initAvailabilityLoader
        // reaches refreshPages, because that sets their visibility and text.
        ButterKnife.bind(this, rootView);

        this.rootView = rootView;
        this.pager = pager;
        this.activity = activity;
        this.queueInfos = queueInfos;
        this.rangeSource = rangeSource;
        this.numberPicker = numberPicker;
        this.ticket = ticket;
        this.appointmentType = appointmentType;

        LBClient.getBus().register(this);
        initAvailabilityLoader();
    }

    void initAvailabilityLoader() {
        // Loads absolute availabilities from now up to maxBookingDelay ahead, for the chosen
        // appointment type.
        availabilityLoader = new AbsoluteAvailabilitiesHandler(
                queueInfos,
                (long) Utils.elapsedMillis(),
                (long) Utils.elapsedMillis() + queueInfos.config.maxBookingDelay,
                appointmentType.translationId
        );

        // Returning true consumes every touch, so swiping never changes the page; only onPrevious
        // and onNext move it.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePageButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        refreshPages();
    }

    @Subscribe
    public void onPickerChanged(QueueCountEvent event) {
        // Events for other queues are ignored. Both lists are then refiltered from their handlers'
        // current data, with the slot duration recomputed from the current group size.
        if (!event.queueId.equals(queueInfos.queueId)) {
            return;
        }

        if (rangeSource != null) {
            floatingAvailabilities = DateTimeUtils.filterAvailabilities(rangeSource.availabilities, getSlotDuration());
        }
        else {
            // Without a floating source the list is emptied, which turns the floating page off.
            floatingAvailabilities = new ArrayList<>();
        }

        availabilities = DateTimeUtils.filterAvailabilities(availabilityLoader.availabilities, getSlotDuration());
        refreshPages();
    }

    @Subscribe
    public void onFloatingAvailabilitiesUpdate(FloatingAvailabilitiesEvent event) {
        if (!event.queueId.equals(queueInfos.queueId)) {
            return;
        }

        floatingAvailabilities = DateTimeUtils.filterAvailabilities(event.availabilities, getSlotDuration());
        refreshPages();
    }

    @Subscribe
    public void onAbsoluteAvailabilitiesUpdate(AbsoluteAvailabilitiesEvent event) {
        if (!event.queueId.equals(queueInfos.queueId)) {
            return;
        }

        // Makes the root view visible whenever absolute availabilities arrive for this queue.
        rootView.setVisibility(View.VISIBLE);
        availabilities = DateTimeUtils.filterAvailabilities(event.availabilities, getSlotDuration());
        refreshPages();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // An IllegalStateException is logged instead of thrown, and in that case the position
        // stays in fragments.
        try {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        } catch (IllegalStateException e) {
            Log.e("Lanravex", "Error caught on destroying item: " + e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PickerFragment fragment = (PickerFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the floating page only when hasFloatingPage holds; otherwise it is the
        // first day page.
        if (position == 0 && hasFloatingPage()) {
            return PickerFragment.newInstance(floatingAvailabilities, true);
        }
        else {
            return PickerFragment.newInstance(availabilitiesForPage(position), false);
        }
    }

    /**
     * Returns the selection of the live fragment at pager position index, or null when that page
     * is not instantiated.
     */
    public LBAvailability fragmentAvailability(int index) {
        PickerFragment fragment = fragments.get(index);
        if (fragment != null) {
            return fragment.getSelectedAvailability();
        }
        else {
            return null;
        }
    }

    void refreshPages() {
        // Events can arrive after the activity has started finishing, and returning here keeps
        // their handling away from its views.
        if (activity.isFinishing()) return;

        activity.progress.setVisibility(View.GONE);

        // Starts are recomputed on each refresh, so a shift to different days moves the pages too.
        pageStartTimes = computePageStarts();
        // The buttons are set from the new page starts first, and then the live fragments receive
        // lists for the new days.
        updatePageButtons(pager.getCurrentItem());
        refreshFragments();
    }

    List<LBAvailability> availabilitiesForPage(int pageIndex) {
        final int index = dataIndexFor(pageIndex);
        // A page starts at the later of its day start and now plus viewPickerDelay. It ends one
        // day after its day start or at the range end, whichever is first. The end bound is exclusive.
        final double dayStart = pageStartTimes.get(index);
        // Example: with a viewPickerDelay of 30 minutes at 10:00, today's page starts at 10:30
        // even though its dayStart is midnight; later days keep their day start.
        final double start = Math.max(dayStart, new Date().getTime() + queueInfos.config.viewPickerDelay);
        Collection<LBAvailability> filtered =
                com.google.common.collect.Collections2.filter(availabilities, new Predicate<LBAvailability>() {
                    @Override
                    public boolean apply(LBAvailability input) {
                        return DateTimeUtils.getAvailabilityOffset(input) >= start &&
                                DateTimeUtils.getAvailabilityOffset(input) < Math.min(dayStart + DateTimeUtils.MILLIS_PER_DAY, computeRangeEnd());
                    }
                });

        // Copied into a new list because Collections2.filter returns a live view over
        // availabilities.
        return new ArrayList<>(filtered);
    }

    int pageCount() {
        return pageStartTimes.size();
    }

    int dataIndexFor(int pageIndex) {
        // Example: with a floating page, positions 1, 2 and 3 map to day indexes 0, 1 and 2, while
        // position 0 keeps index 0.
        if (pageIndex > 0 && hasFloatingPage()) {
            return Math.max(pageIndex - 1, 0);
        }
        else {
            return pageIndex;
        }
    }

    void refreshFragments() {
        for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            PickerFragment fragment = fragments.get(key);

            // The floating page's fragment is recognized by its today flag and gets the floating
            // list; every other fragment is refilled from its pager position key.
            if (fragment.today) {
                fragment.availabilities = floatingAvailabilities;
            }
            else {
                fragment.availabilities = availabilitiesForPage(key);
            }

            fragment.updatePicker();
        }
    }

    @OnClick(R.id.previous)
    void onPrevious() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @OnClick(R.id.next)
    void onNext() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public int getCount() {
        // Recompute the page count and notify the pager whenever it changes
        if (cachedCount == -1) {
            cachedCount = computePageCount();
            this.notifyDataSetChanged();
        }
        else if (cachedCount != computePageCount()) {
            cachedCount = computePageCount();
            this.notifyDataSetChanged();
        }

        return cachedCount;
    }

    int computePageCount() {
        if (hasFloatingPage()) {
            // One extra page for the floating slots, placed before the day pages.
            return pageCount() + 1;
        }
        else {
            return pageCount();
        }
    }

    // Forces every page to be recreated on notifyDataSetChanged, refreshing the dates
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private void updatePageButtons(int index) {
        int dataIndex = dataIndexFor(index);
        // Calling getCount here can notify the pager if the count changed since its last call.
        int count = getCount();

        // Changes in visibility
        previous.setVisibility(index - 1 < 0? View.INVISIBLE : View.VISIBLE);
        // next is shown only when another page follows: at index 2 of a count of 3 it is hidden.
        next.setVisibility(index + 1 < count? View.VISIBLE : View.INVISIBLE);

        // Changes in text
        if (pageStartTimes.size() > 0) {
            if (previous.getVisibility() == View.VISIBLE) {
                // Right after the floating page, previous reads the earlier string; otherwise it
                // shows the weekday of the preceding day page, so with a floating page index 2
                // (data index 1) shows day 0.
                previous.setText(index <= 1 && hasFloatingPage()? activity.getString(R.string.earlier) : formatDay(pageStartTimes.get(dataIndex - 1)));
            }

            if (next.getVisibility() == View.VISIBLE) {
                // On the floating page next reads the later string; otherwise it shows the weekday
                // of the following day page, at data index + 1.
                next.setText(index <= 0 && hasFloatingPage() ? activity.getString(R.string.later) : formatDay(pageStartTimes.get(dataIndex + 1)));
            }
        }
    }

    List<Double> computePageStarts() {
        List<Double> pageStarts = new ArrayList<>();
        // Counts the days spanned: a range ending 2.5 days after its start gives 2 + 1 = 3
        // candidate days, each kept only if it has availabilities.
        int count =  (int) ((computeRangeEnd() - computeRangeStart()) / DateTimeUtils.MILLIS_PER_DAY) + 1;

        for (int i = 0; i < count; i++) {
            double start = computeRangeStart() + i * DateTimeUtils.MILLIS_PER_DAY;
            // The last day is clipped to the range end.
            double end = Math.min(start + DateTimeUtils.MILLIS_PER_DAY, computeRangeEnd());

            if (hasAvailabilitiesBetween(start, end)) {
                pageStarts.add(start);
            }
        }

        // If no availabilities, add today by default
        if (pageStarts.isEmpty() && rangeSource == null) {
            // This default applies only without a floating source; with one, the list can stay
            // empty and the floating page may be the only page.
            pageStarts.add(Utils.elapsedMillis());
        }

        return pageStarts;
    }

    boolean hasAvailabilitiesBetween(final Double startTime, final Double endTime) {
        Log.v("Lanravex", "hasAvailabiltiesForPeriod : startTime \"" + new Date(startTime.longValue()).toString() + "\" and endTime \"" + new Date(endTime.longValue()).toString() + "\"");

        Collection<LBAvailability> filtered =
                com.google.common.collect.Collections2.filter(availabilities, new Predicate<LBAvailability>() {
                    @Override
                    public boolean apply(LBAvailability input) {
                        // Both bounds are inclusive here, while availabilitiesForPage excludes its
                        // end bound.
                        return DateTimeUtils.getAvailabilityOffset(input) >= startTime && DateTimeUtils.getAvailabilityOffset(input) <= endTime;
                    }
                });

        return filtered.size() > 0;
    }

    double computeRangeStart() {
        double start;

        // Example: with a timezone offset of +1 hour, a first slot at 23:30 UTC is 00:30 local, so
        // 30 minutes are taken off and the start is 23:00 UTC, which is local midnight.
        if (availabilities.size() > 0) {
            // Day of first availability
            double day = DateTimeUtils.getAvailabilityOffset(availabilities.get(0));
            // Rounds down to the local midnight at or before it: in local time, day plus
            // DateTimeUtils.getTimezoneOffset(), the remainder by MILLIS_PER_DAY is the time
            // since that midnight.
            start = day - (day + DateTimeUtils.getTimezoneOffset()) % DateTimeUtils.MILLIS_PER_DAY;
        }
        else {
            // Now by default
            start = Utils.elapsedMillis();
        }

        return start;
    }

    double computeRangeEnd() {
        double end;

        if (availabilities.size() > 0) {
            // Current time (now)
            double now = Utils.elapsedMillis();

            // Latest availability is the smallest between maximum booking delay
            // And the last availability offset (+1 to be included in the range)
            end = Math.min(now + queueInfos.config.maxBookingDelay, DateTimeUtils.getAvailabilityOffset(
                    availabilities.get(availabilities.size() - 1)) + 1);
        }
        else {
            // Start day + 1 day
            double nextDay = computeRangeStart() + DateTimeUtils.MILLIS_PER_DAY;
            // Rounds the next day down to a multiple of MILLIS_PER_DAY; no timezone offset is
            // applied at this step.
            end = nextDay - nextDay % DateTimeUtils.MILLIS_PER_DAY;
        }

        return end;
    }

    boolean hasFloatingPage() {
        // Needs both floating slots and a positive viewPickerDelay, so with a zero delay the
        // floating slots are not shown.
        return floatingAvailabilities.size() > 0 && queueInfos.config.viewPickerDelay > 0;
    }

    String formatDay(Double offset) {
        // Short weekday name in the SDK's locale, such as Mon for English.
        return new SimpleDateFormat("EEE", Utils.getLocale()).format(new Date(offset.longValue()));
    }

    int getGroupSize() {
        // Group size comes from the number picker when one is present, otherwise from the existing
        // ticket, and otherwise defaults to 1.
        if (numberPicker != null) {
            return numberPicker.getValue();
        }
        else if (ticket != null) {
            return ticket.groupSize;
        }
        else {
            return 1;
        }
    }

    double getSlotDuration() {
        // Uses the chosen appointment type: duration + groupSize × durationPerPerson, so 10 + 3 × 5
        // = 25.
        return appointmentType.duration + (double) (getGroupSize() * appointmentType.durationPerPerson);
    }

    /**
     * Stops the absolute handler's refresh timer, and does nothing if the loader was never
     * created.
     */
    public void stopAvailabilityLoader() {
        Log.d("Lanravex", "Stop absolute availabilities handlers");
        if (availabilityLoader != null) {
            availabilityLoader.stopRefreshTimer();
        }
    }
}

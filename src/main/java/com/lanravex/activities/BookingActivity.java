/*
 * Lets a user pick a time or group size in a queue and book a ticket, or reschedule an existing
 * one. onCreate reads the queue, ticket, config and appointment type from the intent, inflates one
 * of six layouts chosen by view type and group limit, and gets or creates a queue-infos handler.
 * Methods marked @Subscribe feed fresh config, floating availabilities or group-size changes into
 * the availabilities or timeSlots lists, and those lists drive the picker, pager or simple time
 * label. onTakeTicket turns the current selection into a start time and opens TicketActivity;
 * onStop pauses the refresh timers and onRestart resumes them.
 */
package com.lanravex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.adapters.PickerPagerAdapter;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.FloatingAvailabilitiesEvent;
import com.lanravex.lbsdk.events.QueueCountEvent;
import com.lanravex.lbsdk.events.QueueInfosUpdatedEvent;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBQueueInfos;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.FloatingAvailabilitiesHandler;
import com.lanravex.lbsdk.ticket.QueueInfosHandler;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.misc.NumberPickerLogic;
import com.lanravex.misc.TranslationUtils;
import com.lanravex.ui.NumberPicker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.parceler.Parcels;

public class BookingActivity extends BaseActivity {

  /**
   * Filled by the generated view binder: takeTicket and progress are always bound, and the
   * nullable fields stay null when the inflated layout lacks them.
   */
  @Bind(R.id.take_ticket) Button takeTicket;
  @Bind(R.id.progress) public ProgressBar progress;
  @Nullable @Bind(R.id.wish) TextView wishView;
  @Nullable @Bind(R.id.group_size_holder) View holder;
  @Nullable @Bind(R.id.simple_time) TextView simpleTime;
  @Nullable @Bind(R.id.picker) NumberPicker picker;
  @Nullable @Bind(R.id.pager_container) View pagerContainer;
  @Nullable @Bind(R.id.pager) ViewPager pager;
  @Nullable @Bind(R.id.previous) Button previous;
  @Nullable @Bind(R.id.next) Button next;
  @Nullable @Bind(R.id.no_appointments) TextView noAppointments;

  FloatingAvailabilitiesHandler floatingHandler;
  QueueInfosHandler infosSubscription;
  NumberPickerLogic groupSizePicker;
  LBAppointmentType appointmentType;
  QueueInfosManager queueManager;
  LBConfig.ViewType viewType;
  PickerPagerAdapter pagerAdapter;
  /**
   * Availabilities left after filtering by the needed duration; in PLANNED view the picker's value
   * is an index into this list.
   */
  List<LBAvailability> availabilities = new ArrayList<>();
  /**
   * Start times on the same scale as Utils.elapsedMillis, filled only by loadTimeSlots for
   * TIME_LIMIT; the picker's value indexes it.
   */
  List<Double> timeSlots = new ArrayList<>();
  LBConfig config;
  LBClient sdk;
  LBQueue queue;
  LBTicket ticket;

  /**
   * Used as the Mixpanel timed-event name in trackStart and as the tracked event name in
   * trackBooking, so the two calls must use the same label for the duration to be recorded.
   */
  final String ticketLabel = "Get ticket";
  final String rescheduleLabel = "Reschedule ticket";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();

    queueManager = QueueInfosManager.getInstance();
    queue = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
    ticket = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_TICKET"));

    config = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_CONFIG"));
    appointmentType = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_TYPE"));
    Log.v("Lanravex", "Start Handler timer for refresh QueueInfos data");
    // ticket and appointmentType must be unwrapped first because getAppointmentTypeId and
    // getGroupSize read them. groupSizePicker is still null here, so the group size passed is the
    // ticket's or 1.
    infosSubscription = queueManager.getOrCreateHandler(queue.queueId, getAppointmentTypeId(),
        getGroupSize());

    sdk = LBClient.getInstance();
    // viewType is derived once from the intent's config, and setupLayout needs it. Later config
    // replacements in refreshQueueInfos do not change it.
    viewType = LBConfig.ViewType.fromString(config.viewType);

    setupLayout();
    requirePhone();
    trackStart();
    setupToolbarSubtitle(queue.place.name, queue.name);

    finishOnTicketOpen = true;
    // Applies whatever queue infos the manager already holds, without waiting for the first
    // QueueInfosUpdatedEvent.
    refreshQueueInfos();
  }

  @Override protected void onRestart() {
    super.onRestart();

    // After onStop paused refreshing, an existing handler is refreshed at once and its timer is
    // restarted; otherwise a new handler is created.
    if (infosSubscription != null) {
      queueManager.refreshQueueInfos(queue.queueId);
      queueManager.startRefreshing(queue.queueId);
    }
    else infosSubscription =
        queueManager.getOrCreateHandler(queue.queueId, getAppointmentTypeId(), getGroupSize());

    if (floatingHandler != null) floatingHandler.refresh();
  }

  @Subscribe public void onQueueInfosUpdate(QueueInfosUpdatedEvent event) {
    if (queue.queueId.equals(event.queueId)) refreshQueueInfos();
  }

  /**
   * When the manager has infos with a config, that config replaces the intent's. TIME_LIMIT
   * reloads its slots on every update. Other views create the floating handler at most once, and
   * only when viewPickerDelay is positive; with a zero delay this branch runs again on each
   * update, and setupPager relies on its own null check. Texts are updated even when no infos
   * exist.
   */
  private void refreshQueueInfos() {
    final LBQueueInfos infos = queueManager.getQueueInfos(queue.queueId);

    if (infos != null && infos.config != null) {
      config = infos.config;
      if (viewType == LBConfig.ViewType.TIME_LIMIT) {
        wishView.setText(R.string.wish_time_limit);
        loadTimeSlots(infos.timeLimitFrequency, config.bookDelay, config.securityMargin);
      }
      else if (floatingHandler == null) {
        if (config.viewPickerDelay > 0L)
          floatingHandler =
              new FloatingAvailabilitiesHandler(infos, getAppointmentTypeId(), config.viewPickerDelay);

        if (viewType == LBConfig.ViewType.APPOINTMENT) setupPager();
      }
    }

    updateTexts();
  }

  /**
   * Fills timeSlots for TIME_LIMIT with evenly spaced start times, from the earliest bookable time
   * up to the last appointment end that fetchLastAppointmentEnd returns for now and end, then
   * shows them as picker labels.
   */
  void loadTimeSlots(final Double interval, final long bookDelay, final long securityMargin) {
    // The earliest bookable time is now plus the booking delay and security margin. end is the next
    // local midnight: that time less its time since the local midnight, plus one day.
    final double now = Utils.elapsedMillis() + bookDelay + securityMargin;
    final double end = now - (now + DateTimeUtils.getTimezoneOffset()) % DateTimeUtils.MILLIS_PER_DAY
        + DateTimeUtils.MILLIS_PER_DAY;

    // Cleared before the request, so while it is in flight onTakeTicket sees an empty list and
    // ignores taps.
    timeSlots.clear();

    LBClient.getInstance().fetchLastAppointmentEnd(new RetryCallback<Double>() {

      @Override public void onSuccess(Double lastEnd) {
        // First slot is the next multiple of the interval after now
        double slot = now + (interval - now % interval);

        // Example: with interval 900000 and now 1000000, now % interval is 100000 and the first
        // slot is 1800000. A now that is an exact multiple skips ahead a full interval. If lastEnd
        // falls before the first slot, no slot is added and showTimeOptions shows the
        // no-appointments text.
        while (slot <= lastEnd) {
          timeSlots.add(slot);
          slot += interval;
        }

        String[] labels = new String[timeSlots.size()];
        for (int i = 0; i < timeSlots.size(); i++) {
          labels[i] = DateTimeUtils.formatTimeOfDay(BookingActivity.this, timeSlots.get(i));
        }

        showTimeOptions(labels);
      }
    }, queue.queueId, now, end);
  }

  private void setupLayout() {
    // A group-size picker appears only for a new ticket in a queue whose groupLimit is not 1;
    // rescheduling keeps the ticket's group size. TIME_LIMIT shares the planned layouts, and any
    // other unmatched view type gets the appointment layout.
    if (config.groupLimit != 1 && ticket == null) {
      if (viewType == LBConfig.ViewType.SIMPLE) bindLayout(R.layout.activity_booking_simple_group);
      else if (viewType == LBConfig.ViewType.PLANNED
          || viewType == LBConfig.ViewType.TIME_LIMIT) {
        bindLayout(R.layout.activity_booking_planned_group);
      }
      else bindLayout(R.layout.activity_booking_appointment_group);

      holder.setVisibility(View.VISIBLE);
      // holder is made visible and handed to NumberPickerLogic with the range 1 to groupLimit.
      groupSizePicker =
          new NumberPickerLogic(this, holder, 1, config.groupLimit, R.plurals.group_size_people,
              queue.queueId);
    }
    else {
      if (viewType == LBConfig.ViewType.SIMPLE) bindLayout(R.layout.activity_booking_simple);
      else if (viewType == LBConfig.ViewType.PLANNED
          || viewType == LBConfig.ViewType.TIME_LIMIT) bindLayout(R.layout.activity_booking_planned);
      else bindLayout(R.layout.activity_booking_appointment);
    }
  }

  @Subscribe public void onPickerChanged(QueueCountEvent event) {
    // A group-size change alters the duration each booking needs, so the handler's last
    // availabilities are filtered again and the new size is passed to the queue manager.
    if (event.queueId.equals(queue.queueId) && floatingHandler != null
        && floatingHandler.availabilities != null) {
      setAvailabilities(floatingHandler.availabilities);
      queueManager.setGroupSize(queue.queueId, getGroupSize());
    }
  }

  void updateTexts() {
    // Builds a key such as mobile.view.takeTicket.solo. followed by viewType.text for a new ticket
    // in a one-person queue. Rescheduling uses reportTicket, and a groupLimit other than 1 uses
    // multi. A null translation keeps the layout's text.
    String text = TranslationUtils.getTranslation(config.translations,
        "mobile.view." + (ticket != null ? "reportTicket." : "takeTicket.")
            + (config.groupLimit == 1 ? "solo." : "multi.") + viewType.text);

    if (wishView != null && text != null) wishView.setText(text);
    if (ticket != null) takeTicket.setText(getString(R.string.replan_ticket));
  }

  void requirePhone() {
    // When a phone is required but none is registered, the settings screen opens with the
    // mandatory flag, and its result returns through onActivityResult.
    if (config.phoneRequired) {
      sdk.getRegisteredPhone(new RetryCallback<String>() {

        @Override public void onSuccess(String phone) {
          if (phone == null || phone.isEmpty()) {
            Intent intent = new Intent(BookingActivity.this, SettingsActivity.class);
            intent.putExtra("com.lanravex.EXTRA_PHONE_MANDATORY", true);
            startActivityForResult(intent, 1337);
          }
        }
      });
    }
  }

  void trackStart() {
    final MixpanelAPI mixpanel = LBClient.getInstance().getMixpanel();
    mixpanel.timeEvent(ticket != null ? rescheduleLabel : ticketLabel);
  }

  /**
   * bookedFor is the start computed in onTakeTicket, or -1 when nothing was selected. Any
   * exception while building properties or tracking is logged and swallowed, so onTakeTicket still
   * goes on to open the ticket screen.
   */
  void trackBooking(final double bookedFor) {
    try {
      JSONObject props = new JSONObject();
      props.put("Place id", queue.placeId);
      props.put("Queue id", queue.queueId);
      props.put("Booking delay", DateTimeUtils.formatServerTime(this, bookedFor));
      props.put("Group size", getGroupSize());

      final MixpanelAPI mixpanel = LBClient.getInstance().getMixpanel();

      if (ticket != null) props.put("Ticket state", ticket.state.ordinal());
      mixpanel.getPeople().set("Last ticket", Long.valueOf(new Date().getTime()));
      mixpanel.getPeople().increment(ticket != null ? "Tickets rescheduled" : "Tickets taken", 1.0);
      mixpanel.track(ticket != null ? rescheduleLabel : ticketLabel, props);
    } catch (Exception e) {
      Log.e("Lanravex", "BookingActivity: A tracking exception was caught: " + e.toString());
    }
  }

  void showTimes() {
    // APPOINTMENT and TIME_LIMIT show nothing here; they use the pager and loadTimeSlots instead.
    if (viewType == LBConfig.ViewType.SIMPLE) {
      showSimpleTime();
    } else if (viewType == LBConfig.ViewType.PLANNED) {
      showPlannedTimes();
    }
  }

  void showTimeOptions(String[] timesLabels) {
    // The picker's value is an index into the labels, and onTakeTicket and getSelectedAvailability
    // read it back against timeSlots or availabilities. Example: four labels give a maximum value
    // of 3. With no labels, the picker is hidden and the button is disabled.
    picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    picker.setVisibility(View.VISIBLE);
    picker.setDisplayedValues(null);
    progress.setVisibility(View.GONE);

    if (timesLabels.length > 0) {
      picker.setMaxValue(timesLabels.length - 1);
      picker.setWrapSelectorWheel(false);
      picker.setDisplayedValues(timesLabels);
      picker.setVisibility(View.VISIBLE);
      noAppointments.setVisibility(View.GONE);
      takeTicket.setEnabled(true);
    }
    else {
      picker.setVisibility(View.GONE);
      noAppointments.setVisibility(View.VISIBLE);
      takeTicket.setEnabled(false);
    }
  }

  void showPlannedTimes() {
    String[] values = new String[availabilities.size()];

    // Each label is the availability's offset formatted as a duration, kept in list order so
    // picker indexes line up with availabilities.
    for (int i = 0; i < availabilities.size(); ++i)
      values[i] =
          DateTimeUtils.formatDuration(this, (long) DateTimeUtils.getAvailabilityOffset(availabilities.get(i)));

    showTimeOptions(values);
  }

  void showSimpleTime() {
    // Only the first availability is shown. SIMPLE never reads a selection, so onTakeTicket books
    // it with start -1.
    if (availabilities.size() > 0) {
      simpleTime.setText(
          DateTimeUtils.formatDuration(this, (long) DateTimeUtils.getAvailabilityOffset(availabilities.get(0))));
      simpleTime.setVisibility(View.VISIBLE);
      noAppointments.setVisibility(View.GONE);
    } else {
      simpleTime.setVisibility(View.GONE);
      noAppointments.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    queueManager.getHandler(queue.queueId);
  }

  @Subscribe public void onAvailabilitiesUpdate(FloatingAvailabilitiesEvent event) {
    if (event.queueId.equals(queue.queueId)) {
      // Availabilities for this queue end the loading state before the list is filtered and shown.
      takeTicket.setEnabled(true);
      progress.setVisibility(View.GONE);

      setAvailabilities(event.availabilities);
    }
  }

  void setAvailabilities(List<LBAvailability> newAvailabilities) {
    // Without an appointment type from the intent, the config's first type is used and kept. The
    // needed duration grows with group size: duration 30 with durationPerPerson 10 and three
    // people gives 60.
    if (appointmentType == null) appointmentType = config.appointmentTypes.get(0);

    availabilities = DateTimeUtils.filterAvailabilities(newAvailabilities,
        appointmentType.duration + appointmentType.durationPerPerson * getGroupSize());
    showTimes();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Dispatches on resultCode: 1337 shows the phone-saved message, 1336 leaves the screen, and
    // other codes go to the parent.
    if (resultCode == 1337) {
      Utils.showMessage(this, getString(R.string.phone_saved));
    }
    else if (resultCode == 1336) {
      onBackPressed();
    }
    else super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    // Back, including the toolbar home item, just finishes this activity.
    finish();
  }

  @OnClick(R.id.take_ticket) public void onTakeTicket() {
    int size = getGroupSize();
    double start = -1.0;

    // A non-empty timeSlots list means TIME_LIMIT, where the picker index selects a slot. While
    // TIME_LIMIT slots are loading the list is empty, and the tap is ignored.
    if (timeSlots.size() > 0) {
      start = timeSlots.get(picker.getValue());
    }
    else if (viewType == LBConfig.ViewType.TIME_LIMIT) return;
    else {
      // Otherwise the selection comes from the picker or pager, and its start is the
      // availability's start plus its first duration offset: startTime 5000 with offset 600 gives
      // 5600. With no selection, start stays -1 and is still booked, unless the view is
      // APPOINTMENT with no availabilities.
      final LBAvailability availability = getSelectedAvailability();

      if (availability != null) {
        double startTime = availability.startTime;
        start = availability.durations.get(0).offset + startTime;
      }
      else if (viewType == LBConfig.ViewType.APPOINTMENT && availabilities.isEmpty()) return;
    }

    trackBooking(start);

    final Intent intent = new Intent(this, TicketActivity.class);
    intent.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(queue));
    intent.putExtra("com.lanravex.EXTRA_TYPE", Parcels.wrap(appointmentType));
    intent.putExtra("com.lanravex.EXTRA_BOOKED_FOR", start);
    intent.putExtra("com.lanravex.EXTRA_PEOPLE", size);
    // CLEAR_TOP drops any activities above an existing TicketActivity, and finish removes this
    // screen so back from the ticket does not return here.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);
    finish();
  }

  LBAvailability getSelectedAvailability() {
    LBAvailability result = null;

    // SIMPLE always yields null. PLANNED reads availabilities at the picker's index but treats
    // index 0 as no selection. Any other view asks the pager adapter for the availability on its
    // current page.
    if (viewType != LBConfig.ViewType.SIMPLE) {
      if (viewType == LBConfig.ViewType.PLANNED) {
        if (picker.getValue() != 0) result = availabilities.get(picker.getValue());
      }
      else result = pagerAdapter.fragmentAvailability(pager.getCurrentItem());
    }

    return result;
  }

  int getGroupSize() {
    // The group picker's value comes first, then the rescheduled ticket's group size, then 1.
    return (groupSizePicker != null) ? groupSizePicker.getValue() : ticket != null ? ticket.groupSize : 1;
  }

  void setupPager() {
    if (pagerAdapter == null) {
      // Created once and given the queue infos, floating handler and group picker. The button is
      // enabled on every call.
      pagerAdapter =
          new PickerPagerAdapter(getSupportFragmentManager(), this, pager, pagerContainer,
              queueManager.getQueueInfos(queue.queueId), floatingHandler, groupSizePicker, ticket,
              appointmentType);
      pager.setAdapter(pagerAdapter);
    }

    takeTicket.setEnabled(true);
  }

  private String getAppointmentTypeId() {
    String id = "";

    // An existing ticket's appointment type wins over the intent's; with neither, the empty string
    // is passed on.
    if (ticket != null) id = ticket.appointmentType;
    else if (appointmentType != null) id = appointmentType.translationId;

    return id;
  }

  @Override @Subscribe public void onTicketUpdate(TicketChangedEvent event) {
    super.onTicketUpdate(event);
  }

  @Override protected void onStop() {
    Log.d("Lanravex", "BookingActivity: Stop queue info and floating availabilities handlers");
    // Pauses this queue's refresh, the floating handler's timer and, for APPOINTMENT, the pager's
    // loader while hidden. onRestart refreshes the queue and the floating handler again.
    queueManager.stopRefreshing(queue.queueId);
    if (floatingHandler != null) floatingHandler.stopRefreshTimer();
    if (viewType == LBConfig.ViewType.APPOINTMENT && pagerAdapter != null) {
      pagerAdapter.stopAvailabilityLoader();
    }
    super.onStop();
  }
}

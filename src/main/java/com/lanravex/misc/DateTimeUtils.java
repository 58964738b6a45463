/*
 * Formats queue tickets and availability slots for display, and filters availability lists.
 * getStatusText and getBookedStatusText both call getViewType. It tests the config's queue-length
 * switch first, then the time-left switch, and otherwise uses the configured default view. The
 * chosen view then selects one of three outputs: a people-ahead count, a remaining-time string
 * (via formatServerTime and formatDuration), or a clock time and date. Instants are double
 * milliseconds compared against Utils.elapsedMillis(). filterAvailabilities keeps only copies that
 * still hold a duration covering the requested length.
 */
package com.lanravex.misc;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.lanravex.R;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBDuration;
import com.lanravex.lbsdk.models.LBSwitchTime;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBViewSwitch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class DateTimeUtils {

  /**
   * The 1e3 factor makes the product a double: 86,400,000.0.
   */
  public static double MILLIS_PER_DAY = 24 * 60 * 60 * 1e3;

  /**
   * The result is the default time zone's offset in milliseconds at the current instant, so
   * daylight saving is included; for example UTC+2 gives 7,200,000.
   */
  public static int getTimezoneOffset() {
    TimeZone tz = new GregorianCalendar().getTimeZone();
    return tz.getOffset(System.currentTimeMillis());
  }

  public static boolean isBlank(EditText view) {
    String str = view.getText().toString();
    return str.trim().length() == 0;
  }

  /**
   * Returns -1 for null. Otherwise the first duration must exist, since get(0) throws on an empty
   * list. Example: startTime 5000, origin 1000, offset 200 gives 4200.
   */
  public static double getAvailabilityOffset(LBAvailability av) {
    return av == null ? -1 : av.startTime - av.origin + av.durations.get(0).offset;
  }

  /**
   * Only DONE and CANCELED count as inactive; every other state is active.
   */
  public static boolean isActive(LBTicket ticket) {
    return ticket.state != LBTicket.State.DONE && ticket.state != LBTicket.State.CANCELED;
  }

  /**
   * A null list yields an empty list. Order is preserved, and availabilities left with no matching
   * duration are dropped.
   */
  public static List<LBAvailability> filterAvailabilities(List<LBAvailability> avails,
      double duration) {
    List<LBAvailability> filtered = new ArrayList<>();

    if (avails == null) {
      filtered = new ArrayList<>();
    } else {
      for (LBAvailability availability : avails) {
        LBAvailability kept = filterDurations(availability, duration);
        if (kept != null) {
          filtered.add(kept);
        }
      }
    }

    return filtered;
  }

  /**
   * Bounds are inclusive: with min 15 and max 60, a duration of 60 is kept and 61 is dropped.
   * Collections2.filter returns a live view, so copying it into a new ArrayList snapshots the
   * result. Returns null when nothing matches.
   */
  static LBAvailability filterDurations(LBAvailability avail, final double duration) {
    LBAvailability copy = avail.copy();
    copy.durations = new ArrayList<>(
        Collections2.filter(copy.durations, new Predicate<LBDuration>() {
          @Override public boolean apply(LBDuration input) {
            return input.min <= duration && input.max >= duration;
          }
        }));
    return copy.durations.size() <= 0 ? null : copy;
  }

  public static String formatServerTime(Context context, double millis) {
    // millis is an absolute instant on the same clock as Utils.elapsedMillis(); the cast truncates
    // the difference.
    long millisLeft = (long) (millis - Utils.elapsedMillis());
    return formatDuration(context, millisLeft);
  }

  /**
   * Returns null without a config. The position is clamped to at least 1, so pos 0 shows "1". The
   * later of bookedFor and estimatedFor is used.
   */
  public static String getStatusText(Context context, LBTicket ticket, LBConfig config) {
    if (config == null) return null;
    LBViewSwitch.ViewType viewType = getViewType(ticket, config);
    return viewType == LBViewSwitch.ViewType.QUEUE_LENGTH
        ? String.format("%d %s", Math.max(ticket.pos, 1),
        context.getResources()
            .getQuantityString(R.plurals.people_before_you, Math.max(ticket.pos, 1)))
        : viewType == LBViewSwitch.ViewType.TIMELEFT
            ? formatServerTime(context, Math.max(ticket.bookedFor, ticket.estimatedFor))
            : formatDateAndTime(context, Math.max(ticket.bookedFor, ticket.estimatedFor));
  }

  /**
   * Differs from getStatusText only in the last branch, which wraps the time of day in
   * queue_booked and omits the date.
   */
  public static String getBookedStatusText(Context context, LBTicket ticket, LBConfig config) {
    if (config == null) return null;
    LBViewSwitch.ViewType viewType = getViewType(ticket, config);
    return viewType == LBViewSwitch.ViewType.QUEUE_LENGTH
        ? String.format("%d %s", Math.max(ticket.pos, 1),
        context.getResources()
            .getQuantityString(R.plurals.people_before_you, Math.max(ticket.pos, 1)))
        : viewType == LBViewSwitch.ViewType.TIMELEFT
            ? formatServerTime(context, Math.max(ticket.bookedFor, ticket.estimatedFor))
            : context.getString(R.string.queue_booked,
                formatTimeOfDay(context, Math.max(ticket.bookedFor, ticket.estimatedFor)));
  }

  /**
   * All three checks must hold. A null state matches any ticket state. A negative (or NaN) time,
   * or a remaining span no longer than time, passes: with time 600,000, start 1,000,000 and end
   * 1,500,000, 1,600,000 < 1,500,000 is false, so it passes. A negative pos skips the position
   * check; otherwise the ticket must be online and at or ahead of pos.
   */
  static boolean matchesSwitch(LBSwitchTime switchTime, LBTicket ticket, double start, double end,
      boolean isOnline) {
    return switchTime != null &&
        // verify switch state
        (switchTime.state == null || switchTime.state.ordinal() <= ticket.state.ordinal()) &&
        // verify time left
        (!(switchTime.time >= 0) || !(switchTime.time + start < end)) &&
        // verify position
        (switchTime.pos < 0 || (isOnline && switchTime.pos >= ticket.pos));
  }

  /**
   * A ticket with a negative position counts as offline, which fails any switch that has a
   * position limit.
   */
  public static LBViewSwitch.ViewType getViewType(LBTicket ticket, LBConfig config) {
    double ended = Math.max(ticket.bookedFor, ticket.estimatedFor);
    double timestamp = Utils.elapsedMillis();
    boolean online = ticket.pos >= 0;
    return matchesSwitch(config.viewSwitch.queueLength, ticket, timestamp, ended, online)
        ? LBViewSwitch.ViewType.QUEUE_LENGTH
        : matchesSwitch(config.viewSwitch.timeleft, ticket, timestamp, ended, online)
            ? LBViewSwitch.ViewType.TIMELEFT
            : LBViewSwitch.ViewType.fromString(config.viewSwitch.defaultView);
  }

  /**
   * A new formatter is built per call from the resource pattern and Utils.getLocale().
   */
  public static String formatDate(Context context, Date date) {
    return new SimpleDateFormat(context.getString(R.string.date_format), Utils.getLocale())
        .format(date);
  }

  static String formatDateAndTime(Context context, double millis) {
    Date local = new Date((long) millis);

    // Time of day on the first line, date on the second.
    return String.format("%s\n%s", formatTimeOfDay(context, millis), formatDate(context, local));
  }

  public static String formatTimeOfDay(Context context, double millis) {
    return DateUtils.formatDateTime(context, (long) millis, DateUtils.FORMAT_SHOW_TIME);
  }

  public static String formatDuration(Context context, long millis) {
    // The long division already truncates, and the +1 counts a partial minute as a full one:
    // 90,000 ms gives 1+1 = 2 minutes; 3,600,000 ms gives 61, that is 1 hour 1 minute.
    long minutes = (long) Math.floor((millis / DateUtils.MINUTE_IN_MILLIS)) + 1;
    long hours = minutes / 60;
    // Negative input such as -120,000 gives -1 minutes and 0 hours, which is shown as 1 minute.
    minutes = minutes < 1 ? 1 : minutes % 60;

    return hours > 0 ? context.getString(R.string.timeWithHours, hours, minutes)
        : context.getString(R.string.time, minutes);
  }
}

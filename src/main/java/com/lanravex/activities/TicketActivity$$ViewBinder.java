/*
 * Binds each view field of a TicketActivity to the view found under its resource id, and hooks the
 * confirm, report and cancel buttons to the activity's handler methods. bind first runs the parent
 * binder so the base-class fields are set before these. unbind reverses only the field
 * assignments. Each lookup passes a description naming the field (and the method, for buttons),
 * and the finder uses that text when it reports a required view that is absent.
 */
package com.lanravex.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;

public class TicketActivity$$ViewBinder<T extends com.lanravex.activities.TicketActivity> extends com.lanravex.activities.BaseActivity$$ViewBinder<T> {
  /**
   * Every view here is required: a layout without one of these ids makes binding fail instead of
   * leaving a null field that would break later in the activity.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.ticket_time, "field 'time'");
    target.time = finder.castView(view, R.id.ticket_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.ticket_number, "field 'ticketNumber'");
    target.ticketNumber = finder.castView(view, R.id.ticket_number, "field 'ticketNumber'");
    view = finder.findRequiredView(source, R.id.ticket_people, "field 'numberPeople'");
    target.numberPeople = finder.castView(view, R.id.ticket_people, "field 'numberPeople'");
    // ticketView, ticketTop and buttons are declared as plain View, so they are assigned directly
    // with no castView step.
    view = finder.findRequiredView(source, R.id.ticket, "field 'ticketView'");
    target.ticketView = view;
    view = finder.findRequiredView(source, R.id.bell, "field 'bell'");
    target.bell = finder.castView(view, R.id.bell, "field 'bell'");
    view = finder.findRequiredView(source, R.id.ticket_top, "field 'ticketTop'");
    target.ticketTop = view;
    view = finder.findRequiredView(source, R.id.ticket_top_text, "field 'ticketTopText'");
    target.ticketTopText = finder.castView(view, R.id.ticket_top_text, "field 'ticketTopText'");
    view = finder.findRequiredView(source, R.id.ticket_date, "field 'ticketDate'");
    target.ticketDate = finder.castView(view, R.id.ticket_date, "field 'ticketDate'");
    view = finder.findRequiredView(source, R.id.timeline, "field 'timeline'");
    target.timeline = finder.castView(view, R.id.timeline, "field 'timeline'");
    // The finder call and the listener share the same view object, so the click handler is
    // attached to the same button that is stored in the field.
    view = finder.findRequiredView(source, R.id.confirm, "field 'confirm' and method 'onConfirm'");
    target.confirm = finder.castView(view, R.id.confirm, "field 'confirm'");
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a quick double tap calls onConfirm once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onConfirm();
      }
    });
    view = finder.findRequiredView(source, R.id.report, "field 'report' and method 'onReport'");
    target.report = finder.castView(view, R.id.report, "field 'report'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onReport();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onCancel'");
    target.cancel = finder.castView(view, R.id.cancel, "field 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCancel();
      }
    });
    view = finder.findRequiredView(source, R.id.buttons, "field 'buttons'");
    target.buttons = view;
  }

  /**
   * All thirteen fields set in bind are nulled here so the activity keeps no view references after
   * unbinding; the click listeners stay on the views themselves.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.time = null;
    target.ticketNumber = null;
    target.numberPeople = null;
    target.ticketView = null;
    target.bell = null;
    target.ticketTop = null;
    target.ticketTopText = null;
    target.ticketDate = null;
    target.timeline = null;
    target.confirm = null;
    target.report = null;
    target.cancel = null;
    target.buttons = null;
  }
}

/*
 * Connects BookingActivity's view fields to the views of whichever booking layout was inflated,
 * and connects the take-ticket button to its click handler. bind first lets the parent binder bind
 * its own fields, then finds each view by id and casts it to the field's type. unbind clears the
 * same fields after the parent's unbind, so the activity stops holding its views.
 */
package com.lanravex.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanravex.R;
import com.lanravex.ui.NumberPicker;

public class BookingActivity$$ViewBinder<T extends BookingActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // take_ticket and progress are required, so every layout the activity inflates must contain
    // them. The debouncing listener forwards a tap on the button to onTakeTicket.
    view = finder.findRequiredView(source, R.id.take_ticket, "field 'takeTicket' and method 'onTakeTicket'");
    target.takeTicket = finder.castView(view, R.id.take_ticket, "field 'takeTicket'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.onTakeTicket();
      }
    });
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = finder.castView(view, R.id.progress, "field 'progress'");
    // The remaining views are optional because the simple, planned and appointment layouts each
    // hold a different subset. Any id a layout lacks leaves its field null.
    view = finder.findOptionalView(source, R.id.wish, null);
    target.wishView = finder.castView(view, R.id.wish, "field 'wishView'");
    target.holder = finder.findOptionalView(source, R.id.group_size_holder, null);
    view = finder.findOptionalView(source, R.id.simple_time, null);
    target.simpleTime = finder.castView(view, R.id.simple_time, "field 'simpleTime'");
    view = finder.findOptionalView(source, R.id.picker, null);
    target.picker = finder.castView(view, R.id.picker, "field 'picker'");
    target.pagerContainer = finder.findOptionalView(source, R.id.pager_container, null);
    view = finder.findOptionalView(source, R.id.pager, null);
    target.pager = finder.castView(view, R.id.pager, "field 'pager'");
    view = finder.findOptionalView(source, R.id.previous, null);
    target.previous = finder.castView(view, R.id.previous, "field 'previous'");
    view = finder.findOptionalView(source, R.id.next, null);
    target.next = finder.castView(view, R.id.next, "field 'next'");
    view = finder.findOptionalView(source, R.id.no_appointments, null);
    target.noAppointments = finder.castView(view, R.id.no_appointments, "field 'noAppointments'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.takeTicket = null;
    target.progress = null;
    target.wishView = null;
    target.holder = null;
    target.simpleTime = null;
    target.picker = null;
    target.pagerContainer = null;
    target.pager = null;
    target.previous = null;
    target.next = null;
    target.noAppointments = null;
  }
}

/*
 * Connects the picker screen's date text, hours number picker and no-appointments text to the
 * fragment's fields by id; unbind clears all three. The field names differ from the ids: for
 * example, id date fills dateView and id hours_picker fills picker.
 */
package com.lanravex.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.ui.NumberPicker;

public class PickerFragment$$ViewBinder<T extends PickerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.date, "field 'dateView'");
    target.dateView = finder.castView(view, R.id.date, "field 'dateView'");
    // The hours_picker view is cast to the app's own NumberPicker type, which is the declared type
    // of the field.
    view = finder.findRequiredView(source, R.id.hours_picker, "field 'picker'");
    target.picker = finder.castView(view, R.id.hours_picker, "field 'picker'");
    view = finder.findRequiredView(source, R.id.no_appointments, "field 'noAppointments'");
    target.noAppointments = finder.castView(view, R.id.no_appointments, "field 'noAppointments'");
  }

  @Override public void unbind(T target) {
    target.dateView = null;
    target.picker = null;
    target.noAppointments = null;
  }
}

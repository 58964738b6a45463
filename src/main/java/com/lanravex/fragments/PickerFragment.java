/*
 * Shows a list of availabilities as entries of a number picker, or a no-appointments message when
 * the list is empty. onViewCreated fills the picker once the views are bound, and updatePicker can
 * be called again after availabilities changes. For today, entries are durations and picking the
 * first entry yields no selection. For another day, entries are times of day under a date heading,
 * and the first entry is preselected.
 */
package com.lanravex.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanravex.R;
import com.lanravex.lbsdk.models.LBAvailability;
import com.lanravex.misc.DateTimeUtils;
import com.lanravex.ui.NumberPicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PickerFragment extends Fragment {

    @Bind(R.id.date)
    TextView dateView;
    @Bind(R.id.no_appointments)
    TextView noAppointments;
    @Bind(R.id.hours_picker)
    NumberPicker picker;

    /**
     * These fields are set by newInstance rather than stored in arguments, so a fragment that the
     * system recreates starts with their default values.
     */
    public boolean today = false;
    public List<LBAvailability> availabilities = new ArrayList<>();

    public static PickerFragment newInstance(List<LBAvailability> availabilities, boolean today) {

        PickerFragment fragment = new PickerFragment();
        fragment.today = today;
        fragment.availabilities = availabilities;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_picker, container, false);
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updatePicker();
    }

    public void updatePicker() {
        // getString and getActivity need an attached fragment, so nothing is changed while it is
        // detached.
        if (isAdded()) {
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setDisplayedValues(null);

            if (availabilities.size() > 0) {
                if (today) {
                    dateView.setText(getString(R.string.wish_today));
                } else {
                    // The heading date comes from the first availability's offset, which
                    // formatDate rounds to a whole millisecond value for Date.
                    dateView.setText(getString(R.string.wish_date, formatDate(DateTimeUtils.getAvailabilityOffset(availabilities.get(0)))));
                }

                String[] displayedValues = new String[availabilities.size()];

                for (int i = 0; i < availabilities.size(); i++) {
                    if (today) {
                        displayedValues[i] = DateTimeUtils.formatDuration(getActivity(), (long) DateTimeUtils.getAvailabilityOffset(availabilities.get(i)));
                    } else {
                        displayedValues[i] = DateTimeUtils.formatTimeOfDay(getActivity(), DateTimeUtils.getAvailabilityOffset(availabilities.get(i)));
                    }
                }

                // The highest value is the count minus one. For example, 4 availabilities give
                // values 0 to 3, each matching an index in availabilities.
                picker.setMaxValue(displayedValues.length - 1);
                picker.setWrapSelectorWheel(false);
                picker.setDisplayedValues(displayedValues);
                picker.setVisibility(View.VISIBLE);
                noAppointments.setVisibility(View.GONE);
                // For another day the first entry is selected. For today the picker keeps its
                // current value.
                if (!today)
                    picker.setValue(0);
            } else {
                picker.setVisibility(View.GONE);
                noAppointments.setVisibility(View.VISIBLE);
            }
        }
    }

    public LBAvailability getSelectedAvailability() {
        // Returns null for an empty list, and also for today when value 0 is picked. For example,
        // today with value 2 returns availabilities.get(2), and another day with value 0 returns
        // the first entry.
        return availabilities.size() > 0 && (picker.getValue() > 0 || !today) ? availabilities.get(picker.getValue()) : null;
    }

    /**
     * Calls getActivity, so it also needs the fragment to be attached.
     */
    String formatDate(Double sysDate) {
        return DateTimeUtils.formatDate(getActivity(), new Date(Math.round(sysDate)));
    }
}

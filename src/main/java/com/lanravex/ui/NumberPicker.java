package com.lanravex.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform's number picker, under the name the layouts use (picker, hours_picker).
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.lanravex.misc;

import android.content.Context;
import android.support.annotation.PluralsRes;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.QueueCountEvent;

/**
 * when a number is (-) decremented or (+) incremented it will send an event with
 * the new value
 */
public class NumberPickerLogic {

  /**
   * The current amount shown in the text view.
   */
  @Bind(R.id.group_size) TextView groupSize;
  @Bind(R.id.group_plural) TextView groupPlural;
  /**
   * The min amout.
   */
  int min;
  /**
   * The max amount.
   */
  int max;
  /**
   * The plurals resource.
   */
  @PluralsRes int pluralsRes;
  /**
   * The queue event key.
   */
  String eventKey;
  /**
   * The current amount value.
   */
  int value;

  Context context;

  /**
   * Instantiates a new logic for increment and decrement the amount of peopel
   * that arriving in group
   *
   * @param context the context
   * @param view the view to show the number
   * @param min The min value it can go down to
   * @param max the max value it can go up to
   * @param pluralsRes the plurals resource for the label
   * @param eventKey the event to send after incrmeet or decrement
   */
  public NumberPickerLogic(Context context, View view, int min, int max, @PluralsRes int pluralsRes,
      String eventKey) {
    // Binding must happen before the update calls below, since they write into the bound views.
    ButterKnife.bind(this, view);
    this.context = context;
    this.min = min;
    this.max = max;
    this.eventKey = eventKey;
    this.pluralsRes = pluralsRes;

    // Starts at min and fills in the labels without posting a QueueCountEvent; only later changes
    // post one.
    value = min;
    updateCountText();
    updatePluralText();
  }

  /**
   * Increments the group siz by 1
   */
  @OnClick(R.id.plus) void increment() {
    setValue(clamp(getValue() + 1));
  }

  /**
   * Decrements group size by 1
   */
  @OnClick(R.id.minus) void decrement() {
    setValue(clamp(getValue() - 1));
  }

  /**
   * Does not clamp; callers pass a clamped value. Posts only on a real change, so pressing + at
   * max posts nothing.
   */
  void setValue(int value) {
    if (getValue() != value) {
      this.value = value;
      updateCountText();
      updatePluralText();
      LBClient.getBus().post(new QueueCountEvent(eventKey, this.value));
    }
  }

  void updatePluralText() {
    // The plural form follows the current value, e.g. 1 picks the "one" form.
    groupPlural.setText(
        context.getResources().getQuantityString(pluralsRes, getValue()));
  }

  /**
   * Applies min first, then max, so if min > max the result is always max.
   */
  int clamp(int value) {
    value = value < min ? min : value;
    return value > max ? max : value;
  }

  public int getValue() {
    return value;
  }

  void updateCountText() {
    groupSize.setText(String.format("%d", getValue()));
  }
}

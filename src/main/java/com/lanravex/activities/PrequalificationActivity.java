/*
 * Shows a screen where the user picks an appointment type for a queue before booking. onCreate
 * unwraps the queue and config passed as Parceler extras, titles the toolbar with the place and
 * queue names, then inflates one blue button for each entry in config.appointmentTypes into the
 * container. Each button passes the chosen type, along with the same config and queue, to
 * BookingActivity and closes this screen.
 */
package com.lanravex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.lanravex.R;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.misc.TranslationUtils;

import org.parceler.Parcels;

public class PrequalificationActivity extends BaseActivity {
  // Layout
  @Bind(R.id.button_container) ViewGroup container;
  @Bind(R.id.choose) TextView chooseText;
  // Navigation
  LBQueue queue;
  LBConfig config;

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindLayout(R.layout.activity_prequalification);

    Intent intent = getIntent();
    // Both extras must be present: queue.place and config are dereferenced below without null
    // checks.
    queue = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
    config = Parcels.unwrap(intent.getParcelableExtra("com.lanravex.EXTRA_CONFIG"));

    setupToolbarSubtitle(queue.place.name, queue.name);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Every button gets full width and a bottom margin of 25 pixels to space the stacked buttons;
    // all of them share this one params object.
    params.setMargins(0, 0, 0, 25);

    chooseText.setText(TranslationUtils.getTranslation(config.translations, "mobile.view.prequalification.choose_appointment"));

    for (final LBAppointmentType appointmentType : config.appointmentTypes) {
      Button bookButton = (Button) getLayoutInflater().inflate(R.layout.button_blue,null);
      bookButton.setText(TranslationUtils.getTranslation(config.translations, appointmentType.translationId));
      bookButton.setLayoutParams(params);
      bookButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          Intent intent = new Intent(PrequalificationActivity.this, BookingActivity.class);
          intent.putExtra("com.lanravex.EXTRA_TYPE", Parcels.wrap(appointmentType));
          intent.putExtra("com.lanravex.EXTRA_CONFIG", Parcels.wrap(config));
          intent.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(queue));
          // CLEAR_TOP reuses a BookingActivity already on the stack by clearing the activities
          // above it, and finish() removes this picker from the back stack.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      });
      container.addView(bookButton);
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's home arrow behaves like the back button.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onStop() {
    Log.d("QueueApp", "Stop queue info handler");
    super.onStop();
  }
}

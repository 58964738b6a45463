/*
 * Tutorial screen that pages through six slides, each built from a title, an image and an optional
 * detail text, with a circle indicator following the pager. The first title ends with a logo span.
 * The pages the user reaches are collected as one-based numbers. The Mixpanel event is timed when
 * the screen is created and sent with the list of pages seen when the user leaves through back or
 * the close button.
 */
package com.lanravex.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.Log;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanravex.R;
import com.lanravex.adapters.TutorialPagerAdapter;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.ui.CirclePageIndicator;
import com.lanravex.ui.LogoSpan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialActivity extends TicketAwareActivity {

    @Bind(R.id.pager)
    ViewPager pager;
    @Bind(R.id.indicator)
    CirclePageIndicator indicator;
    List<Integer> pagesSeen = new ArrayList<>();
    /**
     * The same name is used for timeEvent and track so Mixpanel pairs the start with the later
     * send and reports the duration.
     */
    final String eventName = "Saw tutorial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ButterKnife.bind(this);

        LogoSpan logoSpan = new LogoSpan(this, R.drawable.logo_text);

        SpannableString logoName = new SpannableString(getString(R.string.tutorial_1));
        // The span covers only the final character of the title, and the logo image is drawn in
        // its place.
        logoName.setSpan(logoSpan, logoName.length() - 1, logoName.length(), 0);

        String[] otherTitles = {
                getString(R.string.tutorial_2),
                getString(R.string.tutorial_3),
                getString(R.string.tutorial_4),
                getString(R.string.tutorial_5),
                getString(R.string.tutorial_6)
        };

        // Slot 0 holds the logo title, so there is one more title than otherTitles: 5 + 1 = 6,
        // matching the six drawables and six details.
        SpannableString[] titles = new SpannableString[otherTitles.length + 1];
        titles[0] = logoName;

        for (int i = 0; i < otherTitles.length; i++) titles[i + 1] = new SpannableString(otherTitles[i]);

        int[] tutorials = {
                R.drawable.tutorial1,
                R.drawable.tutorial2,
                R.drawable.tutorial3,
                R.drawable.tutorial4,
                R.drawable.tutorial5,
                R.drawable.tutorial6
        };

        // Only slides 1 and 4 have detail text, and the null entries go to the adapter unchanged.
        // The array length must match tutorials and titles.
        String[] details = {
                getString(R.string.detail_1),
                null,
                null,
                getString(R.string.detail_4),
                null,
                null
        };

        pager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), tutorials, titles, details));
        indicator.setViewPager(pager);

        // Page 1 is recorded up front because the page listener is added afterwards and only sees
        // later selections.
        pagesSeen.add(1);
        trackTutorialStart();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Stored one-based to match page 1 above, and the contains check keeps each page
                // once in first-visit order: visiting positions 1, 0, 2 after the start gives [1,
                // 2, 3].
                int pageShown = position + 1;
                if (!pagesSeen.contains(pageShown)) {
                    pagesSeen.add(pageShown);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    void trackTutorialStart() {
        LBClient.getInstance().getMixpanel().timeEvent(eventName);
    }

    void trackPagesSeen() {

        try {
            JSONObject pages = new JSONObject();
            // Any exception while building or sending the event is only logged, so tracking can
            // never stop the screen from closing.
            pages.put("Pages seen",  pagesSeen);
            LBClient.getInstance().getMixpanel().track(eventName, pages);
        } catch (Exception e) {
            Log.i("MY_LOG", "tracking exception " + e.toString());
        }
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @OnClick(R.id.close_tuto)
    public void onClose() {
        // Routed through onBackPressed so the close button and system back both send the
        // pages-seen event.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has begun finishing the activity; pagesSeen still holds
        // every page that was reached.
        trackPagesSeen();
    }
}

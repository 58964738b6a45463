/*
 * Tests the tutorial screen: its six pages with their image, title, logo and detail text, the page
 * indicator, and the "Saw tutorial" analytics event sent on close or back. The helpers take the
 * tutorial intent that places started, build the screen and move its pager, idling the main looper
 * so page changes and clicks run. The event is read back from the analytics library's shared
 * preferences, and its "Pages seen" property lists pages by 1-based number in the order they were
 * first shown.
 */
package com.lanravex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.TutorialActivity;
import com.lanravex.ui.CirclePageIndicator;
import com.lanravex.ui.LogoSpan;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tutorial's pages, dots and pages-seen tracking. */
public class TutorialActivityTest extends AppTest {

    /** The last event the Mixpanel stand-in kept. */
    static JSONObject lastEvent() throws Exception {
        // The analytics library keeps pending events as a JSON array under "events" in these
        // preferences; "[]" covers a file with none yet.
        JSONArray list = new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.mixpanel.android.mpmetrics.MixpanelAPI_local-analytics-token", 0).getString("events", "[]"));
        // Callers need at least one event to have been kept, since an empty array makes this index
        // -1.
        return list.getJSONObject(list.length() - 1);
    }

    static ViewPager open(PlaceActivity places) {
        Intent intent = shadowOf(places).getNextStartedActivity();
        // A first launch of places starts the tutorial on its own, so this takes whatever tutorial
        // intent places started last.
        return (ViewPager) Robolectric.buildActivity(TutorialActivity.class, intent).setup().get().findViewById(R.id.pager);
    }

    static void show(ViewPager pager, int page) {
        // false turns off the scroll animation so the page counts as shown as soon as the looper
        // runs.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String pagesSeen() throws Exception {
        // Spaces are removed, so a value written as "[1, 4, 2]" compares equal to "[1,4,2]".
        return lastEvent().getJSONObject("properties").get("Pages seen").toString().replace(" ", "");
    }

    @Test
    public void firstLaunchShowsSixPagesAndCloseRecordsThePagesSeen() throws Exception {
        ViewPager pager = open(Robolectric.buildActivity(PlaceActivity.class).setup().get());
        TutorialActivity tutorial = (TutorialActivity) pager.getContext();
        assertEquals(6, pager.getAdapter().getCount());
        int[] titles = {R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3,
                R.string.tutorial_4, R.string.tutorial_5, R.string.tutorial_6};
        int[] images = {R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3,
                R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6};
        // 0 marks a page with no detail text; only pages 1 and 4 have one.
        int[] details = {R.string.detail_1, 0, 0, R.string.detail_4, 0, 0};
        for (int i = 0; i < 6; i++) {
            show(pager, i);
            // The indicator fills the dot of the page shown
            assertEquals(i, field(CirclePageIndicator.class, "currentPage").getInt(tutorial.findViewById(R.id.indicator)));
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
            assertEquals(images[i], shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
            Spanned title = (Spanned) ((TextView) page.findViewById(R.id.text)).getText();
            assertEquals(tutorial.getString(titles[i]), title.toString());
            // The first title's last character is drawn as the logo
            LogoSpan[] logos = title.getSpans(0, title.length(), LogoSpan.class);
            assertEquals(i == 0 ? 1 : 0, logos.length);
            // The single logo span starts at title.length() - 1, i.e. on the title's last
            // character.
            if (i == 0) assertEquals(title.length() - 1, title.getSpanStart(logos[0]));
            TextView detail = (TextView) page.findViewById(R.id.detail);
            // A hidden detail view counts as "", so pages with no detail pass whether the view
            // holds text or not.
            assertEquals(details[i] == 0 ? "" : tutorial.getString(details[i]), detail.isShown() ? detail.getText().toString() : "");
        }
        tutorial.findViewById(R.id.close_tuto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tutorial.isFinishing());
        assertEquals("Saw tutorial", lastEvent().getString("event"));
        // All six pages were shown once, in order, so the list is 1 to 6.
        assertEquals("[1,2,3,4,5,6]", pagesSeen());
    }

    @Test
    public void pagesKeepTheirImageAndTextWhenTheScreenIsRecreated() throws Exception {
        ActivityController<TutorialActivity> screen = Robolectric.buildActivity(TutorialActivity.class).setup();
        // recreate() destroys and rebuilds the activity, so the page below comes from the restored
        // fragment rather than the first one.
        screen.recreate();
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals(R.drawable.tutorial1, shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals(screen.get().getString(R.string.tutorial_1), ((TextView) page.findViewById(R.id.text)).getText().toString());
        assertEquals(screen.get().getString(R.string.detail_1), ((TextView) page.findViewById(R.id.detail)).getText().toString());
    }

    @Test
    public void backFromTheMenusTutorialRecordsThePagesShownInOrder() throws Exception {
        PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        // The first launch's tutorial intent is taken and dropped here, so the next open gets the
        // one the menu starts.
        open(places); // the first launch's
        shadowOf(places).clickMenuItem(R.id.action_tutorial);
        ViewPager pager = open(places);
        show(pager, 3);
        show(pager, 1);
        show(pager, 3);
        ((TutorialActivity) pager.getContext()).onBackPressed();
        assertTrue(((TutorialActivity) pager.getContext()).isFinishing());
        // Pages shown were index 0 on opening, then 3, 1 and 3 again; as 1-based numbers without
        // the repeat that gives [1,4,2].
        assertEquals("[1,4,2]", pagesSeen());
    }
}

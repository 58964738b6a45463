/*
 * Starts the app as the system would and checks its first screen. It asserts that the application
 * object is LBApplication, builds PlaceActivity through its lifecycle and waits until the places
 * list has rows. It then checks the action bar and toolbar, lays the window out at 480 by 800 and
 * collects every visible non-empty text through collectTexts. Finally it draws the same window
 * into a bitmap of that size and saves it as a PNG.
 */
package com.lanravex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravex.activities.PlaceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as Android does it: the manifest's application, then the launcher activity. Prints
 * what the first screen shows and writes a screenshot (README: the start command).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsPlacesUnderItsToolbar() throws Exception {
        assertTrue(org.robolectric.RuntimeEnvironment.getApplication() instanceof LBApplication);
        final PlaceActivity activity = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        // The rows come from the backend's answer, so without this wait the collected texts could
        // miss them.
        await(() -> list.getAdapter().getItemCount() > 0);

        assertNotNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        View root = activity.getWindow().getDecorView();
        // An exact 480 by 800 measure and layout gives every view a size, which matches the bitmap
        // below so the drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("First screen (PlaceActivity) shows: " + texts);
        // At least two visible texts are required; on failure the message lists what was found.
        assertTrue(texts.toString(), texts.size() >= 2);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // A white background makes areas the views leave transparent come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property chooses the folder, with target, relative to the
        // working directory, as the default.
        File out = new File(System.getProperty("screenshot.dir", "target"), "place-activity.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when encoding or writing fails; the quality argument of 100
            // has no effect on the lossless PNG format.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    static void collectTexts(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so texts
        // under hidden containers are not listed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so placeholders that have not been filled do not count toward
        // the two required.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Static helpers: a millisecond clock measured from startMillis, queries on the JVM default
 * locale, a test for any shared element between two collections, and Snackbar messages with white
 * text on an activity's content view.
 */
package com.lanravex.lbsdk.cache;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.lanravex.R;

import java.util.Collection;
import java.util.Locale;

public class Utils {

    private static int offsetSeconds = 30;

    public static long startMillis;

    /**
     * Treats time as seconds, subtracts offsetSeconds and adds the result to the current elapsed
     * time; for time 45 this gives now + (45 - 30) * 1000 = now + 15000.
     */
    public static double toElapsedMillis(double time) {
        return elapsedMillis() + (time - offsetSeconds) * 1000;
    }

    public static double elapsedMillis() {
        // While startMillis is still 0 this equals wall-clock epoch milliseconds.
        return System.currentTimeMillis() - startMillis;
    }

    public static String getLocaleTag() {
        return Locale.getDefault().toString();
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Rebuilt from language and country only, so any variant of the default locale is dropped.
     */
    public static Locale getLocale() { return new Locale(getLanguage(), getCountry()); }

    public interface Callback {
        void run();
    }

    public static void showMessage(Activity context, String message) {
        showSnackbar(context, message, Snackbar.LENGTH_SHORT);
    }

    public static<T> boolean containsAny(Collection<T> collection, Collection<T> items) {

        // Returns at the first element of items that collection contains; an empty items gives
        // false.
        for (T item: items) {
            if (collection.contains(item)) {
                return true;
            }
        }
        return false;
    }

    public static void showSnackbar(Activity context, String message, int length) {
        View rootLayout = context.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(rootLayout, message, length);
        // The text view is found through the R.id.snackbar_text id and turned white before the
        // Snackbar is shown.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        snackbar.show();
    }

}

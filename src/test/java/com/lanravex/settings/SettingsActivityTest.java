/*
 * Tests the phone settings screen as the places and booking screens open it: saving, changing and
 * deleting the number, the checks that refuse a number, and where the licence and privacy links
 * lead. The helpers build the screen from an intent, wait for it to finish loading, type a number,
 * tap submit and then ask the server which phone it now holds. A number is sent in a local format,
 * stored in international form and shown formatted when the screen opens again. The last test
 * calls the client's normalize and format methods directly, with no screen.
 */
package com.lanravex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravex.AppTest;
import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.SettingsActivity;
import com.lanravex.activities.WebViewActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBDevice;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** The phone settings screen, its licence and privacy pages. */
public class SettingsActivityTest extends AppTest {

    static SettingsActivity open(Intent intent) throws Exception {
        // setup() runs the whole create, start and resume sequence, so the screen's views exist
        // before the loading wait.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The progress view goes GONE once the screen has finished loading, so tests never type
        // into a half-loaded form.
        await(() -> settings.findViewById(R.id.progress).getVisibility() == View.GONE);
        return settings;
    }

    /** As places (plain) or booking (mandatory) opens it. */
    static SettingsActivity open(boolean mandatory) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("com.lanravex.EXTRA_PHONE_MANDATORY", mandatory));
    }

    static EditText phone(Activity a) {
        return (EditText) a.findViewById(R.id.phone);
    }

    /** Submits the number and waits for the screen to close, unless the number is refused. */
    static void submit(SettingsActivity settings, String number, boolean refused) throws Exception {
        phone(settings).setText(number);
        click(settings, R.id.submit);
        // A refused number leaves the screen open, so the wait for isFinishing is skipped and the
        // caller checks the error instead.
        if (!refused) await(settings::isFinishing);
    }

    /** ButterKnife's debounced clicks take the next tap only once the main looper has run. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String registeredPhone() throws Exception {
        LBClient sdk = LBClient.getInstance();
        // Reads the phones stored for this client id from the server; an empty list means the
        // number was deleted, and the first entry is taken as the current one.
        List<LBDevice> phones = sdk.getAuthService().phones(sdk.getClientId()).execute().body();
        return phones.isEmpty() ? null : phones.get(0).phone;
    }

    @Test
    public void savedPhoneReturnsToPlacesAndLoadsFormatted() throws Exception {
        PlaceActivity places = Robolectric.buildActivity(PlaceActivity.class).setup().get();
        shadowOf(places).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult started = shadowOf(places).getNextStartedActivityForResult();
        SettingsActivity settings = open(started.intent);
        // The hint is the example number from the client, for instance "(201) XXX-XXXX".
        assertEquals("(201) XXX-XXXX", phone(settings).getHint().toString());
        submit(settings, "201 555 0123", false);
        assertEquals(1337, shadowOf(settings).getResultCode());
        // "201 555 0123" is stored with country code as "+12015550123".
        assertEquals("+12015550123", registeredPhone());

        // Hands the settings screen's result code and intent back to places, which reacts by
        // showing the saved-phone snackbar.
        shadowOf(places).receiveResult(started.intent, 1337, shadowOf(settings).getResultIntent());
        await(() -> places.findViewById(R.id.snackbar_text) != null);
        assertEquals(places.getString(R.string.phone_saved),
                ((TextView) places.findViewById(R.id.snackbar_text)).getText().toString());
        // A fresh plain screen loads the stored "+12015550123" and shows it formatted as "(201)
        // 555-0123".
        assertEquals("(201) 555-0123", phone(open(false)).getText().toString());
    }

    @Test
    public void existingPhoneIsModifiedThenDeletedByAnEmptyField() throws Exception {
        submit(open(false), "2015550123", false);
        submit(open(false), "(650) 253-0000", false);
        assertEquals("+16502530000", registeredPhone());
        assertEquals("Modify", TutorialActivityTest.lastEvent().getJSONObject("properties").getString("Event"));

        SettingsActivity settings = open(false);
        assertEquals("(650) 253-0000", phone(settings).getText().toString());
        // An empty field on a plain screen deletes the stored number and still closes with the
        // same result code as a save.
        submit(settings, "", false);
        assertEquals(1337, shadowOf(settings).getResultCode());
        assertEquals("Delete", TutorialActivityTest.lastEvent().getJSONObject("properties").getString("Event"));
        assertNull(registeredPhone());
    }

    @Test
    public void invalidNumberShowsTheErrorAndMandatoryModeRefusesEmpty() throws Exception {
        SettingsActivity settings = open(false);
        // "123" fails validation, so the field shows phone_error and the screen stays open.
        submit(settings, "123", true);
        assertEquals(settings.getString(R.string.phone_error), phone(settings).getError());
        assertFalse(settings.isFinishing());

        settings = open(true);
        // In mandatory mode the button row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.buttons_holder).getVisibility());
        submit(settings, "", true);
        assertEquals(settings.getString(R.string.phone_error), phone(settings).getError());
        assertFalse(settings.isFinishing());
        // Leaving by back closes the screen with code 1336, not the 1337 of a submit.
        settings.onBackPressed();
        assertEquals(1336, shadowOf(settings).getResultCode());
    }

    @Test
    public void licenceAndPrivacyOpenInWebViewOrCustomTabs() throws Exception {
        SettingsActivity settings = open(false);
        click(settings, R.id.license);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The licence link starts WebViewActivity; building it from that intent shows which URL
        // the web view loads and which title the toolbar shows.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.licence_url), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(settings.getString(R.string.license), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());

        // A browser serving Custom Tabs gets installed
        ShadowPackageManager pm = shadowOf(settings.getPackageManager());
        // The browser needs both parts: an activity that takes http VIEW intents and a service
        // answering the Custom Tabs connection action.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // With that browser present, privacy is sent to its package as a plain VIEW of the privacy
        // URL instead of to WebViewActivity.
        click(settings, R.id.privacy);
        intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("org.example.browser", intent.getPackage());
        assertEquals(Uri.parse(settings.getString(R.string.privacy_url)), intent.getData());
    }

    @Test
    public void phoneRules() {
        LBClient sdk = LBClient.getInstance();
        assertEquals("+12015550123", sdk.normalizeMobilePhone("(201) 555-0123"));
        assertEquals("+33612345678", sdk.normalizeMobilePhone("+33 6 12 34 56 78"));
        // A French fixed line is not a mobile, so normalizing gives null rather than a number.
        assertNull(sdk.normalizeMobilePhone("+33 1 42 68 53 00")); // a French fixed line
        assertEquals("", sdk.normalizeMobilePhone(""));
        assertEquals("", sdk.normalizeMobilePhone("not a number"));
        assertEquals("(201) 555-0123", sdk.formatPhone("+12015550123"));
        // formatPhone gives a foreign number back with its spaces removed, not in the local
        // format.
        assertEquals("+33612345678", sdk.formatPhone("+33 6 12 34 56 78"));
        assertNull(sdk.formatPhone("not a number"));
        assertEquals("(201) XXX-XXXX", sdk.getPhoneExample());
    }
}

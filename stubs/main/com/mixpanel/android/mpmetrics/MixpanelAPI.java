// Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MixpanelAPI (the real one sends events to its maker's servers).
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the events and the people properties on the device and sends nothing. They are in the
 * SharedPreferences file "com.mixpanel.android.mpmetrics.MixpanelAPI_" + token: "events" holds a
 * JSON array of {"event", "properties"}, "people" a JSON object.
 */
public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final String EVENTS = "events";
    private static final String PEOPLE = "people";

    // one instance per application context and token, as in the real SDK
    private static final Map<Context, Map<String, MixpanelAPI>> instances = new HashMap<>();

    private final SharedPreferences prefs;
    private final People people = new People();
    private final JSONObject superProperties = new JSONObject();
    // start times of timed events, in millis
    private final Map<String, Long> eventStarts = new HashMap<>();
    private String distinctId;

    private MixpanelAPI(Context context, String token) {
        prefs = context.getSharedPreferences("com.mixpanel.android.mpmetrics.MixpanelAPI_" + token, Context.MODE_PRIVATE);
    }

    public static MixpanelAPI getInstance(Context context, String token) {
        Context appContext = context.getApplicationContext();
        synchronized (instances) {
            Map<String, MixpanelAPI> byToken = instances.get(appContext);
            if (byToken == null) {
                byToken = new HashMap<>();
                instances.put(appContext, byToken);
            }
            MixpanelAPI api = byToken.get(token);
            if (api == null) {
                api = new MixpanelAPI(appContext, token);
                byToken.put(token, api);
            }
            return api;
        }
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized void registerSuperProperties(JSONObject superProperties) {
        try {
            copy(superProperties, this.superProperties);
        } catch (JSONException e) {
            Log.e(TAG, "super properties not kept", e);
        }
    }

    /**
     * The next track of this event gets "$duration", in seconds since this call.
     */
    public synchronized void timeEvent(String eventName) {
        eventStarts.put(eventName, System.currentTimeMillis());
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    /**
     * Keeps the event with the super properties, the given ones, "distinct_id", "time" (seconds)
     * and "$duration" when timed.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        long now = System.currentTimeMillis();
        try {
            JSONObject all = new JSONObject();
            copy(superProperties, all);
            if (properties != null) {
                copy(properties, all);
            }
            all.put("distinct_id", distinctId);
            all.put("time", now / 1000);
            Long start = eventStarts.remove(eventName);
            if (start != null) {
                all.put("$duration", (now - start) / 1000.0);
            }
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            event.put("properties", all);
            JSONArray events = new JSONArray(prefs.getString(EVENTS, "[]"));
            events.put(event);
            prefs.edit().putString(EVENTS, events.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "event not kept: " + eventName, e);
        }
    }

    // the events stay on the device
    public void flush() {
        Log.d(TAG, "flush: nothing sent (stand-in)");
    }

    public People getPeople() {
        return people;
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /**
     * The people properties, kept under "people"; a null value removes the property.
     */
    public class People {

        public void identify(String distinctId) {
            set("$distinct_id", distinctId);
        }

        public void set(String propertyName, Object value) {
            synchronized (MixpanelAPI.this) {
                try {
                    JSONObject props = new JSONObject(prefs.getString(PEOPLE, "{}"));
                    props.put(propertyName, value);
                    prefs.edit().putString(PEOPLE, props.toString()).apply();
                } catch (JSONException e) {
                    Log.e(TAG, "people property not kept: " + propertyName, e);
                }
            }
        }

        public void increment(String name, double increment) {
            synchronized (MixpanelAPI.this) {
                try {
                    JSONObject props = new JSONObject(prefs.getString(PEOPLE, "{}"));
                    props.put(name, props.optDouble(name, 0) + increment);
                    prefs.edit().putString(PEOPLE, props.toString()).apply();
                } catch (JSONException e) {
                    Log.e(TAG, "people property not kept: " + name, e);
                }
            }
        }

        public void setPushRegistrationId(String registrationId) {
            set("$android_devices", new JSONArray().put(registrationId));
        }
    }
}

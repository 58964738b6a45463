/*
 * Central client of the SDK: a process-wide instance, created by init, builds the HTTP clients and
 * Retrofit services, holds the session tokens and sends phone, push, place, queue and ticket calls
 * to the server. Calls that need a session are handed to AuthGate.enqueueWhenAuthenticated, and
 * the auth client reads the Authorization header from the auth field when each request is sent.
 * Authentication runs on a worker thread behind a one-permit semaphore. It tries a stored refresh
 * token first, then a stored username and password, then a newly registered anonymous user, and
 * saves tokens and credentials in private SharedPreferences. Place and queue lists are cached in
 * memory, ticket work goes to TicketManager, and network monitoring goes to MessagePuller.
 */
package com.lanravex.lbsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanravex.R;
import com.lanravex.lbsdk.cache.ListCache;
import com.lanravex.lbsdk.cache.MapCache;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.models.LBAppointment;
import com.lanravex.lbsdk.models.LBAppointmentType;
import com.lanravex.lbsdk.models.LBAuth;
import com.lanravex.lbsdk.models.LBDevice;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.models.LBUser;
import com.lanravex.lbsdk.network.AuthGate;
import com.lanravex.lbsdk.network.AuthListeners;
import com.lanravex.lbsdk.network.LBService;
import com.lanravex.lbsdk.network.MainThreadBus;
import com.lanravex.lbsdk.network.MessagePuller;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.network.UserAgentInterceptor;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements UserAuthListener so that createAnonymousUser can pass this instance back as the
 * listener that logs the newly registered user in.
 */
public class LBClient implements AuthListeners.UserAuthListener {

    /**
     * Used for string resources, preferences, package info and MessagePuller for as long as the
     * singleton lives.
     */
    private Context context;
    /**
     * Null until init runs, and replaced on every init. The auth interceptor and getMixpanel reach
     * the client through it, so init must come before any request.
     */
    private static LBClient instance;
    /**
     * Current session, or null before the first successful refresh or login. refreshToken and
     * loginWithPassword replace it whole, and the auth interceptor and getClientId read it.
     */
    public LBAuth auth;
    private Gson gson;
    /**
     * The builders are kept so their configuration runs only once. build() is still called on
     * every get*Client call.
     */
    private OkHttpClient.Builder plainClientBuilder;
    private OkHttpClient.Builder authClientBuilder;
    /**
     * Four services are each built once, one for each pairing of base URL (regular or realtime)
     * and client (plain or authenticated).
     */
    private LBService plainService;
    private LBService authedService;
    private LBService plainRealtimeService;
    private LBService authedRealtimeService;
    private SharedPreferences prefs;
    /**
     * A single editor is reused. Each group of writes ends with commit, which writes synchronously
     * before the following step runs.
     */
    private SharedPreferences.Editor prefsEditor;

    private MixpanelAPI mixpanel;
    /**
     * One permit, so only one authenticate worker goes through ensureAuth at a time. A Semaphore,
     * unlike a lock, may be released from the callback thread rather than the thread that acquired
     * it.
     */
    private Semaphore authSemaphore = new Semaphore(1);
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Default region used to parse and format numbers written without an international prefix.
     */
    private String regionCode = Utils.getCountry();
    /**
     * Static, so the same bus survives re-initialisation. getBus exposes it as an Otto Bus.
     */
    private static final MainThreadBus bus = new MainThreadBus();
    /**
     * Set by buildUserAgent in the constructor, before any OkHttp client can be built; both
     * clients add it.
     */
    private UserAgentInterceptor userAgentInterceptor = null;

    /**
     * placeCache holds one place list. queueCache holds a queue list for each place id.
     */
    private ListCache<LBPlace> placeCache = new ListCache<>();
    private MapCache<String, List<LBQueue>> queueCache = new MapCache<>();

    /**
     * Synchronized so that concurrent init calls create instances one after another. Each call
     * builds a new instance and immediately sends the server time request.
     */
    public static synchronized void init(Context context) {
        createInstance(context, null);
    }

    /**
     * Passing null for gson makes getGson build a default Gson on first use.
     */
    private static void createInstance(Context context, Gson gson) {
        instance = new LBClient(context, gson);
        instance.syncServerTime();
    }

    /**
     * Opens the preferences file named by the prefs_name resource and builds the User-Agent. No
     * network work happens here.
     */
    private LBClient(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;
        this.prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        buildUserAgent(context);
    }

    /**
     * If the package lookup fails, version, build and package stay empty strings and the
     * User-Agent is still built with them.
     */
    private void buildUserAgent(Context context) {
        String appVersion = "";
        String appBuild = "";
        String appPackage = "";
        String deviceVersion = "" + Build.VERSION.SDK_INT;
        String deviceInfo = Build.MANUFACTURER + " " + Build.DEVICE + " " + Build.MODEL;

        try {
            appVersion += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appBuild += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            appPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("LBSDK", "Error occurred on getting some package information");
        }

        // With versionName 1.0, versionCode 7 and SDK 30 this yields "Lanravex/1.0 (" plus the
        // package name, "; build: 7; Android 30) ", then manufacturer, device and model.
        String userAgent = "Lanravex/" + appVersion + " (" + appPackage + "; build: " + appBuild + "; Android " + deviceVersion + ") " + deviceInfo;
        userAgentInterceptor = new UserAgentInterceptor(userAgent);
    }

    /**
     * Returns the static MainThreadBus typed as an Otto Bus.
     */
    public static com.squareup.otto.Bus getBus() {
        return bus;
    }

    /**
     * Null until init has run.
     */
    public static LBClient getInstance() {
        return instance;
    }


    /**
     * Lazily creates a default Gson when none was given. All four services share this converter
     * configuration.
     */
    public Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    /**
     * Used for calls that carry no session: server time, token refresh, password login and
     * anonymous registration. It has 10-second read and connect timeouts and retries on connection
     * failure.
     */
    public OkHttpClient getPlainClient() {
        if (plainClientBuilder == null) {
            plainClientBuilder = new OkHttpClient.Builder();
            plainClientBuilder.readTimeout(10, TimeUnit.SECONDS);
            plainClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
            plainClientBuilder.retryOnConnectionFailure(true);
            plainClientBuilder.addNetworkInterceptor(userAgentInterceptor);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            // The later setLevel call is the one in effect, so BASIC logging is used.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            plainClientBuilder.addInterceptor(logging);
        }
        return plainClientBuilder.build();
    }

    /**
     * Sets no timeouts of its own, so OkHttp's defaults apply. The header interceptor is added
     * before the logging interceptor, so the request is logged after the header has been added.
     */
    public OkHttpClient getAuthClient() {
        if (authClientBuilder == null) {
            authClientBuilder = new OkHttpClient.Builder();

            // Adds the current access token to every request
            authClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // The session is read on every request, not when the client is built, so a
                    // token refreshed later is picked up without rebuilding the client.
                    LBAuth auth = LBClient.getInstance().auth;
                    if (auth != null) {
                        Request.Builder builder = chain.request().newBuilder();
                        builder.addHeader("Authorization", auth.tokenType + " " + auth.accessToken);
                        return chain.proceed(builder.build());
                    }
                    return null;
                }
            });

            // As with the plain client, the User-Agent is a network interceptor and logging ends
            // at BASIC level.
            authClientBuilder.retryOnConnectionFailure(true);
            authClientBuilder.addNetworkInterceptor(userAgentInterceptor);

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            authClientBuilder.addInterceptor(logging);
        }
        return authClientBuilder.build();
    }

    /**
     * Creates the Mixpanel instance from the mixpanel_token resource once. Every call, not only
     * the first, identifies by the current client id and sets "Client ID" and "Last activity", so
     * the person data refreshes each time it is fetched.
     */
    public MixpanelAPI getMixpanel() {
        if (mixpanel == null) {
            String mixpanelToken = context.getString(R.string.mixpanel_token);
            mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
        }

        // getClientId can return null before any login or stored id exists.
        String clientId = LBClient.getInstance().getClientId();
        mixpanel.identify(clientId);
        mixpanel.getPeople().set("Client ID", clientId);
        mixpanel.getPeople().set("Last activity", new Date().getTime());

        return mixpanel;
    }

    /**
     * Regular base URL with the unauthenticated client.
     */
    public LBService getPlainService() {
        if (plainService == null) {
            plainService = new Retrofit.Builder()
                    .client(getPlainClient())
                    .baseUrl(context.getString(R.string.lanravex_url))
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .build()
                    .create(LBService.class);
        }
        return plainService;
    }

    /**
     * Regular base URL with the header-adding client. Most of the session calls below go through
     * it.
     */
    public LBService getAuthService() {
        if (authedService == null) {
            authedService = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.lanravex_url))
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .client(getAuthClient())
                    .build()
                    .create(LBService.class);
        }
        return authedService;
    }

    /**
     * Realtime base URL with the unauthenticated client.
     */
    public LBService getPlainRealtimeService() {
        if (plainRealtimeService == null) {
            plainRealtimeService = new Retrofit.Builder()
                    .client(getPlainClient())
                    .baseUrl(context.getString(R.string.lanravex_realtime_url))
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .build()
                    .create(LBService.class);
        }
        return plainRealtimeService;
    }

    /**
     * Realtime base URL with the header-adding client.
     */
    public LBService getAuthRealtimeService() {
        if (authedRealtimeService == null) {
            authedRealtimeService = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.lanravex_realtime_url))
                    .addConverterFactory(GsonConverterFactory.create(getGson()))
                    .client(getAuthClient())
                    .build()
                    .create(LBService.class);
        }
        return authedRealtimeService;
    }

    /**
     * A place with no authorized groups is open to everyone. Otherwise auth must already be set,
     * because auth.groups is read and compared with the place's groups through Utils.containsAny.
     */
    public boolean isPlaceAuthorized(LBPlace place) {
        return place.authorizedGroups.length == 0 ||
                Utils.containsAny(Arrays.asList(auth.groups), Arrays.asList(place.authorizedGroups));
    }

    /**
     * Returns the E.164 form only for numbers typed MOBILE or FIXED_LINE_OR_MOBILE and null for
     * any other type. Empty input or a parse exception gives "", so callers must tell null (not a
     * mobile number) apart from "" (nothing usable).
     */
    public String normalizeMobilePhone(String phone) {
        if (phone.length() > 0) {
            try {
                Phonenumber.PhoneNumber tempNumber = phoneUtil.parse(phone, regionCode);
                PhoneNumberUtil.PhoneNumberType phoneNumberType = phoneUtil.getNumberType(tempNumber);

                // A number parsed with the default region and classed as a fixed line falls
                // through to null.
                if (phoneNumberType == PhoneNumberUtil.PhoneNumberType.MOBILE || phoneNumberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                    return phoneUtil.format(tempNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                }
                return null;
            } catch (Exception e) {
                Log.i("MY_LOG", " parse exception " + e);
            }
            // Reached only when parse, getNumberType or format threw.
            return "";
        } else {
            return "";
        }
    }

    /**
     * NATIONAL is used when regionCode equals phoneUtil.getRegionCodeForNumber of the parsed number, E164 otherwise.
     * The result is null if parsing or formatting throws.
     */
    public String formatPhone(String number) {
        String formatted = null;

        try {
            Phonenumber.PhoneNumber parsed = phoneUtil.parse(number, regionCode);

            // A number from the device's own region is shown in its local style. A number from any
            // other region, or one whose region cannot be found, stays in E.164 form.
            if (regionCode.equals(phoneUtil.getRegionCodeForNumber(parsed))) {
                formatted = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                formatted = phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (Exception e) {
        }

        return formatted;
    }

    /**
     * The national example is split at its first space, and digits after it are masked: "06 12 34
     * 56 78" becomes "06 XX XX XX XX". An example without a space is kept as it is. The result is
     * "" when there is no example for the region.
     */
    public String getPhoneExample(){
        String example = "";

        Phonenumber.PhoneNumber exampleNumber = phoneUtil.getExampleNumberForType(regionCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        if(exampleNumber != null) {
            String[] parts = phoneUtil.format(exampleNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL).split(" ", 2);

            // split always returns at least one element, so parts[0] exists even when the
            // formatted example has no space.
            example = parts[0];
            if (parts.length > 1) {
                example += " " + parts[1].replaceAll("[0-9]", "X");
            }
        }

        return example;
    }

    /**
     * Resolves the client id first, then lists the registered devices. Only the first device's
     * phone is reported, passed through formatPhone, which may itself give null; an empty list
     * gives null.
     */
    public void getRegisteredPhone(RetryCallback<String> callback) {
        fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                AuthGate.enqueueWhenAuthenticated(getAuthService().phones(clientId), new RetryCallback<List<LBDevice>>() {
                    @Override
                    public void onSuccess(List<LBDevice> lbDeviceList) {
                        if (lbDeviceList.size() > 0) {
                            callback.onSuccess(formatPhone(lbDeviceList.get(0).phone));
                        } else {
                            callback.onSuccess(null);
                        }
                    }
                });
            }
        });
    }

    /**
     * The server's answer goes straight to the caller's callback.
     */
    public void deletePhone(RetryCallback<LBDevice> callback) {
        fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                AuthGate.enqueueWhenAuthenticated(getAuthService().deletePhone(clientId), callback);
            }
        });
    }

    /**
     * The locale tag is sent with the number, and the caller receives the phone field of the
     * returned device rather than the number it passed in.
     */
    public void savePhone(RetryCallback<String> callback, String phoneNumber) {
        fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                AuthGate.enqueueWhenAuthenticated(getAuthService().savePhone(clientId, phoneNumber, Utils.getLocaleTag()), new RetryCallback<LBDevice>() {
                    @Override
                    public void onSuccess(LBDevice device) {
                        callback.onSuccess(device.phone);
                    }
                });
            }
        });
    }


    /**
     * The caller receives the pushId field of the returned device.
     */
    public void savePushToken(RetryCallback<String> callback, String tokenId, boolean isFirebaseToken) {
        fetchClientId(new RetryCallback<String>() {
            @Override
            public void onSuccess(String clientId) {
                String pushType;
                // A Firebase token is sent with push type "android", and any other token with
                // "pushy".
                if (isFirebaseToken) {
                    pushType = "android";
                } else {
                    pushType = "pushy";
                }

                AuthGate.enqueueWhenAuthenticated(getAuthService().savePushToken(clientId, tokenId, Utils.getLocaleTag(), pushType), new RetryCallback<LBDevice>() {
                    @Override
                    public void onSuccess(LBDevice device) {
                        callback.onSuccess(device.pushId);
                    }
                });
            }
        });
    }

    /**
     * force skips the cache. A fetched list replaces the single cached list whatever coordinates
     * and onlyVisible flag were used.
     */
    public void fetchPlaces(double latitude, double longitude, RetryCallback<List<LBPlace>> callback, boolean onlyVisible, boolean force) {
        // A fresh but empty cached list is not served, so an empty answer is fetched again on the
        // next call.
        if (placeCache.isFresh() && placeCache.value.size() > 0 && !force) {
            callback.onSuccess(placeCache.getIfFresh());
        } else {
            AuthGate.enqueueWhenAuthenticated(getAuthService().places(latitude, longitude, onlyVisible, Utils.getLocaleTag()), new RetryCallback<List<LBPlace>>() {
                @Override
                public void onSuccess(List<LBPlace> places) {
                    placeCache.setValue(places);
                    callback.onSuccess(places);
                }

                @Override
                public void onFailure(Call<List<LBPlace>> call, Throwable t) {
                    callback.onFailure(call, t);
                }
            });
        }
    }

    /**
     * No caching. The locale tag goes with the uid and both outcomes are passed through unchanged.
     */
    public void fetchPlace(String uid, RetryCallback<LBPlace> cb) {
        AuthGate.enqueueWhenAuthenticated(getAuthService().place(uid, Utils.getLocaleTag()), new RetryCallback<LBPlace>() {
            @Override
            public void onSuccess(LBPlace place) {
                cb.onSuccess(place);
            }

            @Override
            public void onFailure(Call<LBPlace> call, Throwable t) {
                cb.onFailure(call, t);
            }
        });
    }

    /**
     * A place whose queues are in queueCache is answered synchronously without a request.
     * Otherwise the fetched list is stored under placeId before the callback runs.
     */
    public void fetchQueues(RetryCallback<List<LBQueue>> callback, String placeId) {
        if (queueCache.contains(placeId)) {
            callback.onSuccess(queueCache.get(placeId));
        } else {
            // The same raw Call is handed to both AuthGate and the RetryCallback constructor.
            Call tmpcall = getAuthService().queues(placeId, Utils.getLocaleTag());
            AuthGate.enqueueWhenAuthenticated(tmpcall, new RetryCallback<List<LBQueue>>(tmpcall) {
                @Override
                public void onSuccess(List<LBQueue> lbQueueList) {
                    queueCache.put(placeId, lbQueueList);
                    callback.onSuccess(lbQueueList);
                }

                @Override
                public void onFailure(Call<List<LBQueue>> call, Throwable t) {
                    callback.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Only onSuccess is overridden here, so failures follow RetryCallback's inherited handling.
     */
    public void fetchQueue(RetryCallback<LBQueue> callback, String queueId) {
        Call call = getAuthService().queue(queueId, "place", Utils.getLocaleTag());
        AuthGate.enqueueWhenAuthenticated(call, new RetryCallback<LBQueue>(call) {
            @Override
            public void onSuccess(LBQueue queue) {
                callback.onSuccess(queue);
            }
        });
    }


    /**
     * The tail bounds are cast to long, which drops the fraction: 1700.9 is sent as 1700. The
     * appointments are sorted by start time and the end time of the last one is reported, or
     * startTail when there is none.
     */
    public void fetchLastAppointmentEnd(RetryCallback<Double> callback, String queueId, double startTail, double endTail) {
        AuthGate.enqueueWhenAuthenticated(getAuthService().timetables(queueId, (long) startTail, (long) endTail),
                new RetryCallback<List<LBAppointment>>() {
                    @Override
                    public void onSuccess(List<LBAppointment> lbAppointments) {
                        // LBAppointment's own order is by start time.
                        Collections.sort(lbAppointments);
                        // With an empty list startTail itself is reported, including its fraction:
                        // 1700.9 stays 1700.9, unlike the truncated value sent to the server.
                        callback.onSuccess(lbAppointments.isEmpty() ? startTail : lbAppointments.get(lbAppointments.size() - 1).endTime);
                    }
                });
    }

    /**
     * The ticket operations below delegate to the TicketManager singleton without adding anything
     * of their own.
     */
    public void fetchTicket(RetryCallback<LBTicket> callback, String queueId, String ticketId) {
        TicketManager.getInstance().fetchTicket(callback, queueId, ticketId);
    }

    public void createAppointmentTicket(RetryCallback<LBTicket> callback, String queueId, double slotStartTime, int partySize, LBAppointmentType appointmentType) {
        TicketManager.getInstance().bookTicket(callback, queueId, slotStartTime, partySize, appointmentType);
    }

    public void cancelTicket(RetryCallback<LBTicket> callback, String queueId, String ticketId) {
        TicketManager.getInstance().cancelTicket(callback, queueId, ticketId);
    }

    public void updateTicket(RetryCallback<LBTicket> callback, String queueId, String ticketId, double newStart) {
        TicketManager.getInstance().updateTicket(callback, queueId, ticketId, newStart);
    }

    /**
     * Check-in maps to TicketManager.confirmTicket.
     */
    public void checkInTicket(RetryCallback<LBTicket> callback, String queueId, String ticketId) {
        TicketManager.getInstance().confirmTicket(callback, queueId, ticketId);
    }

    /**
     * Runs once per init over the plain service, so it needs no session.
     */
    private void syncServerTime() {
        getPlainService().serverDifference().enqueue(new RetryCallback<Long>() {
            @Override
            public void onSuccess(Long ms) {
                // Local time minus the reported value is stored as Utils' base: a local 1,000,000
                // ms and a reported 400 give 999,600.
                Utils.startMillis = System.currentTimeMillis() - ms;
            }
        });
    }

    /**
     * No network: the in-memory session wins, then the stored id, otherwise null.
     */
    public String getClientId() {
        return auth != null ? auth.clientId : prefs.getString(context.getString(R.string.prefs_clientId), null);
    }

    /**
     * A stored id answers synchronously without authenticating. Authentication runs only when
     * neither an in-memory nor a stored client id exists, and its failure goes to cb.onFailure.
     */
    public void fetchClientId(RetryCallback<String> cb) {
        if (auth != null) {
            cb.onSuccess(auth.clientId);
        } else {
            String storedClientId = prefs.getString(context.getString(R.string.prefs_clientId), null);
            if (storedClientId != null) {
                cb.onSuccess(storedClientId);
            } else {
                authenticate(new RetryCallback<LBAuth>() {
                    @Override
                    public void onSuccess(LBAuth lbAuth) {
                        // Reads the auth field rather than lbAuth, relying on refreshToken and
                        // loginWithPassword setting auth before calling their callbacks.
                        cb.onSuccess(auth.clientId);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        cb.onFailure(call, t);
                    }
                });
            }
        }
    }

    /**
     * Returns at once. The result arrives through cb from the worker thread or a network callback.
     */
    public void authenticate(RetryCallback<LBAuth> cb) {
        // Runs on a worker thread; the semaphore lets only one authentication run at a time
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread until any earlier authentication releases the
                    // permit.
                    authSemaphore.acquire();
                } catch (InterruptedException e) {
                    Log.i("MY_LOG", "Semaphore error : " + e.toString());
                }

                // The first pass makes sure a session exists. The second ensureAuth hands cb the
                // current session, or refreshes it again if it has already expired.
                ensureAuth(new RetryCallback<LBAuth>() {
                    @Override
                    public void onSuccess(LBAuth lbAuth) {
                        ensureAuth(cb);
                        authSemaphore.release();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        cb.onFailure(call, t);
                        authSemaphore.release();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * With a session, only its expiry is checked. Without one, loginOrRegister picks a way to
     * obtain one.
     */
    private void ensureAuth(RetryCallback<LBAuth> cb) {
        if (auth != null) {
            refreshIfExpired(cb);
        } else {
            Log.i("MY_LOG", "handle auth");
            loginOrRegister(new RetryCallback<LBAuth>() {
                @Override
                public void onSuccess(LBAuth lbAuth) {
                    cb.onSuccess(lbAuth);
                }

                @Override
                public void onFailure(Call<LBAuth> call, Throwable t) {
                    cb.onFailure(call, t);
                }
            });
        }
    }

    /**
     * Both sides are on Utils' elapsed clock, since expiresIn was converted with
     * Utils.toElapsedMillis when the token arrived.
     */
    private void refreshIfExpired(RetryCallback<LBAuth> cb) {
        if (auth.accessTokenExpiryTs > Utils.elapsedMillis()) {
            cb.onSuccess(auth);
        } else {
            refreshToken(cb, auth.refreshToken);
        }
    }

    /**
     * Order of preference: stored refresh token, then stored username and password (sent with the
     * stored device id), then a new anonymous user.
     */
    private void loginOrRegister(RetryCallback<LBAuth> cb) {
        String storedRefreshToken = prefs.getString(context.getString(R.string.prefs_refresh_token), null);
        // An empty stored string counts as absent, the same as null.
        if (storedRefreshToken != null && !storedRefreshToken.isEmpty()) {
            refreshToken(cb, storedRefreshToken);
        } else {
            String storedUsername = prefs.getString(context.getString(R.string.prefs_username), null);
            String storedPassword = prefs.getString(context.getString(R.string.prefs_password), null);
            String storedDeviceId = prefs.getString(context.getString(R.string.prefs_deviceId), null);

            if (storedUsername != null && !storedUsername.isEmpty() && storedPassword != null && !storedPassword.isEmpty()) {
                Log.i("MY_LOG", "login");
                loginWithPassword(cb, storedUsername, storedPassword, storedDeviceId);
            } else {
                Log.i("MY_LOG", "new user");
                createAnonymousUser(this, cb);
            }
        }
    }

    /**
     * Sent over the plain service because the refresh token travels in the body. Success saves the
     * new expiry and session but writes nothing to preferences.
     */
    private void refreshToken(RetryCallback<LBAuth> cb, String refreshToken) {
        getPlainService().refreshAuth(LBAuth.GrantType.REFRESH.toString(), refreshToken)
                .enqueue(new RetryCallback<LBAuth>() {
                    @Override
                    public void onSuccess(LBAuth lbAuth) {
                        // The expiry is converted to Utils' clock before the session becomes
                        // visible to refreshIfExpired.
                        lbAuth.accessTokenExpiryTs = Utils.toElapsedMillis(lbAuth.expiresIn);
                        auth = lbAuth;
                        cb.onSuccess(lbAuth);
                    }

                    @Override
                    public void onFailure(Call<LBAuth> call, Throwable t) {
                        cb.onFailure(call, t);
                    }

                    @Override
                    public void onResponse(Call<LBAuth> call, retrofit2.Response<LBAuth> response) {
                        super.onResponse(call, response);
                        // The rejected refresh token is removed and committed first. Without that,
                        // loginOrRegister would pick the same token again and keep refreshing with
                        // it.
                        if (response.code() == 401 && response.body() == null) {
                            prefsEditor.remove(context.getString(R.string.prefs_refresh_token));
                            prefsEditor.commit();
                            loginOrRegister(cb);
                        } else if (response.body() == null) {
                            cb.onFailure(call, new HttpException(response));
                        }
                    }
                });
    }

    /**
     * A login with no device id. The stored credentials are not changed.
     */
    public void login(RetryCallback<LBAuth> cb, String username, String password) {
        loginWithPassword(cb, username, password, null);
    }

    /**
     * On success the refresh token, client id and device id are stored, so later runs can resume
     * through loginOrRegister.
     */
    public void loginWithPassword(RetryCallback<LBAuth> cb, String username, String password, String deviceId) {
        getPlainService().newAuth(LBAuth.GrantType.PASSWORD.toString(), username, password, deviceId)
                .enqueue(new RetryCallback<LBAuth>() {
                    @Override
                    public void onSuccess(LBAuth lbAuth) {
                        prefsEditor.putString(context.getString(R.string.prefs_refresh_token), lbAuth.refreshToken);
                        prefsEditor.putString(context.getString(R.string.prefs_clientId), lbAuth.clientId);
                        prefsEditor.putString(context.getString(R.string.prefs_deviceId), lbAuth.deviceId);
                        prefsEditor.commit();

                        lbAuth.accessTokenExpiryTs = Utils.toElapsedMillis(lbAuth.expiresIn);
                        // auth is set before cb runs, which fetchClientId relies on.
                        auth = lbAuth;

                        cb.onSuccess(lbAuth);
                    }

                    @Override
                    public void onResponse(Call<LBAuth> call, retrofit2.Response<LBAuth> response) {
                        // With a body, the default handling runs. A 401 without a body replaces
                        // the stored credentials with a new anonymous user, who is then logged in;
                        // for credentials other than the stored ones, cb gets null (bad credentials).
                        // Any other answer without a body fails cb.
                        if (response.body() != null) {
                            super.onResponse(call, response);
                        } else if (response.code() == 401) {
                            if (username.equals(prefs.getString(context.getString(R.string.prefs_username), null)))
                                createAnonymousUser(LBClient.this, cb);
                            else
                                cb.onSuccess(null);
                        } else {
                            cb.onFailure(call, new HttpException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<LBAuth> call, Throwable t) {
                        cb.onFailure(call, t);
                    }
                });
    }

    /**
     * Registers a user with no input, stores the returned username and password, then hands off to
     * the listener to log in.
     */
    private void createAnonymousUser(AuthListeners.UserAuthListener listener, RetryCallback<LBAuth> cb) {
        getPlainService().newAnonymousUser().enqueue(new RetryCallback<LBUser>() {
            @Override
            public void onSuccess(LBUser user) {
                Log.i("MY_LOG", "NEW ANONYM");
                // The credentials are committed before the login starts. If that login fails, the
                // next loginOrRegister takes the password branch with them rather than registering
                // again.
                prefsEditor.putString(context.getString(R.string.prefs_username), user.username);
                prefsEditor.putString(context.getString(R.string.prefs_password), user.password);
                prefsEditor.commit();

                listener.onAuthenticated(cb, user);
            }

            @Override
            public void onResponse(Call call, retrofit2.Response response) {
                super.onResponse(call, response);
                // Any bodiless answer fails cb after the inherited handling has run.
                if (response.body() == null) {
                    cb.onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.i("MY_LOG", "FAILURE NEW USER " + t.getMessage());
                cb.onFailure(call, t);
            }
        });
    }

    /**
     * Called by createAnonymousUser. It logs in with the new credentials and no device id, so the
     * token and client id are then stored by loginWithPassword.
     */
    @Override
    public void onAuthenticated(RetryCallback<LBAuth> cb, LBUser user) {
        loginWithPassword(cb, user.username, user.password, null);
    }

    /** methods used to monitor network */
    public MessagePuller.LinkState getNetworkState() {
        // Reads linkState from the MessagePuller instance for this context.
        return MessagePuller.getInstance(context).linkState;
    }

    /**
     * Starts and stops the same MessagePuller instance whose state getNetworkState reads.
     */
    public void startNetworkMonitor() {
        MessagePuller.getInstance(context).start();
    }

    public void stopNetworkMonitor() {
        MessagePuller.getInstance(context).stop();
    }
}

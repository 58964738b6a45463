/*
 * Lists places near the device and opens the chosen place's queue or its auth screen. Location
 * fixes arrive through the LocationListener callbacks: the first fix taken while awaitingFix is
 * set stores latitude and longitude and calls loadPlaces, while a lost provider, a timeout or
 * missing permission call resetLocation, which loads with 0,0 coordinates. loadPlaces fetches the
 * places, then separately fetches the place of each active ticket not already in the result, and
 * shows the merged list once every fetch has answered. loadingDialog, dialogReady and the two
 * PeriodicTimers coordinate the waiting dialog and the fallback used when no fix comes.
 */
package com.lanravex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.Bind;

import com.squareup.otto.Subscribe;
import com.lanravex.R;
import com.lanravex.adapters.PlaceAdapter;
import com.lanravex.gcm.LBFirebaseInstanceIDService;
import com.lanravex.gcm.LBFirebaseMessagingService;
import com.lanravex.gcm.PushyTokenService;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBPlace;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;
import com.lanravex.lbsdk.ticket.TicketManager;
import com.lanravex.ui.LinearLayoutManager;
import com.lanravex.ui.ListDividerDecoration;
import com.lanravex.ui.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;

import net.hockeyapp.android.UpdateManager;

import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;

public class PlaceActivity extends BaseActivity implements LocationListener {
    // Communication
    LBClient api;
    // Place
    PlaceAdapter adapter;
    @Bind(R.id.list) RecyclerView list;
    /**
     * Used by the click handler in setupList. Each load first replaces it with an empty list and
     * later sets it to the result, so taps made during a load hit the bounds check.
     */
    List<LBPlace> places = new ArrayList<>();
    @Bind(R.id.swipe) SwipeRefreshLayout swipe;
    /**
     * Mirrors the last report passed to onConnectivityChanged.
     */
    boolean loaded = true;

    private final String logTag = PlaceActivity.class.getName();
    /**
     * Opened in checkFirstLaunch, which onCreate runs first; checkLocationPermission reads it, so
     * that call must come after.
     */
    private SharedPreferences prefs;
    private LocationManager locationManager;
    private TicketManager ticketStore;
    private ProgressDialog loadingDialog;
    /**
     * loadingTimer closes a loading dialog that is still showing after its delay, reports the
     * error and loads without a location; locationTimer does the same fallback without a dialog
     * when a later onResume re-registers for updates and no fix arrives.
     */
    private PeriodicTimer loadingTimer;
    private PeriodicTimer locationTimer;

    /**
     * 0,0 means no fix: onLocationChanged accepts any fix while both are zero, and resetLocation
     * sets them back to zero before it loads.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;

    /**
     * Set once in onResume after permission is granted; while both are null, onResume takes its
     * first-time path, which also shows the loading dialog.
     */
    private String gpsProvider = null;
    private String networkProvider = null;
    /**
     * While true, the next location fix is stored and triggers a load, even if coordinates are
     * already known.
     */
    private boolean awaitingFix = false;
    /**
     * Passed as the last argument to fetchPlaces and cleared as soon as that request is issued, so
     * it affects only one request.
     */
    private boolean needsRefresh = false;
    /**
     * False while a dialog opened by onProviderEnabled is up, so further enable events don't stack
     * a second dialog and timer; every dismissal sets it back to true.
     */
    private boolean dialogReady = true;
    /**
     * Mixpanel event names: timeEvent starts a timer for a name, and the later track call with the
     * same name records the elapsed time.
     */
    final String loadingScreen = "Loading places", chooseScreen = "Choose place";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must come first because it opens prefs, which checkLocationPermission below needs; on a
    // first launch it also opens the tutorial on top of this screen.
    checkFirstLaunch();

    Pushy.listen(this);

    // Binds the views, so the setup calls that touch swipe and list have to follow it.
    bindLayout(R.layout.activity_main);

    api = LBClient.getInstance();

    // Initializers
    setupSwipeRefresh();
    setupToolbarNoTitle();
    setupList();

    // Push registration uses the Firebase services when Play services report success, and the
    // Pushy token service otherwise.
    if (isPlayServicesAvailable()) {
      startFirebaseServices();
    } else {
      initPushy();
    }

    ticketStore = TicketManager.getInstance();

    // Location
    trackChooseStart();
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Without permission this may show the explanation dialog. awaitingFix is already true from
    // setupSwipeRefresh; setting it again keeps a fix arriving after a later grant loading places.
    if (!checkLocationPermission()) {
      awaitingFix = true;
    }

  }

    @Override
    protected void onResume() {
        // Three paths: with permission and no providers yet, register both and show the loading
        // dialog with a timeout; with providers already set, re-register and start only the silent
        // fallback timer; without permission, load at once with 0,0.
        if (checkLocationPermission()) {
            if (gpsProvider == null && networkProvider == null) {
                awaitingFix = true;
                gpsProvider = LocationManager.GPS_PROVIDER;
                networkProvider = LocationManager.NETWORK_PROVIDER;
                // Each provider reports at most every 400 ms and only after 1 m of movement; while
                // awaitingFix is set, onLocationChanged takes whichever fix arrives first.
                locationManager.requestLocationUpdates(gpsProvider, 400, 1, this);
                locationManager.requestLocationUpdates(networkProvider, 400, 1, this);

                // getting GPS and network status
                boolean isGPSEnabled = locationManager.isProviderEnabled(gpsProvider);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(networkProvider);

                // If neither provider is enabled no fix can come, so it loads without a location
                // instead of waiting.
                if (isGPSEnabled || isNetworkEnabled) {
                    if (!isFinishing() )
                        loadingDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait_loading));
                    if(loadingTimer != null) loadingTimer.stop();
                    // When it fires with the dialog still showing, no fix has arrived, so it
                    // closes the dialog and, on the UI thread, shows the load error and loads with
                    // 0,0. If onLocationChanged already dismissed the dialog, it only stops
                    // itself.
                    loadingTimer = new PeriodicTimer(new TimerTask() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                dialogReady = true;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLoadError();
                                        resetLocation();
                                    }
                                });
                            }
                            loadingTimer.stop();
                        }
                    }, 15000);
                } else {
                    this.resetLocation();
                }
            } else {
                awaitingFix = true;
                locationManager.requestLocationUpdates(gpsProvider, 400, 1, this);
                locationManager.requestLocationUpdates(networkProvider, 400, 1, this);
                if(locationTimer != null) locationTimer.stop();
                // onLocationChanged stops this timer when a fix arrives first; otherwise it calls
                // resetLocation on the UI thread.
                locationTimer = new PeriodicTimer(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetLocation();
                            }
                        });
                        locationTimer.stop();
                    }
                }, 15000);
            }
        } else {
            this.resetLocation();
        }
        super.onResume();
    }

    public boolean checkLocationPermission() {
        // Returns false whenever fine location is not granted and shows the explanation dialog at
        // most once a day. Example: shown at time T, every check before T plus one day returns
        // false silently, and the first check after that shows it again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Long now = (new Date()).getTime();
            // -1 means the dialog has never been shown; otherwise the value is a millisecond
            // timestamp.
            Long lastShown = prefs.getLong("showCustomMessage", -1);
            Date lastShownDate = new Date(lastShown);
            Calendar c = Calendar.getInstance();
            c.setTime(lastShownDate);
            c.add(Calendar.DATE, 1);
            Date nextAllowed = c.getTime();

            if ((lastShown != -1 && now < nextAllowed.getTime()) || isFinishing()) {
                return false;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.location_error)
                    .setMessage(R.string.location_error_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 99; once the user grants access, the
                            // checkLocationPermission call in the next onResume returns true.
                            ActivityCompat.requestPermissions(PlaceActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        99);
                        }
                    }).create().show();
                    // Stored when the dialog is shown, not when the user answers, so the one-day
                    // limit counts from showing.
                    prefs.edit().putLong("showCustomMessage", (new Date()).getTime()).apply();
            return false;
        }

        return true;
    }

    void trackLoadingStart() {
        LBClient.getInstance().getMixpanel().timeEvent(loadingScreen);
    }
    /**
     * Ends the timed loading event; an exception from tracking is logged and does not stop the
     * list from updating.
     */
    void trackLoadingEnd() {
        try {
            LBClient.getInstance().getMixpanel().track(loadingScreen);
        }
        catch(Exception ex) {
            Log.e(logTag, "A tracking exception was caught: " + ex.toString());
        }
    }
    void trackChooseStart() {
        LBClient.getInstance().getMixpanel().timeEvent(chooseScreen);
    }
    /**
     * Ends the choose-screen timer started in onCreate, with either the place id or, for menu
     * exits, the screen that was opened; settings wins if both flags are set.
     */
    void trackPlaceSelection(String placeId, boolean isSettings, boolean isTutorial) {
        try {
            JSONObject obj = new JSONObject();
            if (isSettings || isTutorial)
                obj.put("Exit", isSettings ? "Settings" : "Tutorial");
            else
                obj.put("Place id", placeId);
            LBClient.getInstance().getMixpanel().track(chooseScreen, obj);
        }
        catch(Exception ex) {
            Log.e(logTag, "A tracking exception was caught: " + ex.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause removes the updates as well; onResume registers them again.
        locationManager.removeUpdates(PlaceActivity.this);
    }

  @Override
  protected void onPause() {
    super.onPause();

    if (loadingDialog != null) {
        loadingDialog.dismiss();
        // Frees the dialog slot so onProviderEnabled can show a new one after the activity
        // resumes.
        dialogReady = true;
    }

    locationManager.removeUpdates(PlaceActivity.this);
    UpdateManager.unregister();
  }

    @Override
    public void onLocationChanged(Location location) {
        // Any fix cancels the silent fallback timer. A fix is used only while one is awaited or no
        // position is known; later fixes are ignored until a swipe, an enabled provider or
        // onResume sets awaitingFix again.
        if(locationTimer != null) locationTimer.stop();
        if (this.awaitingFix || (latitude == 0 && longitude == 0)) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            awaitingFix = false;
            // Once the dialog is dismissed here, loadingTimer finds nothing showing and stops
            // without reporting an error.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                dialogReady = true;
            }
            loadPlaces();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void showLoadError() {
        // Skipped while the activity is finishing, as is every dialog this class opens.
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .create();
            alertDialog.setTitle(getString(R.string.errorLoadingPlace));
            alertDialog.setMessage(getString(R.string.errorLoadingPlaceMessage));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // A newly enabled provider re-arms the wait for a fix and sets the refresh flag, so the
        // next fix reloads with real coordinates even if a 0,0 load already ran.
        awaitingFix = true;
        needsRefresh = true;
        if (dialogReady) {
            if (!isFinishing())
                loadingDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait_loading));
            if(loadingTimer != null) loadingTimer.stop();
            loadingTimer = new PeriodicTimer(new TimerTask() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        dialogReady = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoadError();
                                resetLocation();
                            }
                        });
                    }
                    loadingTimer.stop();
                }
            }, 15000);
            // Only a dismissal sets this back to true, so repeated enable events while waiting
            // reuse the dialog and timer that are already running.
            dialogReady = false;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Losing a provider loads at once with 0,0 instead of waiting for a fix.
        this.resetLocation();
    }

    /**************************************************************************
     *                                                                        *
     *                          UI and Actions                                *
     *                                                                        *
     *************************************************************************/

    private void resetLocation() {
        // 0,0 stands for no location; needsRefresh makes this load pass true to fetchPlaces, and
        // the zeros let onLocationChanged accept the next fix.
        latitude = 0;
        longitude = 0;
        needsRefresh = true;
        this.loadPlaces();
    }

    void startFirebaseServices() {
      startService(new Intent(this, LBFirebaseInstanceIDService.class));
      startService(new Intent(this, LBFirebaseMessagingService.class));
    }

    void initPushy() {
      Log.i(logTag, "init pushy push");
      Intent pushyRegisterIntent = new Intent(this, PushyTokenService.class);
      startService(pushyRegisterIntent);
    }

    void checkFirstLaunch() {
      prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
      // The flag defaults to true, so a fresh install opens the tutorial once, after which the
      // flag is stored as false.
      if (prefs.getBoolean(getString(R.string.prefs_first_launch), true)) {
        prefs.edit().putBoolean(getString(R.string.prefs_first_launch), false).apply();
        startActivity(new Intent(this, TutorialActivity.class));
      }
    }

    void setupList()
    {
      list.setHasFixedSize(true);

      // The divider is inset by the activity's horizontal margin.
      list.addItemDecoration(new ListDividerDecoration(this, 1, getResources().getDimension(R.dimen.activity_horizontal_margin)));

      // use a linear layout manager
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
      list.setLayoutManager(mLayoutManager);

      // specify an adapter
      adapter = new PlaceAdapter(this, places);
      list.setAdapter(adapter);

        list.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // Guards against taps made while loadPlaces has put in an empty list or a shorter
                // result.
                if (places.size() > position && position >= 0) {
                  LBPlace place = places.get(position);
                  trackPlaceSelection(place.placeId, false, false);
                  Intent intent;
                  // Authorized places open the queue directly and others go through AuthActivity
                  // first; both receive the place as a Parceler extra.
                  if (LBClient.getInstance().isPlaceAuthorized(place))
                      intent = new Intent(PlaceActivity.this, QueueActivity.class);
                  else
                      intent = new Intent(PlaceActivity.this, AuthActivity.class);

                  intent.putExtra("com.lanravex.EXTRA_PLACE", Parcels.wrap(place));
                  startActivity(intent);
                }
            }
        }));
  }

  void setupSwipeRefresh() {
    // Set so that the first location fix triggers the initial load.
    awaitingFix = true;
    // Posted to the view's queue, so the spinner starts after the current layout work rather than
    // during setup.
    swipe.post(new Runnable() {
      @Override public void run() {
        swipe.setRefreshing(true);
      }
    });
    swipe.setColorSchemeResources(R.color.colorPrimary);

    swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        // A pull-to-refresh loads at once with the current coordinates and also lets the next fix
        // replace them and load again.
        awaitingFix = true;
        loadPlaces();
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_settings:
          trackPlaceSelection(null, true, false);
          // Request code 1337; onActivityResult below compares the result code, not the request
          // code, against that value.
          startActivityForResult(new Intent(this, SettingsActivity.class), 1337);
          return true;
      case R.id.action_tutorial:
        trackPlaceSelection(null, false, true);
        startActivity(new Intent(this, TutorialActivity.class));
        return true;
      default:
          return super.onOptionsItemSelected(item);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result code of 1337 shows the phone-saved message; any other result goes to the base
    // class.
    if (resultCode == 1337) {
      Utils.showMessage(this, getString(R.string.phone_saved));
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**************************************************************************
     *                                                                        *
     *                               Actions                                  *
     *                                                                        *
     *************************************************************************/

    public List<LBTicket> filterActiveTickets(List<LBPlace> places, HashMap<String,LBTicket> ticketsByQueue) {

    // Keeps each ticket that has a non-empty place id, whose place is not among places, and whose
    // state is neither DONE nor CANCELED. Example: active tickets at places A and C and a DONE
    // ticket at B, with places holding only A, return just the ticket at C.
    List<LBTicket> result = new ArrayList<>();
    for (String key : ticketsByQueue.keySet()) {

        if (ticketsByQueue.get(key).placeId == null || ticketsByQueue.get(key).placeId.isEmpty())
            continue;

        boolean isLoaded = false;
        for (int i = 0; i < places.size(); i++) {
            if (ticketsByQueue.get(key).placeId.equals(places.get(i).placeId))
                isLoaded = true;
        }

        if (isLoaded)
            continue;

        if (ticketsByQueue.get(key).state != LBTicket.State.DONE && ticketsByQueue.get(key).state != LBTicket.State.CANCELED)
            result.add(ticketsByQueue.get(key));
    }

    return result;
}

    /**
     * One instance is shared by every per-ticket fetch callback of a single load: loadedCount
     * counts answers, totalCount is the number of tickets to fetch, and failed keeps the
     * connection error to a single alert.
     */
    public class PlaceBatch {
        /**
         * The same list that fetchPlaces returned; ticket places are inserted at its front.
         */
        public List<LBPlace> places;
        public int loadedCount;
        public int totalCount;
        public boolean failed;

        public PlaceBatch(List<LBPlace> places, int loadedCount, int totalCount) {
            this.places = places;
            this.loadedCount = loadedCount;
            this.totalCount = totalCount;
        }

    }

    public void updatePlaces(int totalCount, int loadedCount, List<LBPlace> places) {
        // Updates the list only when every extra place has arrived or failed. Example: with 3
        // tickets, the first two calls do nothing and the third shows the list.
        if (loadedCount == totalCount) {
            this.places = places;
            trackLoadingEnd();
            adapter.setPlaces(this.places);
            swipe.setRefreshing(false);
        }
    }

    private void showConnectionError() {
        // The spinner stop is posted to the view's queue; the alert is skipped while the activity
        // is finishing.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
            }
        });
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .create();
            alertDialog.setTitle(getString(R.string.Error));
            alertDialog.setMessage(getString(R.string.NoConnectionLoadingPlace));
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    public void loadPlaces() {
        // Starts the loading timer, which is ended either in updatePlaces or in the branch with no
        // tickets.
        trackLoadingStart();
        Log.d(logTag, "Loading places from Latitude: " + latitude + " / longitude: " + longitude + " ...");
        // Clears the click-handler list first, so taps during the request hit the bounds check
        // instead of stale positions.
        places = new ArrayList<>();
        this.api.fetchPlaces(latitude, longitude, new RetryCallback<List<LBPlace>>() {
            @Override
            public void onSuccess(List<LBPlace> loadedPlaces) {
                // Active tickets whose place is missing from this result get their places fetched
                // one by one and placed at the top of the list.
                final HashMap<String, LBTicket> ticketsByQueue = ticketStore.getTicketsByQueue();
                final List<LBTicket> tickets = filterActiveTickets(loadedPlaces, ticketsByQueue);

                if (tickets.size() > 0) {
                    // Each callback bumps the shared counter, and whichever answer arrives last
                    // triggers the display through updatePlaces.
                    final PlaceBatch batch = new PlaceBatch(loadedPlaces, 0, tickets.size());
                    for (LBTicket ticket : tickets) {

                        // filterActiveTickets has already dropped such tickets, so each ticket
                        // starts a fetch and loadedCount can reach totalCount.
                        if (ticket.placeId == null || ticket.placeId.isEmpty())
                            continue;

                        api.fetchPlace(ticket.placeId, new RetryCallback<LBPlace>() {
                            @Override
                            public void onSuccess(LBPlace ticketPlace) {
                                batch.loadedCount += 1;
                                // Inserting at index 0 puts ticket places above the nearby ones,
                                // with the place of the last answer at the very top.
                                batch.places.add(0, ticketPlace);
                                updatePlaces(batch.totalCount, batch.loadedCount, batch.places);
                            }

                            @Override
                            public void onFailure(Call<LBPlace> call, Throwable t) {
                                // A failed place counts as loaded, so the list still shows; the
                                // error shows once a batch.
                                batch.loadedCount += 1;
                                updatePlaces(batch.totalCount, batch.loadedCount, batch.places);
                                if (!batch.failed) showConnectionError();
                                batch.failed = true;
                            }
                        });
                    }
                } else {
                    // Copies the fetched places into a new list, which becomes both the
                    // click-handler list and the adapter's data.
                    places = new ArrayList<>();
                    for (LBPlace place : loadedPlaces)
                        places.add(place);
                    trackLoadingEnd();
                    adapter.setPlaces(places);
                    swipe.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<List<LBPlace>> call, Throwable t) {
                // The spinner stops inside showConnectionError; the adapter is not given a new
                // list.
                showConnectionError();
            }
        }, false, this.needsRefresh);

        // Cleared as soon as the request is issued, so only this request sees the flag; its
        // callbacks may still be pending at this point.
        needsRefresh = false;
    }

    @Override public void onConnectivityChanged(boolean isConnected) {
      // loaded mirrors the connectivity state; going offline also stops the spinner.
      loaded = isConnected;
      if (!isConnected) {
        swipe.setRefreshing(false);
      }
    }

    @Subscribe
    @Override public void onTicketUpdate(TicketChangedEvent ticketUpdate) {
        super.onTicketUpdate(ticketUpdate);
    }

    private boolean isPlayServicesAvailable() {
     // 0 is ConnectionResult.SUCCESS; any other status, such as Play services being missing or
     // outdated, selects Pushy instead.
     return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}

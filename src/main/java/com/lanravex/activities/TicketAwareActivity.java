/*
 * Base activity that reacts to ticket state changes posted on the shared event bus, and checks on
 * each resume whether the installed app is below a minimum version published remotely. While
 * resumed it is registered on the bus, so onTicketUpdate receives TicketChangedEvent. A forward
 * move into TO_CONFIRM, ALERTED or CALLED shows a dialog whose OK button re-fetches the ticket
 * and, if it is still in one of those states, fetches its queue and opens TicketActivity with
 * both. The version check reads minVersion from JSON over HTTP and, if it exceeds the package
 * versionCode, shows a non-cancelable update dialog on the UI thread.
 */
package com.lanravex.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.squareup.otto.Subscribe;
import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravex.LBApplication;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.models.LBTicket;
import com.lanravex.lbsdk.network.RetryCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.parceler.Parcels;

public abstract class TicketAwareActivity extends AppCompatActivity {
    /**
     * When true, openTicket finishes this activity after launching TicketActivity; with the
     * default false, the current screen stays on the back stack.
     */
    boolean finishOnTicketOpen = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onActivityStopped in onStop, so the application sees every start matched by
        // a stop.
        LBApplication.getInstance().onActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LBApplication.getInstance().onActivityStopped();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause. Keep the two calls symmetric across resume and pause.
        LBClient.getBus().register(this);
        // Runs on every resume, so each return to a subclass screen repeats the network version
        // check.
        checkAppVersion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LBClient.getBus().unregister(this);
    }

    @Subscribe
    public void onTicketUpdate(TicketChangedEvent event) {
        // Only forward moves count, by the ordinal order of LBTicket.State: a move to a state with
        // an equal or lower ordinal shows nothing, even when it is one of the three alert states.
        if (event.ticket.state.ordinal() > event.ticket.oldState.ordinal() &&
                (
                        (event.ticket.state == LBTicket.State.TO_CONFIRM) ||
                        (event.ticket.state == LBTicket.State.ALERTED) ||
                        (event.ticket.state == LBTicket.State.CALLED))) {
            // Mark as old to avoid popup when refreshing the ticket
            event.ticket.oldState = event.ticket.state;
            showTicketAlert(event.ticket);
        }
    }

    void showTicketAlert(final LBTicket ticket) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Only the three alert states set a message; any other state leaves the dialog with just
        // its title and button.
        switch (ticket.state) {
            case TO_CONFIRM:
                builder.setMessage(getString(R.string.ticket_alert_to_confirm));
                break;
            case ALERTED:
                builder.setMessage(getString(R.string.ticket_alert_alerted));
                break;
            case CALLED:
                builder.setMessage(getString(R.string.ticket_alert_called));
                break;
        }

        builder.setTitle(getString(R.string.app_name_complete));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping OK does not reuse the event's ticket as shown; openTicket fetches it
                // again so the next screen opens with current data.
                openTicket(ticket);
            }
        });

        builder.show();
    }

    void openTicket(final LBTicket ticket) {
        // Fetches by queueId and ticketId, then repeats the state check on the fetched copy
        // because the ticket may have moved on while the dialog was open. In any other state
        // nothing opens.
        LBClient.getInstance().fetchTicket(new RetryCallback<LBTicket>() {
            @Override
            public void onSuccess(final LBTicket fetched) {
                if (
                        (fetched.state == LBTicket.State.TO_CONFIRM) ||
                        (fetched.state == LBTicket.State.ALERTED) ||
                        (fetched.state == LBTicket.State.CALLED)) {
                    LBClient.getInstance().fetchQueue(new RetryCallback<LBQueue>() {
                        @Override
                        public void onSuccess(LBQueue queue) {
                            Intent intent = new Intent(TicketAwareActivity.this, TicketActivity.class);
                            // Both models are wrapped with Parceler so they can travel as
                            // Parcelable extras.
                            intent.putExtra("com.lanravex.EXTRA_TICKET", Parcels.wrap(fetched));
                            intent.putExtra("com.lanravex.EXTRA_QUEUE", Parcels.wrap(queue));
                            startActivity(intent);
                            if (finishOnTicketOpen) {
                                finish();
                            }
                        }
                    }, ticket.queueId);
                }
            }
        }, ticket.queueId, ticket.ticketId);
    }

    void checkAppVersion() {
        fetchMinVersion(new RetryCallback<Integer>() {
            @Override
            public void onSuccess(Integer minVersion) {
                try {
                    // Any exception, including NameNotFoundException from the package lookup, is
                    // dropped, so a failed check leaves the screen as it is.
                    promptIfOutdated(minVersion);
                }
                catch (Exception e) {}
            }
        });
    }

    /**
     * Builds a new OkHttpClient per call and enqueues the request, so the callbacks run on an
     * OkHttp background thread rather than the UI thread. On a network failure callback is never
     * invoked; on a response, the body is parsed as a JSON object and its integer minVersion is
     * passed to callback.onSuccess.
     */
    void fetchMinVersion(final RetryCallback<Integer> callback) {
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(getString(R.string.version_url)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonParser parser = new JsonParser();
                try {
                    JsonObject root = parser.parse(response.body().string()).getAsJsonObject();
                    int minVersion = root.get("minVersion").getAsInt();
                    callback.onSuccess(minVersion);
                }
                catch (JsonSyntaxException jse) {
                    // A malformed body is only logged; callback is not invoked, so no dialog
                    // appears.
                    Log.e("Lanravex", "JSON Syntax");
                }
            }
        });
    }

    void promptIfOutdated(int minVersion) throws PackageManager.NameNotFoundException {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        int myVersion = pInfo.versionCode;
        // Example: minVersion 12 against an installed versionCode of 10 shows the dialog, while a
        // minVersion of 10 or lower does not.
        if (minVersion > myVersion) {
            showUpdateDialog();
        }
    }

    void showUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.update));
        builder.setTitle(getString(R.string.app_name));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Tries the store app through the market scheme first; if no activity handles
                    // that, it opens the web listing instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanravex")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanravex")));
                }
                dialog.dismiss();
            }
        });

        // Not cancelable, so neither back nor an outside tap can dismiss it; only OK closes it.
        builder.setCancelable(false);
        // Needed because this is reached from the OkHttp callback thread, and dialogs must be
        // shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }
}

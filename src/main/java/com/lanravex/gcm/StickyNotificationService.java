/*
 * Keeps an ongoing notification that counts down to the booked time passed in the start intent.
 * onStartCommand stores EXTRA_BOOKED_FOR and runs updateRunnable. On its first pass updateRunnable
 * shows the notification; after that it rewrites the text through the saved builder and
 * reschedules itself on handler every 5 seconds while isRunning is true. onDestroy removes pending
 * updates and cancels the notification under notificationId.
 */
package com.lanravex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.lbsdk.cache.Utils;
import com.lanravex.misc.DateTimeUtils;

public class StickyNotificationService extends Service {
    /**
     * Created by buildStickyNotification and reused by every later update, so the update branch
     * may only run after the first showStickyNotification call.
     */
    NotificationCompat.Builder builder;
    NotificationManager notificationManager;
    int notificationId = 1337;
    double bookedFor;
    /**
     * Guards the first pass of updateRunnable, which creates builder and notificationManager
     * before any update uses them.
     */
    boolean notificationShown = false;
    boolean isRunning = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart of the service, leaves it idle: no booked time is
        // read and no update is scheduled.
        if (intent != null) {
            this.isRunning = true;
            bookedFor = intent.getDoubleExtra("com.lanravex.EXTRA_BOOKED_FOR", 0);
            updateRunnable.run();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateRunnable);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    Handler handler = new Handler();

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!notificationShown) {
                showStickyNotification();
            } else {
                // update notification

                double waitingFor = (long) bookedFor - Utils.elapsedMillis();
                if (waitingFor < 0) {
                    isRunning = false;
                    builder.setContentText("C'est votre tour !");
                } else {
                    builder.setContentText(String.format("%s restantes", DateTimeUtils.formatDuration(StickyNotificationService.this, (long) waitingFor)));
                }
                notificationManager.notify(notificationId, builder.build());
            }
            // Rescheduling stops only when isRunning is false; a new start intent sets it true
            // again and restarts the loop.
            if (isRunning) {
                handler.postDelayed(updateRunnable, 5000);
            }
        }
    };

    void showStickyNotification() {
        Notification notification = buildStickyNotification();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
        notificationShown = true;
    }

    Notification buildStickyNotification() {
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentIntent(resultIntent);
        // The first text uses the same remaining-time calculation as the update branch, but
        // without its negative check.
        builder.setContentText(String.format("%s restantes", DateTimeUtils.formatDuration(this, (long) (bookedFor - Utils.elapsedMillis()))));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setShowWhen(false);
        builder.setOngoing(true);

        return builder.build();
    }
}

/*
 * Builds and posts the app's push notifications and reports each one to Mixpanel. showNotification
 * and showTicketNotification first track the push, then post a notification built by
 * buildPlaceNotification or buildTicketNotification. Place notifications open PlaceActivity, and
 * ticket notifications open TicketActivity with the ticket attached. Both builders put the push
 * message id in the EXTRA_PUSH_ID extra for the screen they open.
 */
package com.lanravex.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanravex.R;
import com.lanravex.activities.PlaceActivity;
import com.lanravex.activities.TicketActivity;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBTicket;

import org.json.JSONObject;
import org.parceler.Parcels;

public class NotificationHelper {

    /**
     * A failure while building the properties or tracking is only logged, so the caller still goes
     * on to post its notification.
     */
    static void trackPushReceived(String messageId) {
        try {
            JSONObject props = new JSONObject();
            props.put("Message id", messageId);
            LBClient.getInstance().getMixpanel().track("Push received", props);
        } catch (Exception e) {
            Log.i("MY_LOG", "tracking exception " + e.toString());
        }
    }

    static void showNotification(Context context, String message, String messageId) {
        trackPushReceived(messageId);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All plain notifications share one fixed id, so each new one replaces the previous one
        // still on screen.
        Notification notification = buildPlaceNotification(context, message, messageId);
        // Issues the built notification.
        mNotifyMgr.notify(7331, notification);
    }

    static void showTicketNotification(Context context, String message, LBTicket ticket, String messageId) {
        trackPushReceived(messageId);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from the last four digits of the ticket id, so later pushes
        // for the same ticket replace its notification. For example, "AB12-3456" gives the digits
        // "123456", then "3456", then id 3456. An id with fewer than four digits makes substring
        // throw.
        String onlyNumbers = ticket.ticketId.replaceAll("\\D+","");
        String last4Numbers = onlyNumbers.substring(onlyNumbers.length() - 4, onlyNumbers.length());
        final int notifId = Integer.parseInt(last4Numbers);
        // In these states the ticket's notification is still replaced under the same id, but by a
        // place notification that opens PlaceActivity without the ticket.
        if (ticket.state == LBTicket.State.DONE || ticket.state == LBTicket.State.CANCELED || ticket.state == LBTicket.State.ON_HOLD || ticket.state == LBTicket.State.NO_SHOW) {
            mNotifyMgr.notify(notifId, buildPlaceNotification(context, message, messageId));
        } else {
            mNotifyMgr.notify(notifId, buildTicketNotification(context, message, messageId, ticket));
        }
    }

    static Notification buildTicketNotification(Context context, String message, String messageId, LBTicket ticket) {
        Intent intent = new Intent(context, TicketActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The ticket is wrapped with Parceler so TicketActivity can read it back from the
        // EXTRA_TICKET extra.
        intent.putExtra("com.lanravex.EXTRA_TICKET", Parcels.wrap(ticket));
        intent.putExtra("com.lanravex.EXTRA_PUSH_ID", messageId);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        // One per ticket, whose extras each push replaces: a pending intent left from an earlier
        // push would keep that push's extras.
        PendingIntent resultIntent = PendingIntent.getActivity(context, ticket.ticketId.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentIntent(resultIntent);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSound(notificationSound);
        return builder.build();
    }

    static Notification buildPlaceNotification(Context context, String message, String messageId) {
        Intent intent = new Intent(context, PlaceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.lanravex.EXTRA_PUSH_ID", messageId);
        // Every place notification uses request code 0 and the same target, so FLAG_UPDATE_CURRENT
        // rewrites one shared pending intent. An older notification still on screen therefore
        // opens with the newest push id.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentIntent(resultIntent);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSound(notificationSound);

        return builder.build();
    }
}

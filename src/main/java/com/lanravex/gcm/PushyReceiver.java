/*
 * Handles incoming Pushy broadcasts that carry the "msgId", "data" and "message" extras, and
 * ignores any broadcast missing one of them. The "data" JSON is parsed into LBData to choose
 * between a ticket notification and a plain one.
 */
package com.lanravex.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBData;

/**
 * This BroadcastReceiver intercepts the Pushy push notifications.
 */
public class PushyReceiver extends BroadcastReceiver {

    public PushyReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Get payload message
        if (intent.hasExtra("msgId")) {
            String messageId = intent.getStringExtra("msgId");
            if (intent.hasExtra("data") && intent.hasExtra("message")) {
                try {
                    LBData lbData = LBClient.getInstance().getGson().fromJson(intent.getStringExtra("data"), LBData.class);
                    if (lbData.ticket == null) {
                        NotificationHelper.showNotification(context, intent.getStringExtra("message"), messageId);
                    } else {
                        NotificationHelper.showTicketNotification(context, intent.getStringExtra("message"), lbData.ticket, messageId);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or while posting the ticket notification, such
                    // as a ticket id with fewer than four digits, falls back to a plain
                    // notification with the same message.
                    NotificationHelper.showNotification(context, intent.getStringExtra("message"), messageId);
                }
            }
        }
    }

}

/*
 * Receives Firebase messages and logs their sender and payloads. It then parses the "data" entry
 * of the message map into LBData and passes the message to NotificationHelper: a ticket
 * notification when a ticket is present, otherwise a plain one.
 */
package com.lanravex.gcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.models.LBData;

import java.util.Map;

import org.json.JSONObject;

public class LBFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "LBFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            Log.d(TAG, "Data: " + remoteMessage.getData().toString());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        handleMessage(remoteMessage.getMessageId(), remoteMessage.getData());
    }

    /**
     * Any failure is logged and no notification is shown. A missing "data" entry makes Gson return
     * null, so reading lbData.ticket throws. A missing "message" entry makes getString throw
     * JSONException.
     */
    private void handleMessage(String messageId, Map<String, String> data) {
        try {

            LBData lbData = LBClient.getInstance().getGson().fromJson(data.get("data"), LBData.class);
            JSONObject jsonObject = new JSONObject(data);
            if (lbData.ticket == null) {
                NotificationHelper.showNotification(this, jsonObject.getString("message"), messageId);
            } else {
                NotificationHelper.showTicketNotification(this, jsonObject.getString("message"), lbData.ticket, messageId);
            }

        } catch (Exception e) {
            Log.i(TAG, "gson convert error " + e.toString(), e);
        }
    }
}

/*
 * Shows a screen for sharing the app after a queue visit. onCreate reads the queue passed in the
 * intent, builds the like and share dialogs, and relabels the finish button from the queue
 * config's translations. Each click handler opens one channel (like, link share, SMS or mail) and
 * reports it through trackEvent, which tags the event with the queue's place and queue ids. The
 * finish button empties the task and opens the place screen.
 */
package com.lanravex.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lanravex.R;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.events.TicketChangedEvent;
import com.lanravex.lbsdk.models.LBConfig;
import com.lanravex.lbsdk.models.LBQueue;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.misc.TranslationUtils;

import org.json.JSONObject;
import org.parceler.Parcels;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShareActivity extends TicketAwareActivity {

    @Bind(R.id.end)
    Button end;
    QueueInfosManager queueManager;
    LBQueue queue;
    LikeDialog likeDialog;
    ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Binding has to come before updateEndLabel, which writes to end.
        ButterKnife.bind(this);
        queueManager = QueueInfosManager.getInstance();
        // queue can be null when the extra is absent. getQueueConfig then returns null, and in
        // trackEvent the failure ends up in its catch and is only logged.
        queue = Parcels.unwrap(getIntent().getParcelableExtra("com.lanravex.EXTRA_QUEUE"));
        shareDialog = new ShareDialog(this);
        likeDialog = new LikeDialog(this);
        updateEndLabel();
    }

    private void updateEndLabel() {
        // The button keeps its layout text unless the finish key has a non-empty translation.
        if (getQueueConfig() != null) {
            String label = TranslationUtils.getTranslation(getQueueConfig().translations, "mobile.view.finish");
            if (label != null && !label.isEmpty()) {
                end.setText(label);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.like)
    void onLike() {
        // If neither the native dialog nor the web fallback is available, the tap does nothing and
        // no event is tracked.
        if (LikeDialog.canShowNativeDialog() || LikeDialog.canShowWebFallback()) {
            LikeContent likeContent = new LikeContent.Builder()
                    .setObjectId(getString(R.string.facebook_page_url))
                    .build();
            likeDialog.show(likeContent);
            trackEvent("Like");
        }
    }

    @OnClick(R.id.facebook)
    void onShare() {
        // As with like, the share is tracked only after the dialog is actually shown.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.share_title))
                    .setContentUrl(Uri.parse(getString(R.string.lanravex_app_url)))
                    .build();
            shareDialog.show(content);
            trackEvent("Facebook");
        }
    }

    @OnClick(R.id.sms)
    void onSMS() {
        // SMS and mail are tracked before launching, whether or not the user completes the send.
        trackEvent("SMS");
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // An sms: URI with no number leaves the recipient open, and the text goes in the sms_body
        // extra.
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", getString(R.string.sms_body));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.intent_sms)));
    }

    @OnClick(R.id.mail)
    void onMail() {
        trackEvent("Mail");
        // Subject and body are URI-encoded so that spaces or '&' in the strings cannot break the
        // mailto query. ACTION_SENDTO with a mailto URI restricts the chooser to mail handlers.
        Uri uri = Uri.parse("mailto:?" + "subject=" + Uri.encode(getString(R.string.mail_subject)) + "&body=" + Uri.encode(getString(R.string.mail_body)));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_mail)));
    }

    @OnClick(R.id.end)
    void onEnd() {
        Intent myIntent = new Intent(this, PlaceActivity.class);
        // NEW_TASK combined with CLEAR_TASK empties the current task, so Back from the place
        // screen cannot return here.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);    // clear the stack
        startActivity(myIntent);
    }

    void trackEvent(String action) {
        try {
            JSONObject props = new JSONObject();
            props.put("Place id", queue.placeId);
            props.put("Queue id", queue.queueId);
            props.put("Event", action);
            // Any failure, including JSON errors, is logged and swallowed so that sharing still
            // goes ahead.
            LBClient.getInstance().getMixpanel().track("Share app", props);
        }
        catch (Exception e) {
            Log.i("MY_LOG", "tracking exception " + e.toString());
        }
    }

    @Override
    @Subscribe
    public void onTicketUpdate(TicketChangedEvent event) {
        super.onTicketUpdate(event);
    }

    LBConfig getQueueConfig() {
        // Looks up the config by the queue's id, or returns null when no queue was passed.
        return (queue != null) ? queueManager.getQueueInfos(queue.queueId).config : null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

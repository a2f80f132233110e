/*
 * Turns incoming Firebase data messages into system notifications. onMessageReceived reads the
 * plain "message" text and a nested JSON "data" string, maps its "event" field to one of four
 * titles and hands both to sendNotification. sendNotification builds a notification whose tap
 * opens LoginActivity. The static NOTIFICATION_ID counter is shared by every notification this
 * process posts. A token refresh only clears the stored token through Preferences.
 */
package com.renravia.worldwalking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renravia.worldwalking.support.Preferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive Firebase messages for Android.
 */
public class FcmListener extends FirebaseMessagingService
{
    /**
     * The unique id of the notification.
     */
    private static int NOTIFICATION_ID = 1;

    /**
     * Called when a message is received.
     *
     * @param remoteMessage  the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();

        String message = data.get("message");
        try {
            // The "data" entry is itself a JSON string. getString throws JSONException when
            // "event" is absent, and the empty catch then drops the message with no notification.
            JSONObject dataJSON = new JSONObject(data.get("data"));
            String event = dataJSON.getString("event");
            // Any event outside these four is ignored silently.
            if (event.equals("journey.created")) {
                sendNotification("Walk Started", message);
            } else if (event.equals("journey.step.reached")) {
                sendNotification("Milestone Reached", message);
            } else if (event.equals("journey.completed")) {
                sendNotification("Walk Completed", message);
            } else if (event.equals("group.photos.uploaded")) {
                sendNotification("New Group Photo", message);
            }
        } catch(JSONException je) {

        }
    }

    /**
     * Show a notification on the phone.
     *
     * @param title  the title of the notification.
     * @param message  the message of the notification.
     */
    private void sendNotification(String title, String message) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because the activity is started from a service context; CLEAR_TOP
        // with SINGLE_TOP reuses an existing LoginActivity instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String channelId = "world_walking_channel_updates";
        String channelName = "World Walking Updates";
        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title)
                        .bigText(message))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Notification channels exist only from API 26. Creating one on every call does no harm,
        // because the system keeps the existing channel for the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }

        // The post-increment gives each notification a new id, so later ones stack instead of
        // replacing earlier ones. The counter restarts at 1 when the process restarts.
        notificationManager.notify(NOTIFICATION_ID++, builder.build());
    }

    /**
     * Called when a token is first created or updated.
     *
     * @param token  the new token.
     */
    @Override
    public void onNewToken(String token) {
        // The new token value is not saved here; only the previously stored one is cleared.
        Preferences.clearFCMToken(this);
    }
}

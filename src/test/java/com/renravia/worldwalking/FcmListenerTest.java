/*
 * Robolectric tests of FcmListener. Each supported push event posts one notification on the
 * updates channel, with a title for its event, the message text, and a tap that opens
 * LoginActivity. An unknown event, or data that isn't JSON, posts nothing. A new token empties the
 * stored one.
 */
package com.renravia.worldwalking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.renravia.worldwalking.support.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerTest {

    /**
     * Builds a RemoteMessage from a plain map holding the fixed message text and the given data
     * payload, and passes it straight to onMessageReceived.
     */
    private static void push(FcmListener listener, String data) {
        Map<String, String> message = new HashMap<>();
        message.put("message", "Edinburgh Old Town Trail");
        message.put("data", data);
        listener.onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void eachKnownEventPostsItsNotificationOpeningTheApp() {
        FcmListener listener = Robolectric.setupService(FcmListener.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) listener.getSystemService(Context.NOTIFICATION_SERVICE));
        String[] events = {"journey.created", "journey.step.reached", "journey.completed", "group.photos.uploaded"};
        String[] titles = {"Walk Started", "Milestone Reached", "Walk Completed", "New Group Photo"};
        for (int i = 0; i < events.length; i++) {
            push(listener, "{\"event\":\"" + events[i] + "\"}");
            // Counting after every push shows that each event adds exactly one notification, not
            // merely that four exist at the end.
            assertEquals(i + 1, notifications.size());
            Notification notification = notifications.getAllNotifications().get(i);
            assertEquals(titles[i], notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Edinburgh Old Town Trail", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("world_walking_channel_updates", notification.getChannelId());
            // The pending intent's saved intent shows which activity a tap starts.
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        }

        // These come after the four known events, so a count still at four shows neither added a
        // notification.
        push(listener, "{\"event\":\"group.user.joined\"}");
        push(listener, "not json");
        assertEquals(4, notifications.size());
    }

    @Test
    public void aNewTokenClearsTheStoredOneSoTheNextResumeRegistersAgain() {
        Preferences.setFCMToken(RuntimeEnvironment.getApplication(), "old-token");
        Robolectric.setupService(FcmListener.class).onNewToken("new-token");
        // The new token is not stored; the old one is replaced by an empty string.
        assertEquals("", Preferences.getFCMToken(RuntimeEnvironment.getApplication()));
    }
}

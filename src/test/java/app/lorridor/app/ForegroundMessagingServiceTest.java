/*
 * Feeds RemoteMessages built from raw FCM extras into ForegroundMessagingService and inspects the
 * shadow notification manager. A notification is expected only with POST_NOTIFICATIONS granted and
 * a notification payload present. Its id is the hash of the message id, or of the sent time when
 * no id is given, and a repeated id posts only once.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMessagingServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private ForegroundMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        // Created directly so each test calls onMessageReceived by hand.
        service = Robolectric.buildService(ForegroundMessagingService.class).create().get();
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
    }

    @Test
    public void notificationMessagePostsATapThatOpensMainActivityWithTheData() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("m-1", true));

        assertEquals(1, notifications.size());
        // The notification id is the message id's hashCode.
        Notification posted = notifications.getNotification("m-1".hashCode());
        assertEquals(ForegroundMessagingService.CHANNEL_ID, posted.getChannelId());
        assertEquals("Nueva entrada", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tu entrada para el concierto", posted.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The tap opens MainActivity with the data payload and the message id as string extras.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("eventId"));
        assertEquals("m-1", tap.getStringExtra("google.message_id"));
    }

    @Test
    public void onlyPermittedNotificationMessagesPostOncePerId() {
        // Without POST_NOTIFICATIONS nothing is posted.
        service.onMessageReceived(message("m-1", true));
        assertEquals(0, notifications.size());

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A data-only message posts nothing even with permission.
        service.onMessageReceived(message("m-2", false));
        assertEquals(0, notifications.size());

        // The same id delivered twice posts one notification.
        service.onMessageReceived(message("m-3", true));
        service.onMessageReceived(message("m-3", true));
        assertEquals(1, notifications.size());

        // Without a message id, the sent time 1781000000000 as decimal text serves as the id, both
        // for the notification id and the tap's extra.
        service.onMessageReceived(message(null, true));
        Notification bySentTime = notifications.getNotification("1781000000000".hashCode());
        assertEquals("1781000000000", shadowOf(bySentTime.contentIntent).getSavedIntent().getStringExtra("google.message_id"));
    }

    /** The extras that a delivered FCM message carries. */
    private static RemoteMessage message(String id, boolean withNotification) {
        Bundle extras = new Bundle();
        if (id != null) {
            extras.putString("google.message_id", id);
        }
        // Set on every message, so one without an id still has a sent time.
        extras.putLong("google.sent_time", 1781000000000L);
        extras.putString("eventId", "42");
        if (withNotification) {
            // These gcm keys give the message a notification payload; data-only messages leave
            // them out.
            extras.putString("gcm.n.e", "1");
            extras.putString("gcm.notification.title", "Nueva entrada");
            extras.putString("gcm.notification.body", "Tu entrada para el concierto");
        }
        return new RemoteMessage(extras);
    }
}

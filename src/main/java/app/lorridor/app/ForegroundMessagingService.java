/*
 * Extends the Capacitor Firebase messaging service so messages with a notification payload also
 * post a system notification. After the base class handles the message, onMessageReceived checks
 * notification permission and settings, ensures the shared channel exists, and builds a
 * notification whose tap reopens MainActivity carrying the message's data as extras.
 */
package app.lorridor.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import io.capawesome.capacitorjs.plugins.firebase.messaging.MessagingService;

import java.util.Map;

public class ForegroundMessagingService extends MessagingService {
    public static final String CHANNEL_ID = "lorridor_notifications";

    /**
     * Creates the single high-importance channel named after the app; called before each post so
     * the channel exists when notify runs.
     */
    public static void ensureChannel(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
        );

        manager.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification =
                remoteMessage.getNotification();

        // Data-only messages carry no notification and are left to the base class.
        if (notification == null) {
            return;
        }

        // On Android 13 and later posting needs POST_NOTIFICATIONS; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        if (!manager.areNotificationsEnabled()) {
            return;
        }

        ensureChannel(this);

        // Falls back to the send time as text when there is no message ID, e.g. a sent time of 42
        // gives "42".
        String notificationId = remoteMessage.getMessageId();
        if (notificationId == null) {
            notificationId = Long.toString(remoteMessage.getSentTime());
        }

        // The hash is both the notification ID and the PendingIntent request code, so a repeat of
        // the same message ID replaces the earlier notification and its intent.
        int stableNotificationId = notificationId.hashCode();

        Intent launchIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            launchIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // Written after the data loop, so it overrides any data entry with the same key.
        launchIntent.putExtra("google.message_id", notificationId);

        // FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent; IMMUTABLE stops other
        // apps from changing them.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                stableNotificationId,
                launchIntent,
                flags
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getBody()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        manager.notify(stableNotificationId, builder.build());
    }
}

/*
 * Only creating the object does not register the channel; that takes
 * NotificationManager.createNotificationChannel.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

// Canale delle notifiche push
public final class NotificationChannelHelper {

    public static NotificationChannel createChannel() {
        return new NotificationChannel("fcm_default_channel", "Notifiche", NotificationManager.IMPORTANCE_DEFAULT);
    }
}

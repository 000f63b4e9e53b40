/*
 * Posts a notification that opens a given activity intent when tapped, under one fixed channel.
 * Each call creates the channel on Android O and later, wraps the intent in an immutable
 * PendingIntent and posts it under an id taken from the clock, so no state is kept beyond the
 * context.
 */
package obretec.valuetech.parentapp_qimam.commonclass;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import obretec.valuetech.parentapp_qimam.R;

public class NotificationUtils {

    private static final String CHANNEL_ID = "parent_app_alerts";

    private Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Posts a notification; tapping it opens resultIntent. Only the "normal" type is used.
     */
    public void showNotificationMessage(String title, String message, Intent resultIntent, String type) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification must name an existing channel; creating the same channel
        // id again on each post is allowed and does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means intents that differ only in extras share
        // one PendingIntent, whose extras become those of the latest resultIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The low 32 bits of the millisecond clock serve as the id, so posts made at different
        // moments usually get different ids and show as separate notifications.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}

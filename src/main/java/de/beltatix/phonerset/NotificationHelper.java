/*
 * Wraps a Context to supply notification plumbing. On Android 8.0 and later the constructor
 * registers a high-importance channel, because notifications there must name one, and
 * getChannel2Notification returns a builder that posts to that channel. The NotificationManager is
 * fetched on first use and cached. The private helpers build an intent that brings MainActivity to
 * the front, either plain or wrapped in a PendingIntent.
 */
package de.beltatix.phonerset;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationHelper extends ContextWrapper {

    public static final String channelID = "channelID";
    public static final String channelName = "Channel Name";

    private NotificationManager mManager;

    public NotificationHelper(Context base) {
        super(base);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                channelID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );
        getManager().createNotificationChannel(notificationChannel);

        NotificationChannel notificationChannel2 = new NotificationChannel(
                channelID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
        );
        getManager().createNotificationChannel(notificationChannel2);
    }

    public NotificationManager getManager() {
        // Looked up once on first use; later calls return the cached instance.
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public NotificationCompat.Builder getChannel2Notification() {
        // Only the title and icon are set; the caller adds the rest and posts the notification
        // through getManager.
        return new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle("Incoming call")
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top of the stack instead of
        // starting a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_UPDATE_CURRENT, a repeat call with request code 0 updates the extras of the
        // existing PendingIntent instead of creating another.
        return PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getIntent() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}

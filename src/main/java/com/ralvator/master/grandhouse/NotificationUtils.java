/*
 * Posts a pushed message as a notification, and clears all of the app's notifications. Tapping the
 * notification opens MainActivity with the message's title and text. Every message is posted under
 * the same NOTIFICATION_ID, so a new message replaces the one shown before it.
 */
package com.ralvator.master.grandhouse;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {
    public static final int NOTIFICATION_ID = 100;
    public static final String CHANNEL_ID = "grand_house";

    // a tap on the notification opens MainActivity with the message's "title" and "message"
    public static void showNotificationMessage(Context context, String title, String message) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("title", title);
        resultIntent.putExtra("message", message);
        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and hands it the new
        // extras, instead of stacking a second copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // and its extras are overwritten by the latest message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and creating an existing channel
        // again is harmless, so every call simply creates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}

/*
 * Builds and posts the reminder notification whenever its broadcast arrives. On Android 8 and
 * later it creates the channel first. It then points the tap action at MainActivity through an
 * immutable PendingIntent and posts under a fixed id.
 */
package com.norvabex.android.iuflow;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Shows the daily reminder when one of the alarms that MainActivity schedules fires.
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * A fixed id makes a new reminder replace one still showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 111;
    public static final String CHANNEL_ID = "iuflow-reminder";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so repeating it on every
            // broadcast is harmless. Posting on Android 8 and later needs the channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily reminders", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP returns to
        // an existing MainActivity rather than stacking another.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag on PendingIntents.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Time for your uroflow measurement.")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // setAutoCancel makes a tap both open the app and dismiss the reminder.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

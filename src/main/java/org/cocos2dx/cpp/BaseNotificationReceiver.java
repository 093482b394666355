/*
 * Turns a scheduled broadcast into a posted system notification, taking its text from the message
 * extra and its id from notification_id. It does nothing until its three resource id fields are
 * set away from -1, and it caches the NotificationManager on first use. On Oreo and later it first
 * makes sure a high-importance vibrating channel exists, while before Oreo it marks the
 * notification high priority instead.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class BaseNotificationReceiver extends BroadcastReceiver
{
    private NotificationManager manager;
    public int ic_launcher = -1;
    public int ic_stat_notification = -1;
    public int app_name = -1;
    public String CHANNEL_ID = "Bimi";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any resource id left at -1 means the icons or app name were never supplied, so the
        // broadcast is dropped without a notification.
        if(ic_launcher == -1 || ic_stat_notification == -1 || app_name == -1)
        {
            return;
        }

        String channelId = CHANNEL_ID;
        String channelName = context.getString(app_name);

        String message = intent.getStringExtra("message");
        int id = intent.getIntExtra("notification_id", 0);

        Intent notificationIntent = new Intent(context, AppActivity.class);
        // Tapping brings an existing AppActivity instance forward instead of starting a new one on
        // top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares this one content
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ic_launcher);

        if(manager == null)
        {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is created only when the system does not already have one with this id;
            // later calls reuse it as stored.
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel == null)
            {
                channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);

                manager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(
                context, channelId
            );

            builder
                    .setContentTitle(context.getString(app_name))
                    .setSmallIcon(ic_stat_notification)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setLargeIcon(bitmap)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(message)
            ;
        }
        else
        {
            builder = new NotificationCompat.Builder( context, channelId);

            builder
                .setContentTitle(context.getString(app_name))
                .setSmallIcon(ic_stat_notification)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
            ;
        }
        // Posting with an id that is already shown replaces that notification; a missing id extra
        // makes it 0.
        manager.notify(id, builder.build());
    }
}

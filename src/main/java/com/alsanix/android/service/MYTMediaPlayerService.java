/*
 * Keeps a foreground notification for the tour stop that the shared media mixin reports as
 * playing. start and stop send intents, and each onStartCommand rebuilds the notification from the
 * mixin's current stop. Tapping the notification opens the tour stop screen, and its Pause action
 * sends a broadcast restricted to this app's package.
 */
package com.alsanix.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.ui.widgets.MYTMediaMixin;

/**
 * Foreground service showing a notification for the tour stop whose audio is playing
 */
public class MYTMediaPlayerService extends Service {

    private static final String CHANNEL_ID = "MediaPlayerService";

    public static void start(@NonNull Context context) {
        Intent i = new Intent(context, MYTMediaPlayerService.class);
        context.startService(i);
    }

    public static void stop(@NonNull Context context) {
        context.stopService(new Intent(context, MYTMediaPlayerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MYTMediaMixin mediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
        // The notification shows whatever stop the mixin returns at each start call, so calling
        // start again after the track changes refreshes it.
        createNotification(mediaPlayerMixin.getTourStopPlaying());

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the notification only; playback itself is not touched here.
        stopForeground(true);
    }

    private void createNotification(@NonNull MYTTourStop tourStop) {

        createNotificationChannel();

        Intent intent = MYTTourStopActivity.buildIntentForServiceNotification(
                getApplicationContext(),
                tourStop.getTourVersionGroupId());

        // Both PendingIntents use the tour id as request code; they do not collide because one is
        // an activity intent and the other a broadcast.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                tourStop.getTourVersionGroupId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String pkg = getApplicationContext().getPackageName();
        // setPackage limits the pause broadcast to receivers inside this app.
        PendingIntent pauseIntent = PendingIntent.getBroadcast(getApplicationContext(),
                tourStop.getTourVersionGroupId(),
                new Intent("com.alsanix.android.app312.pause").setPackage(pkg),
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String title = tourStop.getName();
        String content = getString(R.string.player_audio);
        builder.setSmallIcon(R.drawable.ic_action_auto_play_audio)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .addAction(R.drawable.ic_audio_pause_new,
                        getString(R.string.pause),
                        pauseIntent)
                .setChannelId(CHANNEL_ID);

        // Notification id -4 differs from the location service's -3, so both foreground
        // notifications can be shown at the same time.
        startForeground(-4, builder.build());
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.media_player_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

/*
 * Keeps a foreground service running, with one ongoing notification, while a video is made
 * smaller. Callers call begin to start it, call progress as often as they like to redraw the same
 * notification, and call finish to stop it. onStartCommand posts the first notification with an
 * open-ended bar. Every notification comes from note, which also makes sure the low-importance
 * channel exists and sends a tap to MainActivity.
 */
package app.fentatix.routines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** The ongoing notification for a video that is being made smaller. */
public class ShrinkService extends Service {

    /**
     * One id serves startForeground, notify and the PendingIntent request code, so each progress
     * call replaces the foreground notification instead of adding a second one.
     */
    private static final int ID = 7;
    private static final String CHANNEL = "video";

    /**
     * startForegroundService needs the service to call startForeground soon after, which
     * onStartCommand does on every start.
     */
    static void begin(Context context) {
        context.startForegroundService(new Intent(context, ShrinkService.class));
    }

    static void finish(Context context) {
        context.stopService(new Intent(context, ShrinkService.class));
    }

    /** Shows how far along it is; a total of zero or less shows an open-ended bar. */
    static void progress(Context context, double done, double total) {
        context.getSystemService(NotificationManager.class)
                .notify(ID, note(context, done, total));
    }

    private static Notification note(Context context, double done, double total) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating the channel on every build means it exists before the builder uses it; creating
        // a channel that already exists keeps it in place.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Journal videos being made smaller",
                NotificationManager.IMPORTANCE_LOW
        ));

        // The icon is looked up by name at run time, and getIdentifier gives 0 when there is none,
        // hence the throw.
        int icon = context.getResources().getIdentifier("ic_notify", "drawable",
                context.getPackageName());
        if (icon == 0) throw new IllegalStateException("drawable ic_notify missing");

        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("Making your video smaller")
                .setContentText("The whole video is saved in your gallery too.")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        ID,
                        open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                ));
        // onStartCommand passes 0 for total, so the first notification always takes the open-ended
        // branch.
        if (total > 0) {
            builder.setProgress(1000, (int) Math.round(Math.min(1.0, done / total) * 1000), false);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification note = note(this, 0, 0);
        // The service type goes by API level: 35 and up is media processing, 29 to 34 is data
        // sync, and older levels use the untyped call.
        if (Build.VERSION.SDK_INT >= 35) {
            startForeground(ID, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, note);
        }
        // Not sticky: if the system kills the service it is not restarted, and a caller must call
        // begin again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

/*
 * Keeps a sending campaign's process in the foreground with an ongoing low-importance notification
 * and holds a partial wake lock while the service lives. Campaign.start calls start each time a
 * loop begins. Each start command reposts the notification, and onDestroy drops the lock.
 */
package com.weltavio.textblast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground "stay alive" service for the blaster, so a campaign keeps sending even when the screen
 * is off, the app is in the background, or the phone is locked. A partial wake lock stops the CPU
 * from sleeping mid-loop.
 */
public class KeepAliveService extends Service {

    static final String CHANNEL_ID = "textblast_running";
    static final int NOTIFICATION_ID = 7;
    PowerManager.WakeLock wakeLock;

    /** Start (or update) the foreground keep-alive service. */
    static void start(Context c) {
        try {
            Intent i = new Intent(c, KeepAliveService.class);
            // Needs API 26 or later; any failure to start is swallowed, and the campaign loop runs
            // regardless.
            c.startForegroundService(i);
        } catch (Exception ignore) {}
    }

    /** Stop the keep-alive service. No-op if it isn't running (stopService handles that). */
    static void stop(Context c) {
        try { c.stopService(new Intent(c, KeepAliveService.class)); } catch (Exception ignore) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Persistent, low-importance notification (no sound) so it never nags, but the OS treats the
        // process as foreground.
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created on the first start only; later starts reuse it.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Text Blast running",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification brings MainActivity forward without stacking a second copy on
        // top of itself.
        Intent openApp = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Text Blast is running")
                .setContentText("Keeps sending & syncing with Claude, even with the screen off.")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();

        try {
            // API 34 and later require a foreground service type at startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, note);
            }
        } catch (Exception e) {
            // If the OS refuses to go foreground, don't keep a silent sender alive.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Guarded by null and set non-reference-counted, so repeated start commands neither stack
        // acquisitions nor need matching releases.
        if (wakeLock == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TextBlast:keepalive");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(); // released only when the service stops; PARTIAL keeps the screen off
        }
        return START_STICKY; // if the process is killed despite the FGS, system restarts this service
    }

    @Override public void onDestroy() {
        // The isHeld check avoids releasing a lock that was never acquired or was already freed.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}

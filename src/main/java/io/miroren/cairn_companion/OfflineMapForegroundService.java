/*
 * Runs as a foreground service that holds a partial CPU wake lock until it is stopped. onCreate
 * makes sure the notification channel exists. Each start command either tears everything down for
 * ACTION_STOP, or posts the ongoing notification, enters the foreground and then takes the wake
 * lock if none is held. The stop path and onDestroy both go through releaseWakeLock, and
 * START_NOT_STICKY means the system does not recreate the service after it is killed.
 */
package io.miroren.cairn_companion;

import a0.t_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import t6.h_2;

public final class OfflineMapForegroundService extends Service {
    private static final int NOTIFICATION_ID_DEFAULT = 4106;
    private static final String ACTION_STOP = "io.miroren.cairn_companion.action.OFFLINE_MAP_STOP";
    public PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager manager = (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
        if (manager != null) {
            // The channel is created only when none with this id exists yet.
            if (manager.getNotificationChannel("oyamabuddy_offline_map_channel") == null) {
                NotificationChannel channel = new NotificationChannel("oyamabuddy_offline_map_channel", "オフライン地図の保存", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("山行用オフライン地図のダウンロードを継続します");
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has a null action and is treated as a start request.
        String action = intent != null ? intent.getAction() : null;
        // The stop action releases the lock, removes the notification and ends the service without
        // entering the foreground again.
        if (h_2.a(action, ACTION_STOP)) {
            releaseWakeLock();
            try {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } catch (Throwable th) {
                // ignore
            }
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT refreshes
        // an existing matching one.
        int uiFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Tapping the notification opens the package's launch activity if it has one; otherwise
        // the notification has no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, uiFlags);
        }

        Notification.Builder builder = new Notification.Builder(this, "oyamabuddy_offline_map_channel");
        builder.setContentTitle("オフライン地図を保存中…")
                .setContentText("バックグラウンドで地図データを取得しています")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();

        try {
            int sdkInt = Build.VERSION.SDK_INT;
            // From API 29 the notification goes through t_2.t; older versions call startForeground
            // directly with id 4106.
            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+
                t_2.t(this, notification);
            } else if (sdkInt >= Build.VERSION_CODES.Q) {
                // Android 10 (API 29)
                t_2.t(this, notification);
            } else {
                 // Fallback
                startForeground(NOTIFICATION_ID_DEFAULT, notification);
            }
        } catch (Throwable th) {
             // If entering the foreground fails, the service stops at once and drops any lock left
             // from an earlier start.
             releaseWakeLock();
             stopSelf();
             return Service.START_NOT_STICKY;
        }

        try {
            PowerManager.WakeLock lock = wakeLock;
            boolean isHeld = false;
            if (lock != null) {
                isHeld = lock.isHeld();
            }
            // A new lock is made only when none is held, so repeated start commands keep a single
            // lock.
            if (!isHeld) {
                Object powerObj = getSystemService(Context.POWER_SERVICE);
                PowerManager pm = (powerObj instanceof PowerManager) ? (PowerManager) powerObj : null;
                if (pm != null) {
                    // PARTIAL_WAKE_LOCK keeps the CPU awake even when the screen is off
                    PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OyamaBuddy::OfflineMapWakeLock");
                    // Without reference counting, one release frees the lock no matter how many
                    // times acquire ran.
                    w.setReferenceCounted(false);
                    w.acquire(); // no timeout; released when the service stops
                    wakeLock = w;
                }
            }
        } catch (Throwable th) {
            // ignore
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        try {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (Throwable th) {
            // ignore
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    public final void releaseWakeLock() {
        try {
            PowerManager.WakeLock lock = wakeLock;
            // Release errors are ignored and the field is cleared in every case, so the next start
            // builds a fresh lock.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable th) {
            // ignore
        }
        wakeLock = null;
    }
}

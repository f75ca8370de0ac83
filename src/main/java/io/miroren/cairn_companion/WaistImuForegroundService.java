/*
 * Holds a foreground notification so waist IMU sampling can keep running. onCreate makes the
 * low-importance channel once; each onStartCommand posts the ongoing notification again, sets
 * ImuTracker.serviceRunning and, only for the sampling action, starts ImuTracker's sensors with
 * this service. Any other action, including a null intent, only keeps the foreground.
 */
package io.miroren.cairn_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.channel.ImuTracker;

/**
 * Keeps waist IMU sampling running in the foreground. A warmup start only holds the foreground;
 * a sampling start also starts the sensors.
 */
public final class WaistImuForegroundService extends Service {
    private static final int NOTIFICATION_ID = 4107;
    private static final String CHANNEL_ID = "waist_imu_channel";
    private static final String ACTION_START_SAMPLING = "com.example.cairn_companion.action.IMU_START_SAMPLING";

    @Override
    public void onCreate() {
        super.onCreate();
        Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
        // A null or unexpected system service leaves manager null, and the service then runs
        // without creating the channel.
        NotificationManager manager = (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "歩行センサー", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recent Android versions reject a PendingIntent that states no mutability, hence
        // FLAG_IMMUTABLE.
        int uiFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("歩行センサーを記録中…")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // getLaunchIntentForPackage gives null when the package has no launcher entry; the
        // notification then has no tap action.
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, uiFlags));
        }

        // A failed foreground start stops the service before serviceRunning is set or the sensors
        // are started.
        try {
            startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable th) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // While the service is in the foreground, start samples in process.
        ImuTracker.serviceRunning = true;

        // Warmup (IMU_WARMUP) only holds the foreground; sampling also starts the sensors.
        if (intent != null && ACTION_START_SAMPLING.equals(intent.getAction())) {
            ImuTracker.INSTANCE.startSensors(this);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing the process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// The device's part for the start (Start) and the tests: MainActivity launched under Robolectric
// with the stand-in Flutter engine, the Dart side's calls sent through the engine's messenger, and
// what Android does and Robolectric leaves undone: sensors and their readings, started services
// created and given their start commands, the permission dialog's answer, sound loads and plays.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;

import androidx.lifecycle.c0_2;

import app.channel.ImuTracker;

import io.miroren.cairn_companion.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public final class Device {
    public static final String PREFIX = "run.alpin.sherpa/";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final c0_2 messenger;
    public final SensorManager sensors;
    public final ShadowApplication app;
    public final HashMap<String, ServiceController<Service>> services = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private PermissionsRequest asked;
    private PermissionsRequest answered;

    public Device() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's getDefaultSensor gives null for any sensor type not added here, while a
        // real device offers whatever its hardware has.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        DeviceSoundPool.played.clear();
        DeviceSoundPool.loading.clear();
        DeviceSoundPool.loadedLengths.clear();
        // A new process: ImuTracker's static state starts afresh.
        ImuTracker.INSTANCE.stopService(RuntimeEnvironment.getApplication());
        ImuTracker.disableStepDetection();
        ImuTracker.callback = null;
        app.clearStartedServices();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.engine.c.l;
        messenger.dartSide = (channel, message) -> shown.add("event " + channel.substring(PREFIX.length()) + ": " + message);
    }

    /** Carries out one input line; returns what the device showed for it. */
    public List<String> line(String line) throws JSONException {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "listen", "cancel" -> send("imu", words[0], null);
            case "accel", "gravity" -> {
                Sensor sensor = sensors.getDefaultSensor(words[0].equals("accel") ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_GRAVITY);
                float[] values = {Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])};
                // A reading reaches the listeners only when a line gives one, and at once, not at
                // the rate asked for on registering as on Android; the fifth word is in seconds,
                // so 1.5 gives a timestamp of 1500000000 ns.
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                        .setTimestamp((long) (Double.parseDouble(words[4]) * 1e9)).build());
            }
            case "grant", "deny" -> {
                String[] names = Arrays.stream(words).skip(1).map(p -> p.contains(".") ? p : "android.permission." + p).toArray(String[]::new);
                app.grantPermissions(names);
                if (asked != null && asked != answered) {
                    answered = asked;
                    // The dialog closes: the activity may ask again.
                    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                    int[] results = Arrays.stream(asked.requestedPermissions).mapToInt(activity::checkSelfPermission).toArray();
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
            }
            default -> send(words[0], words[1], words.length > 2 ? line.trim().split("\\s+", 3)[2] : null);
        }
        return settle();
    }

    private void send(String channel, String method, String arguments) throws JSONException {
        JSONObject call = new JSONObject().put("method", method).put("args", arguments == null ? JSONObject.NULL : new JSONObject(arguments));
        messenger.send(PREFIX + channel, call.toString(), reply -> shown.add("<- " + reply));
    }

    /**
     * Reports the sounds loading, runs what is posted; returns what was shown since, with the
     * services, activities, dialogs and sounds that came of it.
     */
    public List<String> settle() {
        List<Runnable> loaded = new ArrayList<>(DeviceSoundPool.loading);
        DeviceSoundPool.loading.clear();
        loaded.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<Service> service = services.computeIfAbsent(name, n -> Robolectric.buildService(serviceClass(n)).create());
            // Every start gets start id 0 and flags 0, where Android gives each start a new,
            // rising id.
            service.withIntent(started).startCommand(0, 0);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            shown.add("service " + name.substring(name.lastIndexOf('.') + 1) + " started " + started.getAction()
                    + (notification == null ? "" : ", notification: " + notification.extras.getString(Notification.EXTRA_TITLE)));
        }
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
            String name = stopped.getComponent().getClassName();
            ServiceController<Service> service = services.remove(name);
            if (service != null) {
                service.destroy();
                shown.add("service " + name.substring(name.lastIndexOf('.') + 1) + " stopped");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                shown.add("activity " + started.getAction() + " " + started.getData());
            }
        }
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            shown.add("dialog " + request.requestCode + " asks for " + String.join(", ", request.requestedPermissions));
        }
        shown.addAll(DeviceSoundPool.played);
        DeviceSoundPool.played.clear();
        List<String> showing = new ArrayList<>(shown);
        shown.clear();
        return showing;
    }

    @SuppressWarnings("unchecked")
    private static Class<Service> serviceClass(String name) {
        try {
            return (Class<Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's SoundPool: each load gets a fresh id and is reported loaded (by settle); each play is recorded. */
    @Implements(SoundPool.class)
    public static class DeviceSoundPool extends ShadowSoundPool {
        static final List<String> played = new ArrayList<>();
        /** Loads not reported yet: a load completes after the call that asked for it. */
        static final List<Runnable> loading = new ArrayList<>();
        /** The length of each loaded sound file, in load order. */
        public static final List<Long> loadedLengths = new ArrayList<>();
        @RealObject SoundPool pool;
        private SoundPool.OnLoadCompleteListener listener;
        private int loads;

        @Override
        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            this.listener = listener;
        }

        /**
         * Unlike Android, which reads the file and reports the load itself with a nonzero status
         * on failure, this keeps only the length and reports status 0 when settle runs the queued
         * load.
         */
        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            int id = ++loads;
            loadedLengths.add(afd.getLength());
            loading.add(() -> listener.onLoadComplete(pool, id, 0));
            return id;
        }

        @Override
        @Implementation
        protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
            // No sound plays, and the id returned counts the plays since the last settle.
            played.add("sound " + soundId + " played at " + leftVolume);
            return played.size();
        }
    }
}

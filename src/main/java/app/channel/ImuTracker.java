/*
 * Reads the accelerometer, and the gravity sensor when present, on a dedicated handler thread and
 * splits each sample into acceleration along gravity and two horizontal components, in g units.
 * Under one shared lock it does two things with them. With step detection configured, it tracks
 * peaks of vertical acceleration above 1 g and reports a 0.22 to 1.0 intensity to the step
 * listener when a peak ends. With a batch callback set, it packs time and the three components
 * into 40-value batches and posts a BatchDispatchTask to deliver them. startWarmup starts the
 * foreground service, startSensors registers the listeners, and stopIfIdle or stopService tear
 * down.
 */
package app.channel;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import action.ActionTask;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import io.miroren.cairn_companion.WaistImuForegroundService;

import java.util.ArrayList;
import java.util.List;

import g6.e_2;
import h6.j_2;
import q.a_2;
import s6.l_2;

import stream.BatchCallback;
import stream.EventStreamHandler;

public final class ImuTracker implements EventStreamHandler,
        SensorEventListener {
    /**
     * The one listener object registered with SensorManager; all state below is static, so every
     * call works on the same shared fields.
     */
    public static final ImuTracker INSTANCE = new ImuTracker();
    /**
     * Four doubles per sample (time, vertical, two horizontal), so a batch holds 10 samples; at
     * the requested 10 ms period that is about one batch per 100 ms.
     */
    private static final int IMU_BATCH_SIZE = 40;
    /**
     * A peak still open this many seconds after it started is ended as a step even if it has not
     * decayed.
     */
    private static final double MAX_PEAK_DURATION_SECONDS = 0.08;
    private static final double DEFAULT_MAX_PEAK_VERTICAL_ACCEL = 1.20;
    private static final double DEFAULT_MIN_STEP_INTERVAL_SECONDS = 0.33;
    private static final double MIN_STEP_INTERVAL_FLOOR_SECONDS = 0.18;
    private static final double MAX_STEP_INTERVAL_CEILING_SECONDS = 0.80;
    /**
     * Minimum gap kept between maxThreshold and peakThreshold, and also the smallest range used
     * when scaling intensity.
     */
    private static final double MIN_UPPER_THRESHOLD_MARGIN = 0.20;

    public static final e_2 handlerSupplier =
            new e_2(() -> new Handler(Looper.getMainLooper()));

    public static volatile boolean serviceRunning;

    public static Context appContext;
    public static l_2 stepListener;
    public static boolean stepDetecting;

    // Step detection state.
    public static boolean inPeak;
    public static double peakValue;
    public static double peakTime;
    /**
     * Excess vertical acceleration, in g above 1 g, needed to open a peak; configureStepDetection
     * keeps it within 0.1 to 1.5.
     */
    public static double peakThreshold = 0.22;
    public static double maxThreshold = DEFAULT_MAX_PEAK_VERTICAL_ACCEL;
    public static double minIntervalSeconds = DEFAULT_MIN_STEP_INTERVAL_SECONDS;
    /**
     * Time in seconds of the last reported step; -1 means none yet, which makes the interval check
     * pass.
     */
    public static double lastStepTime = -1.0;

    /**
     * Guards the step, buffer and dispatch fields shared by the sensor thread, the dispatch task
     * and the public calls.
     */
    public static final Object lock = new Object();
    public static SensorManager sensorManager;
    public static HandlerThread sensorThread;
    public static boolean hasGravitySensor;
    public static double gravityX;
    public static double gravityY;
    /**
     * Starts as standard gravity on z in m/s², the same constant used below to convert readings to
     * g.
     */
    public static double gravityZ = 9.80665;
    public static boolean gravityInitialized;
    public static BatchCallback callback;
    /**
     * Flat list of (time, vertical, horizontal1, horizontal2) values appended per accelerometer
     * sample; read and cleared only under lock.
     */
    public static final ArrayList<Double> sampleBuffer =
            new ArrayList<>(IMU_BATCH_SIZE);
    /**
     * Latest full batch awaiting dispatch; it is replaced, not queued, if another batch fills
     * before the task runs.
     */
    public static List<Double> pendingBatch;
    public static boolean dispatchScheduled;
    public static boolean warmupActive;
    public static boolean collecting;

    public static boolean hasRequiredPermissions(Context context) {
        // From SDK 34 on, any one of these three grants is enough. Older versions always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean activityGranted =
                    a_2.a(context, "android.permission.ACTIVITY_RECOGNITION") == PERMISSION_GRANTED;
            boolean fineLocationGranted =
                    a_2.a(context, "android.permission.ACCESS_FINE_LOCATION") == PERMISSION_GRANTED;
            boolean coarseLocationGranted =
                    a_2.a(context, "android.permission.ACCESS_COARSE_LOCATION") == PERMISSION_GRANTED;
            if (!activityGranted && !fineLocationGranted && !coarseLocationGranted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the application context even when permissions are missing, so onCancel can still
     * reach stopIfIdle later. Warmup is marked active before the service starts, which makes
     * stopIfIdle keep the service running. Returns false if startForegroundService throws.
     */
    public static boolean startWarmup(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        if (!hasRequiredPermissions(applicationContext)) {
            return false;
        }

        synchronized (lock) {
            warmupActive = true;
        }

        try {
            Intent intent = new Intent(applicationContext,
                    WaistImuForegroundService.class);
            intent.setAction("io.miroren.cairn_companion.action.IMU_WARMUP");
            applicationContext.startForegroundService(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clamps each request into its range and resets any open peak. Example: peak 2.0, max 1.0 and
     * interval 0.1 become 1.5, max(1.7, 1.0) = 1.7 and 0.18. Disabling also forgets the last step
     * time, so the next enable starts without an interval wait.
     */
    public static void configureStepDetection(boolean enabled,
                                              double requestedPeakThreshold,
                                              double requestedMaxThreshold,
                                              double requestedMinInterval,
                                              ActionTask listener) {
        synchronized (lock) {
            stepDetecting = enabled;
            peakThreshold = Math.max(0.1, Math.min(1.5, requestedPeakThreshold));
            maxThreshold = Math.max(peakThreshold + MIN_UPPER_THRESHOLD_MARGIN,
                    Math.min(4.0, requestedMaxThreshold));
            minIntervalSeconds = Math.max(MIN_STEP_INTERVAL_FLOOR_SECONDS,
                    Math.min(MAX_STEP_INTERVAL_CEILING_SECONDS, requestedMinInterval));
            inPeak = false;
            peakValue = 0.0;
            peakTime = 0.0;
            if (enabled) {
                stepListener = listener;
            } else {
                stepListener = null;
                lastStepTime = -1.0;
            }
        }
    }

    /**
     * Restores the default thresholds and, because enabled is false, drops the listener and the
     * last step time.
     */
    public static void disableStepDetection() {
        configureStepDetection(false,
                0.22,
                DEFAULT_MAX_PEAK_VERTICAL_ACCEL,
                DEFAULT_MIN_STEP_INTERVAL_SECONDS,
                null);
    }

    /**
     * Full teardown: unlike stopIfIdle it also clears warmup and step detection, so the service is
     * stopped whether or not a warmup was active.
     */
    public final void stopService(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (lock) {
            warmupActive = false;
            collecting = false;
            stepDetecting = false;
            stepListener = null;
            inPeak = false;
            peakValue = 0.0;
            peakTime = 0.0;
            sampleBuffer.clear();
            pendingBatch = null;
            dispatchScheduled = false;
        }

        // Sensors are unregistered outside lock; unregisterSensors does not take it.
        unregisterSensors();

        try {
            Intent intent = new Intent(appContext,
                    WaistImuForegroundService.class);
            appContext.stopService(intent);
        } catch (Throwable ignored) {
        }

        serviceRunning = false;
    }

    /**
     * Returns false without touching current state when there is no sensor service or
     * accelerometer. Otherwise any earlier registration and thread are torn down first, so only
     * one sensor thread exists, and both sensors then deliver onSensorChanged on the new thread.
     */
    public final boolean startSensors(Context context) {
        Object service = context.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorManager =
                service instanceof SensorManager
                        ? (SensorManager) service : null;
        if (sensorManager == null) {
            return false;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor == null) {
            return false;
        }

        unregisterSensors();
        HandlerThread sensorThread =
                new HandlerThread("SherpaImuThread");
        sensorThread.start();

        Looper looper = sensorThread.getLooper();
        Handler handler = new Handler(looper);
        ImuTracker.sensorManager = sensorManager;
        ImuTracker.sensorThread = sensorThread;

        // Requests a 10 ms period, about 100 Hz; the system may deliver at a different rate.
        int samplingPeriodUs = 10000;

        Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        hasGravitySensor = gravitySensor != null;

        // The gravity registration result is not checked; hasGravitySensor only reflects that the
        // sensor exists.
        if (gravitySensor != null) {
            sensorManager.registerListener(this,
                    gravitySensor,
                    samplingPeriodUs,
                    handler);
        }

        boolean registered = sensorManager.registerListener(this,
                sensor,
                samplingPeriodUs,
                handler);
        // Only the accelerometer is required; on failure the new thread and any gravity
        // registration are removed again.
        if (!registered) {
            unregisterSensors();
            return false;
        }

        return true;
    }

    /**
     * Stops sampling and drops buffered data and any open peak, but leaves stepDetecting and its
     * listener as they are; the foreground service is stopped only when no warmup is active.
     */
    public final void stopIfIdle(Context context) {
        Context appContext = context.getApplicationContext();
        unregisterSensors();

        boolean warmupActive;
        synchronized (lock) {
            collecting = false;
            sampleBuffer.clear();
            pendingBatch = null;
            dispatchScheduled = false;
            inPeak = false;
            peakValue = 0.0;
            peakTime = 0.0;
            // Copied under lock into a local so the service decision below uses one consistent
            // value.
            warmupActive = ImuTracker.warmupActive;
        }

        if (!warmupActive) {
            try {
                Intent intent = new Intent(appContext,
                        WaistImuForegroundService.class);
                appContext.stopService(intent);
            } catch (Throwable ignored) {
            }

            serviceRunning = false;
        }
    }

    /**
     * Each step is guarded separately, so a failure while unregistering still quits the thread.
     * unregisterListener(this) removes both sensor registrations, and quitSafely lets already
     * queued messages run before the looper ends.
     */
    public final void unregisterSensors() {
        try {
            SensorManager sensorManager = ImuTracker.sensorManager;

            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Throwable ignored) {
        }

        sensorManager = null;
        try {
            HandlerThread sensorThread = ImuTracker.sensorThread;

            if (sensorThread != null) {
                sensorThread.quitSafely();
            }
        } catch (Throwable ignored) {
        }

        sensorThread = null;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * On stream cancel, drops the batch callback and any buffered or pending data; sensors are
     * stopped only if step detection no longer needs them.
     */
    @Override
    public final void onCancel() {
        callback = null;
        boolean stepDetecting;
        synchronized (lock) {
            sampleBuffer.clear();
            pendingBatch = null;
            dispatchScheduled = false;
            stepDetecting = ImuTracker.stepDetecting;
        }

        if (!stepDetecting) {
            Context ctx = appContext;
            if (ctx != null) {
                INSTANCE.stopIfIdle(ctx);
            }
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float[] raw = event.values;
        // Both handled sensor types report three axes; shorter value arrays are ignored.
        boolean isMotion = event.values.length >= 3;
        if (!isMotion) {
            return;
        }

        double rx;
        double ry;
        double rz;

        int type = event.sensor.getType();
        switch (type) {
            // Gravity readings only update the estimate; output is produced per accelerometer
            // sample.
            case Sensor.TYPE_GRAVITY:
                gravityX = raw[0];
                gravityY = raw[1];
                gravityZ = raw[2];
                gravityInitialized = true;
                return;
            case Sensor.TYPE_ACCELEROMETER:
                rx = raw[0];
                ry = raw[1];
                rz = raw[2];
                break;
            default:
                return;
        }

        // Without a gravity sensor, low-pass the accelerometer to estimate gravity.
        if (!hasGravitySensor) {
            if (!gravityInitialized) {
                gravityX = rx;
                gravityY = ry;
                gravityZ = rz;
                gravityInitialized = true;
            } else {
                // Exponential smoothing with factor 0.9: each reading moves the estimate 10%
                // toward it, e.g. old z 9.8 and new 10.8 give 9.9.
                gravityX = (1.0 - 0.9) * rx + gravityX * 0.9;
                gravityY = (1.0 - 0.9) * ry + gravityY * 0.9;
                gravityZ = (1.0 - 0.9) * rz + gravityZ * 0.9;
            }
        } else if (!gravityInitialized) {
            // With a gravity sensor, the first accelerometer reading seeds the estimate until a
            // gravity event replaces it.
            gravityX = rx;
            gravityY = ry;
            gravityZ = rz;
            gravityInitialized = true;
        }

        // Converts m/s² to g units.
        double gx = gravityX / 9.80665;
        double gy = gravityY / 9.80665;
        double gz = gravityZ / 9.80665;

        double gMag = Math.sqrt(gz * gz + (gy * gy + gx * gx));
        // Skips the sample while the gravity estimate is under half a g, since its direction would
        // be unreliable to normalize.
        if (gMag < 0.5) {
            return;
        }

        // u is the unit vector along gravity.
        double invG = 1.0 / gMag;
        double ux = gx * invG;
        double uy = gy * invG;
        double uz = gz * invG;

        double ax = rx / 9.80665;
        double ay = ry / 9.80665;
        double az = rz / 9.80665;

        // v is acceleration along gravity in g, about 1.0 when still, which is why step detection
        // works on v - 1.
        double v = az * uz + (ay * uy + ax * ux);

        // Build a basis orthogonal to g. e1 and e2 are the horizontal axes.
        double px = 1.0 - ux * ux;
        // The x axis minus its component along u, (1 - ux², -uy·ux, -uz·ux), whose length is
        // sqrt(1 - ux²).
        double py = 0.0 - uy * ux;
        double pz = 0.0 - uz * ux;
        double pySquared = py * py;
        double mag = Math.sqrt(pz * pz + (px * px + pySquared));
        // A length under 0.2 means |ux| is above about 0.98. The y-axis projection (-ux·uy, 1 -
        // uy², -uz·uy) reuses the old py as its x part and pySquared as its squared x part.
        if (mag < 0.2) {
            // Gravity is close to the x axis; project the y axis instead.
            double py2 = 1.0 - uy * uy;
            pz = 0.0 - uz * uy;
            mag = Math.sqrt(pz * pz + (py2 * py2 + pySquared));
            px = py;
            py = py2;
        }

        // Guards the division below against a degenerate basis.
        if (mag < 1.0E-6) {
            return;
        }

        double invMag = 1.0 / mag;
        double e1x = px * invMag, e1y = py * invMag, e1z = pz * invMag;

        // hx is acceleration along e1, in g.
        double hx = az * e1z + (ay * e1y + ax * e1x);

        // e2 = g x e1.
        double hy = az * (ux * e1y - uy * e1x)
                + (ay * (uz * e1x - e1z * ux) + ax * (uy * e1z - uz * e1y));

        // Sensor timestamps are nanoseconds; step logic uses only differences between them.
        double timeSeconds = event.timestamp / 1.0E9;

        Float finalPlayIntensity = null;
        l_2 listenerToNotify;
        boolean shouldScheduleBatchDispatch;
        synchronized (lock) {
            // The math above runs without lock; nothing is recorded or reported unless collecting
            // is set.
            if (!collecting) {
                return;
            }

            if (stepDetecting) {
                // Only upward excess over 1 g counts; e.g. v = 1.3 gives 0.3, above the default
                // 0.22 threshold.
                double verticalAccelRaw = Math.max(0.0, v - 1.0);
                // If timestamps go backwards, the last step is forgotten so the interval check
                // cannot block detection.
                if (lastStepTime > timeSeconds) {
                    lastStepTime = -1.0;
                }

                double timeSinceStep = timeSeconds - lastStepTime;
                double requiredInterval = minIntervalSeconds;
                // Example with the default 0.33 s: a step at 2.00 s blocks new peaks until 2.33 s.
                boolean intervalOk = lastStepTime < 0.0 || timeSinceStep >= requiredInterval;

                // A peak can open only after the interval has passed; once open it is not held
                // back by the interval.
                if (!inPeak) {
                    if (intervalOk && verticalAccelRaw >= peakThreshold) {
                        inPeak = true;
                        peakValue = verticalAccelRaw;
                        peakTime = timeSeconds;
                    }
                    listenerToNotify = null;
                } else {
                    if (verticalAccelRaw > peakValue) {
                        peakValue = verticalAccelRaw;
                    }

                    // A step ends once the peak has decayed or lasted too long.
                    double peakAge = timeSeconds - peakTime;
                    // Example: peak 0.5 opened at 1.000 s; a reading of 0.40 at 1.020 s is under
                    // 0.425, so the step ends.
                    boolean decayReached = peakAge >= 0.015 && verticalAccelRaw < peakValue * 0.85;
                    boolean timeout = peakAge >= MAX_PEAK_DURATION_SECONDS;

                    if (decayReached || timeout) {
                        // Maps the peak onto 0..1 between the two thresholds, bends it slightly,
                        // then scales it into 0.22..1.0. With defaults the range is 0.98; a peak
                        // of 0.71 gives 0.5, 0.5^1.05 ≈ 0.483, intensity ≈ 0.597.
                        double strength = maxThreshold - peakThreshold;
                        double range = Math.max(MIN_UPPER_THRESHOLD_MARGIN, strength);
                        double normalizedPeakForIntensity =
                                Math.max(0.0, Math.min(1.0, (peakValue - peakThreshold) / range));
                        double response = Math.pow(normalizedPeakForIntensity, 1.05);
                        double intensity = response * 0.78 + 0.22;

                        finalPlayIntensity = (float) intensity;
                        // Listener and intensity are captured under lock but used after it, so the
                        // listener never runs while lock is held.
                        listenerToNotify = stepListener;
                        // The step time is when the peak ends, not when it opened.
                        lastStepTime = timeSeconds;

                        inPeak = false;
                        peakValue = 0.0;
                        peakTime = 0.0;
                    } else {
                        listenerToNotify = null;
                    }
                }
            } else {
                listenerToNotify = null;
            }

            // Samples are buffered only while a batch callback is set.
            if (callback != null) {
                ArrayList<Double> samples = ImuTracker.sampleBuffer;
                samples.add(timeSeconds);
                samples.add(v);
                samples.add(hx);
                samples.add(hy);
                if (samples.size() >= IMU_BATCH_SIZE) {
                    // The full buffer becomes pendingBatch and is cleared; if a dispatch is
                    // already pending, that task will deliver this newer batch instead.
                    pendingBatch = j_2.H0(samples);
                    samples.clear();
                    // At most one BatchDispatchTask is outstanding; it clears the flag when it
                    // runs.
                    if (!dispatchScheduled) {
                        dispatchScheduled = true;
                        shouldScheduleBatchDispatch = true;
                    } else {
                        shouldScheduleBatchDispatch = false;
                    }
                } else {
                    shouldScheduleBatchDispatch = false;
                }
            } else {
                shouldScheduleBatchDispatch = false;
            }
        }

        // Listener exceptions are swallowed so they do not stop sampling.
        if (finalPlayIntensity != null && listenerToNotify != null) {
            try {
                listenerToNotify.g(finalPlayIntensity);
            } catch (Throwable ignored) {
            }
        }

        // Posted outside lock to the handler from handlerSupplier, where BatchDispatchTask takes
        // the batch.
        if (shouldScheduleBatchDispatch) {
            ((Handler) handlerSupplier.a())
                    .post(new BatchDispatchTask());
        }
    }

    /**
     * callbackId is ignored; buffering starts with the next accelerometer sample and stops when
     * onCancel clears the callback.
     */
    @Override
    public final void setCallback(Object callbackId,
                            BatchCallback dataCallback) {
        callback = dataCallback;
    }
}

/*
 * Dispatches incoming method calls first by the channel number fixed at construction and then by
 * the call name, and replies through the given ResultWrapper. Calls that need a permission dialog
 * store the result in one of the activity's pending slots (pendingResult, pendingLocationCallback,
 * pendingBluetoothCallback) and return without replying here. A second such call while a slot is
 * occupied is answered at once with the current state instead of replacing the stored result. The
 * IMU calls work on ImuTracker's static state, guarded by ImuTracker.lock where sampling starts.
 * The remaining calls read system services or start and stop foreground services, and unknown
 * names go to result.b().
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import io.miroren.cairn_companion.MainActivity;
import io.miroren.cairn_companion.OfflineMapForegroundService;
import io.miroren.cairn_companion.WaistImuForegroundService;

import java.util.ArrayList;

import q.a_2;

import v5.n_2;
import v5.o_2;

// Method-call handler shared by three channels of MainActivity, picked by
// `channel`:
//   0:     start, stop, releaseForegroundService, prepareForegroundService,
//          setLiveImpactAudio, requestPermissions,
//          requestBatteryOptimizationExemption
//   1:     requestAlwaysAuthorization
//   other: requestBatteryOptimizationExemption, isBatteryOptimizationIgnored,
//          markBatteryOptPromptedThisSession, openAppSettings,
//          requestBlePermissions, getInstallerPackageName,
//          getBatteryLevel, startOfflineMapBackgroundTask,
//          stopOfflineMapBackgroundTask, playWoodpeckerTap,
//          playMetronomeClick
public final class NativeCallHandler implements o_2 {

    /**
     * Fixed at construction, so one instance serves exactly one call table.
     */
    public final int channel;
    /**
     * Supplies the permission helpers, pending-result slots, sound state and services that the
     * branches use; besides this and channel the handler keeps no state of its own.
     */
    public final MainActivity activity;

    public NativeCallHandler(MainActivity activity, int channel) {
        this.channel = channel;
        this.activity = activity;
    }

    /**
     * Each branch replies once through result, except the permission paths that store result in a
     * pending slot and return without a reply; the early returns inside those paths only skip the
     * break, since nothing follows the switch.
     */
    @Override
    public final void G(n_2 call, ResultWrapper result) {
        switch (channel) {
            case 0:
                switch (call.a) {
                    case "prepareForegroundService": {
                        // Ask for missing permissions first; the warmup result
                        // is reported once the request has been resolved.
                        ArrayList<String> missing = activity.getMissingActivityPermissions();
                        // With every activity permission granted there is no dialog, so the
                        // exemption prompt and warmup run right away, the same steps a kind-0
                        // wrapper takes when its d is called.
                        if (missing.isEmpty()) {
                            activity.requestBatteryOptimizationExemption();
                            result.d(ImuTracker.startWarmup(activity.getApplicationContext()));
                        } else {
                            // A request already owns pendingResult, so this call answers with the
                            // warmup state at once, without the battery exemption prompt, rather
                            // than overwrite the slot.
                            if (activity.pendingResult != null) {
                                result.d(ImuTracker.startWarmup(activity.getApplicationContext()));
                                return;
                            }
                            // The kind-0 wrapper reports startWarmup to the caller whichever of
                            // its d, b or c is called later; only d asks for the battery exemption
                            // first.
                            activity.pendingResult = new ResultWrapper(activity, result);
                            // REQUEST_ACTIVITY is shared with requestPermissions, because both
                            // fill the same pendingResult slot.
                            a_2.i(activity, missing.toArray(new String[0]), MainActivity.REQUEST_ACTIVITY);
                        }
                        break;
                    }
                    case "releaseForegroundService": {
                        ImuTracker.INSTANCE.stopService(activity.getApplicationContext());
                        result.d(true);
                        break;
                    }
                    case "setLiveImpactAudio": {
                        // Missing arguments fall back to enabled false, minDynamicG 0.22,
                        // maxDynamicG 1.2 and refractorySec 0.33, so a call carrying only
                        // enabled=true configures detection with 0.22, 1.2 and 0.33; a value of
                        // the wrong type throws ClassCastException from the cast.
                        Boolean enabled = (Boolean) call.a("enabled");
                        if (enabled == null) enabled = false;
                        Number minDynamicNum = (Number) call.a("minDynamicG");
                        double minDynamicG = minDynamicNum != null ? minDynamicNum.doubleValue() : 0.22;
                        Number maxDynamicNum = (Number) call.a("maxDynamicG");
                        double maxDynamicG = maxDynamicNum != null ? maxDynamicNum.doubleValue() : 1.2;
                        Number refractoryNum = (Number) call.a("refractorySec");
                        double refractorySec = refractoryNum != null ? refractoryNum.doubleValue() : 0.33;
                        if (enabled) {
                            activity.loadSounds();
                            ImuTracker.configureStepDetection(
                                    true,
                                    minDynamicG, maxDynamicG, refractorySec,
                                    activity::onListenModeImpact
                            );
                        } else {
                            // The three thresholds read above are not used when detection is
                            // turned off.
                            ImuTracker.disableStepDetection();
                        }
                        result.d(true);
                        break;
                    }
                    case "requestBatteryOptimizationExemption":
                        result.d(activity.requestBatteryOptimizationExemption());
                        break;

                    case "start": {
                        // Returns false when the device has no accelerometer.
                        // An already running session only gets its buffers
                        // reset. Otherwise sampling is started in process, or
                        // through the foreground service when the activity
                        // permissions are granted and the service can start.
                        Context ctx = activity.getApplicationContext();
                        ImuTracker tracker = ImuTracker.INSTANCE;
                        // appContext is set before the sensor check, so it is updated even when
                        // the call then returns false for a missing accelerometer.
                        ImuTracker.appContext = ctx;
                        Object svc = ctx.getSystemService(Context.SENSOR_SERVICE);
                        SensorManager mgr =
                                svc instanceof SensorManager
                                        ? (SensorManager) svc
                                        : null;
                        // A missing sensor service and a missing accelerometer both reply false
                        // and leave the shared state below untouched.
                        if (mgr == null || mgr.getDefaultSensor(
                                Sensor.TYPE_ACCELEROMETER) == null) {
                            result.d(false);
                            break;
                        }
                        boolean alreadyCollecting;
                        // The check-and-set on collecting happens under ImuTracker.lock, so of two
                        // concurrent start calls only one sees collecting false and goes on to
                        // start sampling; both clear the buffer, the pending batch and the
                        // dispatch flag.
                        synchronized (ImuTracker.lock) {
                            if (ImuTracker.collecting) {
                                ImuTracker.sampleBuffer.clear();
                                ImuTracker.pendingBatch = null;
                                ImuTracker.dispatchScheduled = false;
                                alreadyCollecting = true;
                            } else {
                                ImuTracker.collecting = true;
                                ImuTracker.sampleBuffer.clear();
                                ImuTracker.pendingBatch = null;
                                ImuTracker.dispatchScheduled = false;
                                // Only a fresh session resets gravityInitialized, so restarting a
                                // running session keeps its gravity state.
                                ImuTracker.gravityInitialized = false;
                                alreadyCollecting = false;
                            }
                        }
                        boolean ok;
                        if (alreadyCollecting) {
                            ok = true;
                        } else if (ImuTracker.serviceRunning) {
                            // The foreground service is already up, so sensors are registered
                            // directly instead of sending it another start intent.
                            ok = tracker.startSensors(ctx);
                        } else {
                            boolean promoted = false;
                            // Without the required permissions the service is not tried and
                            // sampling starts in process.
                            if (ImuTracker.hasRequiredPermissions(ctx)) {
                                try {
                                    Intent serviceIntent =
                                            new Intent(ctx, WaistImuForegroundService.class);
                                    serviceIntent.setAction("com.example.cairn_companion.action.IMU_START_SAMPLING");
                                    // Any Throwable from startForegroundService leaves promoted
                                    // false and so leads to the in-process fallback.
                                    ctx.startForegroundService(serviceIntent);
                                    promoted = true;
                                } catch (Throwable ignored) {
                                    // Fall back to in-process sampling below.
                                }
                            }
                            // When promoted, success is reported once the intent is accepted,
                            // without waiting for sampling to begin; otherwise the reply is
                            // whatever startSensors returns.
                            ok = promoted || tracker.startSensors(ctx);
                        }
                        result.d(ok);
                        break;
                    }
                    case "stop": {
                        // What counts as idle is decided inside ImuTracker; the reply is true
                        // either way.
                        ImuTracker.INSTANCE.stopIfIdle(activity.getApplicationContext());
                        result.d(true);
                        break;
                    }
                    case "requestPermissions": {
                        ArrayList<String> missing = activity.getMissingActivityPermissions();
                        if (missing.isEmpty()) {
                            // The reply is ImuTracker's own permission check, not simply true.
                            result.d(ImuTracker.hasRequiredPermissions(activity.getApplicationContext()));
                        } else {
                            if (activity.pendingResult != null) {
                                result.d(ImuTracker.hasRequiredPermissions(activity.getApplicationContext()));
                                return;
                            }
                            // Unlike prepareForegroundService, the caller's own result goes into
                            // pendingResult without the kind-0 wrapper, so no warmup or battery
                            // prompt is attached to its reply.
                            activity.pendingResult = result;
                            a_2.i(activity, missing.toArray(new String[0]), MainActivity.REQUEST_ACTIVITY);
                        }
                        break;
                    }
                    default:
                        result.b();
                }
                // Returning here keeps channel 0 from falling through into the channel 1 case.
                return;

            case 1:
                if (call.a.equals("requestAlwaysAuthorization")) {
                    // From API 29 on, background location is requested as a
                    // separate step after while-in-use access.
                    String status = activity.getLocationPermissionStatus();
                    // Any other status, or any version below API 29, is returned as it is without
                    // a dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && status.equals("whileInUse")) {
                        // Only one background-location request runs at a time; a second caller
                        // gets the current status instead of replacing the stored callback.
                        if (activity.pendingLocationCallback != null) {
                            result.d(status);
                        } else {
                            activity.pendingLocationCallback = result;
                            try {
                                a_2.i(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"},
                                        MainActivity.REQUEST_LOCATION);
                            } catch (Throwable ignored) {
                                // The slot is cleared before replying, so a later call can request
                                // again instead of being answered from a stale slot.
                                activity.pendingLocationCallback = null;
                                result.d(activity.getLocationPermissionStatus());
                            }
                        }
                    } else {
                        result.d(status);
                    }
                } else {
                    result.b();
                }
                return;

            default:
                switch (call.a) {
                    case "requestBatteryOptimizationExemption":
                        result.d(activity.requestBatteryOptimizationExemption());
                        break;

                    case "isBatteryOptimizationIgnored": {
                        Object pmSvc = activity.getSystemService(Context.POWER_SERVICE);
                        PowerManager pm = pmSvc instanceof PowerManager ? (PowerManager) pmSvc : null;
                        // A missing PowerManager counts as not ignored, so the reply is false
                        // rather than an error.
                        boolean ignored = pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                        result.d(ignored);
                        break;
                    }

                    case "markBatteryOptPromptedThisSession":
                        // Only sets the flag on the activity; the reply is true.
                        activity.batteryPromptShown = true;
                        result.d(true);
                        break;

                    case "openAppSettings": {
                        // Opens the system settings page of this app.
                        boolean opened = false;
                        try {
                            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The package: URI selects this app's details page; if startActivity
                            // throws, for example because no activity handles the intent, the
                            // reply is false.
                            settings.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(settings);
                            opened = true;
                        } catch (Throwable ignored) {
                        }
                        result.d(opened);
                        break;
                    }

                    case "requestBlePermissions": {
                        ArrayList<String> missing = activity.getMissingBluetoothPermissions();
                        // Nothing missing means success at once, without a dialog.
                        if (missing.isEmpty()) {
                            result.d(true);
                        } else {
                            // While a Bluetooth request is pending, a second caller gets a fresh
                            // check of the missing list, true only if everything has been granted
                            // in the meantime.
                            if (activity.pendingBluetoothCallback != null) {
                                result.d(activity.getMissingBluetoothPermissions().isEmpty());
                                return;
                            }
                            activity.pendingBluetoothCallback = result;
                            a_2.i(activity, missing.toArray(new String[0]), MainActivity.REQUEST_BLUETOOTH);
                        }
                        break;
                    }

                    case "getInstallerPackageName": {
                        // Returns null on any failure.
                        String installer = null;
                        try {
                            // API 30 and later use getInstallSourceInfo; earlier versions use the
                            // deprecated getInstallerPackageName, and either lookup can itself
                            // give null when no installer is recorded.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                installer = activity.getPackageManager()
                                        .getInstallSourceInfo(activity.getPackageName())
                                        .getInstallingPackageName();
                            } else {
                                //noinspection deprecation
                                installer = activity.getPackageManager()
                                        .getInstallerPackageName(activity.getPackageName());
                            }
                        } catch (Throwable ignored) {
                            // Leave installer null.
                        }
                        result.d(installer);
                        break;
                    }

                    case "getBatteryLevel": {
                        // Battery capacity in percent, or null when unavailable.
                        int level = -1;
                        Object bmSvc = activity.getSystemService(Context.BATTERY_SERVICE);
                        BatteryManager bm = bmSvc instanceof BatteryManager
                                ? (BatteryManager) bmSvc : null;
                        if (bm != null) {
                            level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        }
                        // Any value outside 0 to 100 becomes null, for example -1 from a missing
                        // BatteryManager or a negative value from getIntProperty, while 57 is
                        // returned as 57.
                        if (level < 0 || level > 100) {
                            result.d(null);
                        } else {
                            result.d(level);
                        }
                        break;
                    }

                    case "startOfflineMapBackgroundTask": {
                        // Runs offline map downloads in a foreground service;
                        // returns false when the service cannot be started.
                        boolean started = false;
                        Context ctx = activity.getApplicationContext();
                        // True only means startForegroundService did not throw, not that downloads
                        // have begun.
                        try {
                            Intent serviceIntent = new Intent(ctx, OfflineMapForegroundService.class);
                            serviceIntent.setAction("com.example.cairn_companion.action.OFFLINE_MAP_START");
                            ctx.startForegroundService(serviceIntent);
                            started = true;
                        } catch (Throwable ignored) {
                        }
                        result.d(started);
                        break;
                    }

                    case "stopOfflineMapBackgroundTask": {
                        boolean stopped = false;
                        Context ctx = activity.getApplicationContext();
                        try {
                            Intent serviceIntent = new Intent(ctx, OfflineMapForegroundService.class);
                            // stopService is called without checking whether the service runs;
                            // true means only that the call did not throw.
                            ctx.stopService(serviceIntent);
                            stopped = true;
                        } catch (Throwable ignored) { }
                        result.d(stopped);
                        break;
                    }

                    case "playWoodpeckerTap": {
                        // Plays the tap sound at the caller's volume.
                        Number volNum = (Number) call.a("volume");
                        // A missing volume defaults to 0.55; a value that is not a Number throws
                        // ClassCastException from the cast.
                        float vol = volNum != null ? volNum.floatValue() : 0.55f;
                        // Clamp to [0.0, 1.0].
                        if (vol < 0f) vol = 0f; else if (vol > 1f) vol = 1f;
                        // After clamping, for example 1.4 becomes 1.0 and -0.2 becomes 0.0; the
                        // reply is null whether or not a sound plays.
                        activity.playTapSound(vol);
                        result.d(null);
                        break;
                    }

                    case "playMetronomeClick": {
                        // Plays the click when the sound is ready; otherwise
                        // only remembers that a click was requested.
                        activity.loadSounds();
                        // Sound id 0 counts as not loaded. The click plays only when
                        // secondTapSoundReady is set as well.
                        if (activity.secondTapSoundReady && activity.secondTapSoundId != 0) {
                            // Audio focus is requested before playing; any exception from focus or
                            // playback is swallowed.
                            try {
                                MainActivity.requestAudioFocusBriefly(activity);
                                // Plays at volume 0.7 on both channels with priority 1, no loop
                                // and normal rate.
                                if (activity.soundPool != null) {
                                    activity.soundPool.play(
                                            activity.secondTapSoundId,
                                            0.7f, 0.7f, 1, 0, 1.0f);
                                }
                            } catch (Throwable ignored) { }
                        } else if (activity.secondTapSoundId != 0) {
                            // The click is not played here. Only clickPending is set, and only
                            // when a sound id exists.
                            activity.clickPending = true;
                        }
                        // The reply is null in all three outcomes: played, marked pending, or no
                        // sound id at all.
                        result.d(null);
                        break;
                    }

                    default:
                        result.b();
                }
        }
    }
}

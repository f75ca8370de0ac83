/*
 * Ties the activity to a Flutter engine, answers permission requests for the Dart side and plays
 * the tap sounds. In g it registers plugins, starts loading both tap sounds and sets up four named
 * channels whose handlers call back into this activity. Pending callbacks, one per request code,
 * are answered in onRequestPermissionsResult. Each tap takes brief transient audio focus, which a
 * delayed task on the main handler hands back. onDestroy releases the sound pool and the focus.
 */
package io.miroren.cairn_companion;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import a0.g_2;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.z_2;

import app.channel.ImuTracker;
import app.channel.NativeCallHandler;
import app.channel.ResultWrapper;
import app.channel.SoundLoadListener;

import java.util.ArrayList;

import k5.j_2;
import k5.k_2;

import l0.w_2;

import l5.c_2;

import q.a_2;

import v5.i_2;
import v5.p_2;

/** Embeds a single Flutter screen, hosts the platform channels, and plays the tap sounds. */
public final class MainActivity extends k_2 {
    /**
     * Request codes matched in onRequestPermissionsResult; each one selects which pending callback
     * gets the answer.
     */
    public static final int REQUEST_ACTIVITY = 4103;
    public static final int REQUEST_BLUETOOTH = 4104;
    public static final int REQUEST_LOCATION = 4105;
    private static final long BRIEF_FOCUS_RELEASE_MS = 350;

    /**
     * Bound to the main looper, so audioFocusReleaser runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Posted 350 ms after each brief audio focus request.
    public final z_2 audioFocusReleaser = new z_2(3, this);
    /**
     * Built once and reused, so abandonAudioFocus gives back the same request that was made.
     */
    public AudioFocusRequest audioFocusRequest;

    public SoundPool soundPool;
    /**
     * Zero means no load id has been obtained yet; loadSounds loads every sound whose id is still
     * 0.
     */
    public int tapSoundId;
    public int secondTapSoundId;
    /**
     * loadSounds returns this flag but does not set it.
     */
    public boolean soundReady;
    public boolean secondTapSoundReady;
    /**
     * Volume remembered by playTapSound while the tap sound is still loading.
     */
    public Float pendingVolume;

    /**
     * Each callback is cleared before it is answered, so a repeated result for the same request
     * code answers nothing.
     */
    public p_2 pendingResult;
    public ResultWrapper pendingBluetoothCallback;
    public ResultWrapper pendingLocationCallback;
    public boolean clickPending;
    public boolean batteryPromptShown;

    @Override
    public final void g(c_2 flutterEngine) {
        // Register the generated plugins unless the Flutter fragment's flag is set.
        j_2 flutterFragment = E;
        // If E is null, the fragment found under "flutter_fragment" is used; when neither exists,
        // plugins are still registered.
        if (flutterFragment == null) {
            flutterFragment = (j_2) ((w_2) z.i).s.D("flutter_fragment");
        }
        if (flutterFragment == null || !flutterFragment.d0.g) {
            a_2.g(flutterEngine);
        }

        c0_2 lifecycleOwner = flutterEngine.c.l;

        // Starting the loads before the channels open gives the asynchronous SoundPool loads time
        // to finish before the first tap.
        loadSounds();

        // NativeCallHandler modes 0, 1 and 2 serve imu_control, location and native_service with
        // this activity; the imu channel is served instead by the shared ImuTracker.INSTANCE
        // through c rather than b.
        new i_2(lifecycleOwner, "run.alpin.sherpa/imu_control", 1)
            .b(new NativeCallHandler(this, 0));
        new i_2(lifecycleOwner, "run.alpin.sherpa/imu", 0)
            .c(ImuTracker.INSTANCE);
        new i_2(lifecycleOwner, "run.alpin.sherpa/location", 1)
            .b(new NativeCallHandler(this, 1));
        new i_2(lifecycleOwner, "run.alpin.sherpa/native_service", 1)
            .b(new NativeCallHandler(this, 2));
    }

    @Override
    public final void onDestroy() {
        ImuTracker.disableStepDetection();
        // Best-effort release of any still-pending brief focus + sound when the activity is destroyed.
        handler.removeCallbacks(audioFocusReleaser);
        abandonAudioFocus();
        // Stop the tracking service only when the activity finishes for good and warmup is not active.
        if (!isFinishing() || isChangingConfigurations()) {
            // Configuration change: leave the service running.
        } else {
            boolean keepServiceAlive;
            // warmupActive is read under ImuTracker.lock; while it is true, the service keeps
            // running after the activity finishes.
            synchronized (ImuTracker.lock) {
                keepServiceAlive = ImuTracker.warmupActive;
            }
            if (!keepServiceAlive) {
                Context ctx = getApplicationContext();
                ImuTracker.INSTANCE.stopService(ctx);
            }
        }
        // Errors from release are swallowed so that super.onDestroy still runs; the ids and flags
        // are then reset to match a pool that is gone.
        try {
            if (soundPool != null) {
                soundPool.release();
            }
        } catch (Throwable ignored) {
        }
        soundPool = null;
        tapSoundId = 0;
        secondTapSoundId = 0;
        soundReady = false;
        secondTapSoundReady = false;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Location gets the status string, Bluetooth gets whether nothing is missing, and activity
        // gets ImuTracker.hasRequiredPermissions. Each answer is checked again against the current
        // grants rather than read from the results array.
        switch (requestCode) {
            case REQUEST_LOCATION -> {
                ResultWrapper cb = this.pendingLocationCallback;
                this.pendingLocationCallback = null;
                if (cb != null) {
                    cb.d(this.getLocationPermissionStatus());
                }
            }
            case REQUEST_BLUETOOTH -> {
                ResultWrapper cb = this.pendingBluetoothCallback;
                this.pendingBluetoothCallback = null;
                if (cb != null) {
                    cb.d(this.getMissingBluetoothPermissions().isEmpty());
                }
            }
            case REQUEST_ACTIVITY -> {
                p_2 pending = pendingResult;
                pendingResult = null;
                if (pending != null) {
                    Context context = getApplicationContext();
                    pending.d(ImuTracker.hasRequiredPermissions(context));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns "denied", "always" or "whileInUse".
     */
    public final String getLocationPermissionStatus() {
        boolean hasFine = a_2.a(this,
                "android.permission.ACCESS_FINE_LOCATION") ==
                PERMISSION_GRANTED;
        boolean hasCoarse = a_2.a(this,
                "android.permission.ACCESS_COARSE_LOCATION") ==
                PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) {
            return "denied";
        }
        // Before API 29 there is no separate background location permission, so a foreground grant
        // (coarse or fine) is reported as "always".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return "always";
        }
        boolean background = a_2.a(this,
                "android.permission.ACCESS_BACKGROUND_LOCATION") ==
                PERMISSION_GRANTED;
        return background ? "always" : "whileInUse";
    }

    public final ArrayList<String> getMissingBluetoothPermissions() {
        ArrayList<String> list = new ArrayList<String>(2);

        int n = Build.VERSION.SDK_INT;
        // From API 31 Bluetooth needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions check
        // only fine location here. An empty list means nothing is missing.
        if (n >= Build.VERSION_CODES.S) {
            if (a_2.a(this, "android.permission.BLUETOOTH_SCAN") != PERMISSION_GRANTED) {
                list.add("android.permission.BLUETOOTH_SCAN");
            }
            if (a_2.a(this, "android.permission.BLUETOOTH_CONNECT") != PERMISSION_GRANTED) {
                list.add("android.permission.BLUETOOTH_CONNECT");
            }
        } else {
            if (a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != PERMISSION_GRANTED) {
                list.add("android.permission.ACCESS_FINE_LOCATION");
            }
        }
        return list;
    }

    public final ArrayList<String> getMissingActivityPermissions() {
        ArrayList<String> missing = new ArrayList<String>(2);
        int n = Build.VERSION.SDK_INT;
        // ACTIVITY_RECOGNITION is checked only from API 29, so on older versions the list may come
        // back empty.
        if (n >= Build.VERSION_CODES.Q
                && a_2.a(this, "android.permission.ACTIVITY_RECOGNITION") != PERMISSION_GRANTED) {
            missing.add("android.permission.ACTIVITY_RECOGNITION");
        }
        // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU).
        if (n >= Build.VERSION_CODES.TIRAMISU
                && a_2.a(this, "android.permission.POST_NOTIFICATIONS") != PERMISSION_GRANTED) {
            missing.add("android.permission.POST_NOTIFICATIONS");
        }
        return missing;
    }

    /**
     * Plays the tap sound at the given volume, or remembers the volume while the sound is
     * still loading.
     */
    public final void playTapSound(float volume) {
        // Focus is taken before play so other audio can duck for the tap. Play uses priority 1, no
        // loop and normal rate, at the same volume on both channels.
        if (loadSounds()) {
            try {
                requestAudioFocusBriefly(this);
                SoundPool pool = soundPool;
                if (pool != null) {
                    pool.play(tapSoundId, volume, volume, 1, 0, 1f);
                }
            } catch (Throwable ignored) {
            }
        } else if (tapSoundId != 0) {
            pendingVolume = volume;
        }
    }

    /** The step listener: plays the tap at the step's intensity. */
    public final Object onListenModeImpact(Object intensity) {
        // Throws ClassCastException for anything other than a Float, and NullPointerException on
        // null while unboxing.
        playTapSound((Float) intensity);
        return g6.g_2.a;
    }

    public final boolean loadSounds() {
        if (soundReady && tapSoundId != 0 && soundPool != null) {
            return true;
        }
        try {
            // The pool is built once, with at most two streams and the same navigation-guidance
            // attributes used for audio focus; its load listener receives this activity and the
            // pool.
            if (soundPool == null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                SoundPool pool = new SoundPool.Builder()
                        .setMaxStreams(2)
                        .setAudioAttributes(attrs)
                        .build();
                pool.setOnLoadCompleteListener(new SoundLoadListener(0, this, pool));
                soundPool = pool;
            }

            p5.d_2 loader = (p5.d_2) g_2.P().i_3;
            // A sound with a nonzero id is not loaded again, so after a failure the next call
            // loads only what is still missing.
            if (tapSoundId == 0) {
                String tapPath = loader.b(
                        "assets/oyama/audio/woodpecker_tap_one.wav");
                AssetFileDescriptor afd = getAssets().openFd(tapPath);
                tapSoundId = soundPool.load(afd, 1);
                afd.close();
            }
            if (secondTapSoundId == 0) {
                String secondTapPath = loader.b(
                        "assets/oyama/audio/woodpecker_tap_two.wav");
                AssetFileDescriptor sfd = getAssets().openFd(secondTapPath);
                secondTapSoundId = soundPool.load(sfd, 1);
                sfd.close();
            }
            // Loads finish asynchronously, so this returns soundReady as it stands; this method
            // does not change it.
            return soundReady;
        } catch (Throwable ignored) {
            // Any error, such as an asset that cannot be opened, gives false.
            return false;
        }
    }

    public static void requestAudioFocusBriefly(MainActivity activity) {
        z_2 releaser = activity.audioFocusReleaser;
        Handler h = activity.handler;
        try {
            Object systemService = activity.getSystemService(AUDIO_SERVICE);
            AudioManager am = (systemService instanceof AudioManager) ? (AudioManager) systemService : null;
            if (am != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                AudioFocusRequest req = activity.audioFocusRequest;
                if (req == null) {
                    // Transient may-duck focus asks other audio to lower its volume for the tap
                    // rather than stop.
                    req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attrs)
                            .setWillPauseWhenDucked(false)
                            .build();
                    activity.audioFocusRequest = req;
                }
                am.requestAudioFocus(req);
                // Cancelling before posting again pushes the release back on every tap: taps at 0
                // ms and 200 ms release focus at 550 ms, not 350 ms.
                h.removeCallbacks(releaser);
                h.postDelayed(releaser, BRIEF_FOCUS_RELEASE_MS);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void abandonAudioFocus() {
        try {
            Object systemService = getSystemService(Context.AUDIO_SERVICE);
            AudioManager audioManager =
                    (systemService instanceof AudioManager) ? (AudioManager) systemService : null;
            if (audioManager != null) {
                AudioFocusRequest focusRequest = this.audioFocusRequest;
                // Nothing is abandoned if no focus request was ever built.
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    // Returns whether battery optimisation is already ignored; otherwise opens the exemption
    // prompt once per activity.
    public final boolean requestBatteryOptimizationExemption() {
        Object systemService = getSystemService(Context.POWER_SERVICE);
        PowerManager powerManager = (systemService instanceof PowerManager) ? (PowerManager) systemService : null;
        if (powerManager == null) {
            return false;
        }
        if (powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            return true;
        }
        if (!batteryPromptShown) {
            // The flag is set before the launch, so a failed launch also counts as the one prompt.
            batteryPromptShown = true;
            try {
                Intent intent = new Intent(
                        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.setData(Uri.parse(
                        "package:" + getPackageName()));
                startActivity(intent);
            } catch (Throwable ignored) {
            }
        }
        // Returns false after prompting as well, because the user's choice is not known yet.
        return false;
    }
}

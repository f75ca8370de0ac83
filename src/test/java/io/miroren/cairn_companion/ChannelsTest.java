/*
 * Robolectric tests that send each method call through Device, one text line at a time, and
 * compare what comes back: replies shown as "<- [value]", permission dialogs, started services or
 * activities and played sounds. They cover the imu_control, location and native_service channels:
 * IMU start and stop with and without the foreground service, step taps, permission requests and
 * their pending slots, the battery-optimization prompt, settings, installer and battery queries,
 * the offline map task, tap and click sounds, and what the activity releases when destroyed.
 */
package io.miroren.cairn_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import app.channel.ImuTracker;

import example.Device;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The channel calls, sent through the stand-in engine's messenger as the Dart side sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceSoundPool.class)
public class ChannelsTest {
    private static final String WARMUP = "service WaistImuForegroundService started io.miroren.cairn_companion.action.IMU_WARMUP, notification: 歩行センサーを記録中…";
    /**
     * The exemption prompt targets this app's package by URI.
     */
    private static final String BATTERY_PROMPT = "activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:io.miroren.cairn_companion";
    private Device device;

    @Before
    public void launch() {
        device = new Device();
    }

    @Test
    public void startSamplesInProcessAndStopEnds() throws Exception {
        // Without ACTIVITY_RECOGNITION a start registers the sensor listener in process and starts
        // no service.
        assertEquals(List.of("<- [true]"), device.line("imu_control start"));
        assertTrue(shadowOf(device.sensors).hasListener(ImuTracker.INSTANCE));
        // A second start only resets the buffers.
        assertEquals(List.of("<- [true]"), device.line("imu_control start"));
        assertEquals(List.of("<- [true]"), device.line("imu_control stop"));
        assertFalse(shadowOf(device.sensors).hasListener(ImuTracker.INSTANCE));
    }

    @Test
    public void startWithoutAccelerometerAnswersFalse() throws Exception {
        // Without an accelerometer the start answers false and collection does not begin.
        shadowOf(device.sensors).removeSensor(device.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        assertEquals(List.of("<- [false]"), device.line("imu_control start"));
        assertFalse(ImuTracker.collecting);
    }

    @Test
    public void startWithActivityPermissionsSamplesInTheService() throws Exception {
        device.line("grant ACTIVITY_RECOGNITION");
        // With the permission granted the start also launches WaistImuForegroundService with the
        // sampling action, which sets serviceRunning and starts the sensors.
        assertEquals(List.of("<- [true]", "service WaistImuForegroundService started com.example.cairn_companion.action.IMU_START_SAMPLING, notification: 歩行センサーを記録中…"),
                device.line("imu_control start"));
        assertTrue(ImuTracker.serviceRunning);
        assertTrue(shadowOf(device.sensors).hasListener(ImuTracker.INSTANCE));
    }

    @Test
    public void imuStreamSendsBatchesOfTenSamplesUntilCancelled() throws Exception {
        device.line("imu_control start");
        device.line("listen");
        // Gravity along z at t = 0 makes every reading fully vertical; "0.0" + i gives times 0.01
        // to 0.09, and the tenth reading at 0.1 completes a batch.
        device.line("gravity 0 0 9.80665 0");
        for (int i = 1; i < 10; i++) {
            assertEquals(List.of(), device.line("accel 0 0 9.80665 0.0" + i));
        }
        List<String> shown = device.line("accel 0 0 9.80665 0.1");
        assertEquals(1, shown.size());
        // [t, vertical g, horizontal x, horizontal y] for each sample; 9.80665 as a float reads a hair over 1 g.
        assertTrue(shown.get(0), shown.get(0).startsWith("event imu: [[0.01,1.0000000164932128,0,0,0.02,"));
        assertTrue(shown.get(0), shown.get(0).endsWith(",0.1,1.0000000164932128,0,0]]"));
        // Ten samples of four values each give 40 fields.
        assertEquals(40, shown.get(0).split(",").length);
        assertEquals(List.of("<- [null]"), device.line("cancel"));
        // After cancel nothing is sent; "0." + i gives times 0.11 to 0.20.
        for (int i = 11; i < 21; i++) {
            assertEquals(List.of(), device.line("accel 0 0 9.80665 0." + i));
        }
    }

    @Test
    public void liveImpactAudioTapsEachStepUntilDisabled() throws Exception {
        device.line("imu_control start");
        assertEquals(List.of("<- [true]"), device.line("imu_control setLiveImpactAudio {\"enabled\":true}"));
        device.line("accel 0 0 16.77 1.0");
        // About 0.71 g above rest, half-way up the default range 0.22 to 1.2.
        double peak = 16.77f / 9.80665 - 1;
        // The expected volume maps the peak's place in 0.22..1.2 onto 0.22..1.0 with exponent
        // 1.05: 0.71 is about 0.5 of the way, 0.5 to the power 1.05 is about 0.483, so 0.22 + 0.78
        // × 0.483 ≈ 0.597. The float cast matches the float that the line's 16.77 becomes.
        assertEquals(List.of("sound 1 played at " + (float) (0.22 + 0.78 * Math.pow((peak - 0.22) / 0.98, 1.05))), device.line("accel 0 0 0 1.02"));
        assertEquals(List.of("<- [true]"), device.line("imu_control setLiveImpactAudio {\"enabled\":false}"));
        // Disabling also ends step detection, so the same step plays nothing.
        device.line("accel 0 0 16.77 2.0");
        assertEquals(List.of(), device.line("accel 0 0 0 2.02"));
        assertFalse(ImuTracker.stepDetecting);
    }

    @Test
    public void prepareForegroundServiceAsksThenWarmsUpAndReleaseStops() throws Exception {
        // Without the permissions the call opens dialog 4103 and holds its reply until the dialog
        // is answered.
        assertEquals(List.of("dialog 4103 asks for android.permission.ACTIVITY_RECOGNITION, android.permission.POST_NOTIFICATIONS"),
                device.line("imu_control prepareForegroundService"));
        // Granting both answers true, starts the service in warmup and opens the exemption prompt.
        assertEquals(List.of("<- [true]", WARMUP, BATTERY_PROMPT), device.line("grant ACTIVITY_RECOGNITION POST_NOTIFICATIONS"));
        assertTrue(ImuTracker.warmupActive);
        assertEquals(List.of("<- [true]", "service WaistImuForegroundService stopped"), device.line("imu_control releaseForegroundService"));
        assertFalse(ImuTracker.serviceRunning);
        // Granted already: warms up at once; the battery prompt opened once for this activity.
        assertEquals(List.of("<- [true]", WARMUP), device.line("imu_control prepareForegroundService"));
    }

    @Test
    public void pendingPermissionSlotsAnswerASecondCallAtOnce() throws Exception {
        // This call's dialog stays open until the deny below.
        device.line("imu_control prepareForegroundService");
        // The warmup state: no activity permission is granted yet.
        assertEquals(List.of("<- [false]"), device.line("imu_control prepareForegroundService"));
        // requestPermissions also answers false at once while the prepare dialog is open.
        assertEquals(List.of("<- [false]"), device.line("imu_control requestPermissions"));
        device.line("deny");
        // The first BLE request waits on its dialog, so the second answers false at once.
        device.line("native_service requestBlePermissions");
        assertEquals(List.of("<- [false]"), device.line("native_service requestBlePermissions"));
        device.line("deny");
        device.line("grant ACCESS_COARSE_LOCATION");
        // With only coarse location the first call waits on a dialog, and the second answers the
        // current state at once.
        device.line("location requestAlwaysAuthorization");
        assertEquals(List.of("<- [\"whileInUse\"]"), device.line("location requestAlwaysAuthorization"));
    }

    @Test
    public void requestPermissionsAnswersAfterTheDialog() throws Exception {
        // Deny answers the waiting call false; once the permissions are granted, a new call
        // answers true with no dialog.
        device.line("imu_control requestPermissions");
        assertEquals(List.of("<- [false]"), device.line("deny"));
        device.line("grant ACTIVITY_RECOGNITION POST_NOTIFICATIONS");
        assertEquals(List.of("<- [true]"), device.line("imu_control requestPermissions"));
    }

    @Test
    public void batteryExemptionPromptsOncePerActivity() throws Exception {
        // The first request, from either channel, opens the prompt; later ones in this activity
        // only report the current state, which is true once the power manager exempts the package.
        assertEquals(List.of("<- [false]", BATTERY_PROMPT), device.line("imu_control requestBatteryOptimizationExemption"));
        assertEquals(List.of("<- [false]"), device.line("native_service requestBatteryOptimizationExemption"));
        shadowOf(powerManager()).setIgnoringBatteryOptimizations("io.miroren.cairn_companion", true);
        assertEquals(List.of("<- [true]"), device.line("native_service requestBatteryOptimizationExemption"));
    }

    @Test
    public void batteryOptimizationStateAndPromptedFlag() throws Exception {
        assertEquals(List.of("<- [false]"), device.line("native_service isBatteryOptimizationIgnored"));
        // Marking the session counts as the prompt, so the next request opens nothing.
        assertEquals(List.of("<- [true]"), device.line("native_service markBatteryOptPromptedThisSession"));
        assertEquals(List.of("<- [false]"), device.line("native_service requestBatteryOptimizationExemption"));
        shadowOf(powerManager()).setIgnoringBatteryOptimizations("io.miroren.cairn_companion", true);
        assertEquals(List.of("<- [true]"), device.line("native_service isBatteryOptimizationIgnored"));
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // Unknown methods answer a bare null, unlike the bracketed success replies such as [null].
        assertEquals(List.of("<- null"), device.line("imu_control bogus"));
        assertEquals(List.of("<- null"), device.line("location bogus"));
        assertEquals(List.of("<- null"), device.line("native_service bogus"));
    }

    @Test
    public void alwaysAuthorizationFromWhileInUseAsksForBackground() throws Exception {
        // With no location permission the answer is denied and no dialog opens; with fine location
        // granted the call asks for background location in dialog 4105 and answers always once
        // that is granted.
        assertEquals(List.of("<- [\"denied\"]"), device.line("location requestAlwaysAuthorization"));
        device.line("grant ACCESS_FINE_LOCATION");
        assertEquals(List.of("dialog 4105 asks for android.permission.ACCESS_BACKGROUND_LOCATION"), device.line("location requestAlwaysAuthorization"));
        assertEquals(List.of("<- [\"always\"]"), device.line("grant ACCESS_BACKGROUND_LOCATION"));
        assertEquals(List.of("<- [\"always\"]"), device.line("location requestAlwaysAuthorization"));
    }

    @Test
    public void openAppSettingsOpensThisAppsDetails() throws Exception {
        // The settings activity opens this app's details page by package URI.
        assertEquals(List.of("<- [true]", "activity android.settings.APPLICATION_DETAILS_SETTINGS package:io.miroren.cairn_companion"),
                device.line("native_service openAppSettings"));
    }

    @Test
    public void blePermissionsAnswerAfterTheDialog() throws Exception {
        // Dialog 4104 asks for scan and connect together; granting both answers true, and a later
        // call answers true without a dialog.
        assertEquals(List.of("dialog 4104 asks for android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT"),
                device.line("native_service requestBlePermissions"));
        assertEquals(List.of("<- [true]"), device.line("grant BLUETOOTH_SCAN BLUETOOTH_CONNECT"));
        assertEquals(List.of("<- [true]"), device.line("native_service requestBlePermissions"));
    }

    @Test
    public void installerPackageName() throws Exception {
        assertEquals(List.of("<- [null]"), device.line("native_service getInstallerPackageName"));
        // Once the package manager has install source info, the installing package's name is
        // returned.
        shadowOf(device.activity.getPackageManager()).setInstallSourceInfo("io.miroren.cairn_companion", "com.android.vending", "com.android.vending");
        assertEquals(List.of("<- [\"com.android.vending\"]"), device.line("native_service getInstallerPackageName"));
    }

    @Test
    public void batteryLevelInPercentOrNull() throws Exception {
        BatteryManager battery = (BatteryManager) device.activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals(List.of("<- [57]"), device.line("native_service getBatteryLevel"));
        // 101 is outside 0..100 percent, so the level is null.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 101);
        assertEquals(List.of("<- [null]"), device.line("native_service getBatteryLevel"));
    }

    @Test
    public void offlineMapTaskRunsInTheForegroundWithAWakeLock() throws Exception {
        assertEquals(List.of("<- [true]", "service OfflineMapForegroundService started com.example.cairn_companion.action.OFFLINE_MAP_START, notification: オフライン地図を保存中…"),
                device.line("native_service startOfflineMapBackgroundTask"));
        // The offline map service holds the latest wake lock until the stop call.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(List.of("<- [true]", "service OfflineMapForegroundService stopped"), device.line("native_service stopOfflineMapBackgroundTask"));
        assertFalse(lock.isHeld());
    }

    @Test
    public void tapPlaysClampedAndOnceLoaded() throws Exception {
        // Asked before the sound has loaded: it plays once it has.
        assertEquals(List.of("<- [null]", "sound 1 played at 1.0"), device.line("native_service playWoodpeckerTap {\"volume\":3}"));
        assertEquals(List.of("<- [null]", "sound 1 played at 0.55"), device.line("native_service playWoodpeckerTap"));
        assertEquals(List.of("<- [null]", "sound 1 played at 0.0"), device.line("native_service playWoodpeckerTap {\"volume\":-1}"));
        // The brief audio focus is released 350 ms after the last tap.
        AudioManager audio = device.activity.getSystemService(AudioManager.class);
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(device.activity.audioFocusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void metronomeClickPlaysOnceLoaded() throws Exception {
        // The first click waits for the second sound to load and plays from the load listener; the
        // second plays directly, both at 0.7.
        assertEquals(List.of("<- [null]", "sound 2 played at 0.7"), device.line("native_service playMetronomeClick"));
        assertEquals(List.of("<- [null]", "sound 2 played at 0.7"), device.line("native_service playMetronomeClick"));
        // The click is the second tap sound, not the first one loaded again.
        String audio = "src/main/assets/flutter_assets/assets/oyama/audio/";
        // The loaded lengths must equal the two wav files' sizes, in that order.
        assertEquals(List.of(new File(audio + "woodpecker_tap_one.wav").length(), new File(audio + "woodpecker_tap_two.wav").length()),
                Device.DeviceSoundPool.loadedLengths);
    }

    @Test
    public void destroyReleasesFocusServiceAndSounds() throws Exception {
        // Four message handlers are registered on launch.
        assertEquals(4, device.messenger.handlers.size());
        device.line("grant ACTIVITY_RECOGNITION");
        device.line("imu_control start");
        device.line("native_service playMetronomeClick");
        device.activity.finish();
        // Destroy stops the sampling service, releases the sound pool and abandons the audio focus
        // request.
        device.controller.destroy();
        assertEquals(List.of("service WaistImuForegroundService stopped"), device.settle());
        assertNull(device.activity.soundPool);
        assertEquals(device.activity.audioFocusRequest, shadowOf(device.activity.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    private PowerManager powerManager() {
        return (PowerManager) device.activity.getSystemService(Context.POWER_SERVICE);
    }
}

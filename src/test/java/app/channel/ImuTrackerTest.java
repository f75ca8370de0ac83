/*
 * Robolectric tests that drive ImuTracker through Device text commands: each line feeds a sensor
 * reading or a channel call and returns the lines it shows, such as a played tap or an imu event.
 * Every test begins with a collection start, then covers threshold clamping, step peaks, the
 * minimum interval, volume, the gravity estimate, the vertical split and batching.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;

import example.Device;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

/** ImuTracker's rules: step detection, the gravity estimate and its split, batching. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceSoundPool.class)
public class ImuTrackerTest {
    /**
     * Standard gravity in m/s²; readings are written as multiples of it so the tracker's results
     * in g match the test's numbers.
     */
    private static final double G = 9.80665;
    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device();
        device.line("imu_control start");
    }

    /** One reading along gravity: g * (1 + dynamicG), at the given time. */
    private List<String> vertical(double dynamicG, double seconds) throws Exception {
        // The line form is accel x y z seconds; 0.5 gives a reading of 1.5 g straight along z.
        return device.line("accel 0 0 " + G * (1 + dynamicG) + " " + seconds);
    }

    private void steps(String arguments) throws Exception {
        device.line("imu_control setLiveImpactAudio " + arguments);
    }

    @Test
    public void thresholdsAreClampedInOrder() throws Exception {
        // The expected values show minDynamicG clamped to 0.1..1.5 and refractorySec to 0.18..0.8,
        // with maxDynamicG capped at 4.0 and raised to 0.2 above the clamped minimum, so 1.6
        // against 1.5 becomes 1.7.
        steps("{\"enabled\":true,\"minDynamicG\":2.0,\"maxDynamicG\":1.6,\"refractorySec\":5}");
        assertEquals(1.5, ImuTracker.peakThreshold, 0);
        assertEquals(1.7, ImuTracker.maxThreshold, 1e-12);
        assertEquals(0.8, ImuTracker.minIntervalSeconds, 0);
        steps("{\"enabled\":true,\"minDynamicG\":0,\"maxDynamicG\":9,\"refractorySec\":0}");
        assertEquals(0.1, ImuTracker.peakThreshold, 0);
        assertEquals(4.0, ImuTracker.maxThreshold, 0);
        assertEquals(0.18, ImuTracker.minIntervalSeconds, 0);
    }

    @Test
    public void peakClosesByDecayAfter15msOrByTimeout() throws Exception {
        steps("{\"enabled\":true}");
        vertical(0.5, 1.0);
        // A lower reading 10 ms after the peak keeps it open and the one 20 ms after closes it, on
        // either side of the 15 ms in the test's name.
        assertEquals(List.of(), vertical(0.1, 1.01));
        assertEquals(1, vertical(0.1, 1.02).size());
        // Held at the peak, the step closes once the peak is 80 ms old.
        vertical(0.5, 2.0);
        assertEquals(List.of(), vertical(0.5, 2.07));
        assertEquals(1, vertical(0.5, 2.08).size());
    }

    @Test
    public void stepsInsideTheMinimumIntervalAreIgnored() throws Exception {
        steps("{\"enabled\":true,\"refractorySec\":0.5}");
        vertical(0.5, 1.0);
        assertEquals(1, vertical(0, 1.02).size());
        // This peak comes 0.3 s after the counted step and is dropped; the next, 0.6 s after,
        // counts, so a dropped peak does not restart the interval.
        vertical(0.5, 1.3);
        assertEquals(List.of(), vertical(0, 1.32));
        vertical(0.5, 1.6);
        assertEquals(1, vertical(0, 1.62).size());
    }

    @Test
    public void intensityStaysWithinItsRange() throws Exception {
        steps("{\"enabled\":true}");
        // 3.0 g is past the 1.2 top of the default range, so the volume clamps to 1.0; just over
        // the 0.22 threshold it sits at its 0.22 floor.
        vertical(3.0, 1.0);
        assertEquals(1.0, played(vertical(0, 1.02)), 0);
        vertical(0.2201, 2.0);
        assertEquals(0.22, played(vertical(0, 2.02)), 1e-3);
        // Below the threshold no peak opens.
        vertical(0.2, 3.0);
        assertEquals(List.of(), vertical(0, 3.02));
    }

    /** The volume of the one tap shown. */
    private static float played(List<String> shown) {
        assertEquals(1, shown.size());
        return Float.parseFloat(shown.get(0).substring("sound 1 played at ".length()));
    }

    @Test
    public void withoutAGravitySensorTheAccelerometerIsLowPassed() throws Exception {
        device.line("imu_control stop");
        shadowOf(device.sensors).removeSensor(device.sensors.getDefaultSensor(Sensor.TYPE_GRAVITY));
        device.line("imu_control start");
        // The first reading seeds the estimate and the second moves it a tenth of the way: 0.9 ×
        // 10 = 9 on z and 0.1 × 5 = 0.5 on y.
        device.line("accel 0 0 10 0.01");
        assertEquals(10, ImuTracker.gravityZ, 1e-6);
        device.line("accel 0 5 0 0.02");
        assertEquals(9, ImuTracker.gravityZ, 1e-6);
        assertEquals(0.5, ImuTracker.gravityY, 1e-6);
    }

    @Test
    public void readingsSplitIntoVerticalAndHorizontal() throws Exception {
        device.line("listen");
        device.line("gravity 0 0 " + G + " 0");
        JSONArray upright = batch(0.3 * G, 0.4 * G, 1.5 * G);
        assertEquals(1.5, upright.getDouble(1), 1e-6);
        assertEquals(0.3, upright.getDouble(2), 1e-6);
        assertEquals(0.4, upright.getDouble(3), 1e-6);
        // Gravity along x takes the other horizontal basis.
        device.line("gravity " + G + " 0 0 1");
        JSONArray onItsSide = batch(1.5 * G, 0.3 * G, 0.4 * G);
        assertEquals(1.5, onItsSide.getDouble(1), 1e-6);
        assertEquals(0.25, Math.pow(onItsSide.getDouble(2), 2) + Math.pow(onItsSide.getDouble(3), 2), 1e-6);
        // A gravity estimate under 0.5 g gives no sample.
        device.line("gravity 0 0 4 2");
        for (int i = 0; i < 10; i++) {
            assertEquals(List.of(), device.line("accel 0 0 " + G + " 2"));
        }
    }

    /** Ten equal readings; the first sample of the batch they make. */
    private JSONArray batch(double x, double y, double z) throws Exception {
        List<String> shown = List.of();
        for (int i = 0; i < 10; i++) {
            // The tenth reading completes the batch, so only its output is kept.
            shown = device.line("accel " + (float) x + " " + (float) y + " " + (float) z + " 1");
        }
        return new JSONArray(shown.get(0).substring("event imu: ".length())).getJSONArray(0);
    }

    @Test
    public void aBatchStillPendingIsReplacedByTheNewest() throws Exception {
        device.line("listen");
        Sensor accelerometer = device.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 1; i <= 20; i++) {
            // Events go straight to the listeners without the per-line settling, so the first
            // batch is still pending when the second fills; the one event shown starts at t = 0.11
            // s (11 × 10 ms), the first sample of the newer batch.
            shadowOf(device.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, (float) G})
                    .setTimestamp(i * 10_000_000L).build());
        }
        List<String> shown = device.settle();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("event imu: [[0.11,"));
        assertFalse(ImuTracker.dispatchScheduled);
    }
}

/*
 * Robolectric tests that apply each camera update to a w_2 map built from a CameraPosition and an
 * 800 by 600 view, then compare the CameraPosition it computes. Further tests check that updates
 * with equal fields are equal and hash alike, and that CameraAttributes reads zoom, target,
 * bearing and tilt from a TypedArray, with defaults when none is given.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.w_2;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The camera updates applied to the stand-in map, and CameraAttributes. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final LatLng tokyo = new LatLng(35.6, 139.7);
    /**
     * CameraPosition takes target, zoom, tilt and bearing in that order, so the map starts at zoom
     * 10, tilt 20 and bearing 30.
     */
    private final w_2 map = new w_2(new CameraPosition(tokyo, 10, 20, 30, null), 800, 600);

    @Test
    public void positionUpdateBuildsItsCameraAndKeepsTheTargetWhenNull() {
        LatLng fuji = new LatLng(35.36, 138.73);
        // As the expected position shows, this update gives bearing 90, tilt 45 and zoom 12.
        CameraPosition moved = new CameraPositionUpdate(fuji, 90, 0, 45, 0, 0, 12, null).computeCameraPosition(map);
        assertEquals(new CameraPosition(fuji, 12, 45, 90, null), moved);
        assertEquals(tokyo, new CameraPositionUpdate(null, 0, 0, 0, 0, 0, 12, null).computeCameraPosition(map).target);
    }

    @Test
    public void zoomRules() {
        // From zoom 10, type 0 zooms in to 11 and type 1 out to 9, while type 1 from 0.5 stops at
        // 0; type 2 adds its value (10 + 1.5 = 11.5) and type 3 sets it (7).
        assertEquals(9, new ZoomUpdate(1).computeCameraPosition(map).zoom, 0);
        assertEquals(0, new ZoomUpdate(1).computeZoom(0.5), 0);
        assertEquals(11.5, new ZoomUpdate(2, 1.5).computeZoom(10), 0);
        assertEquals(7, new ZoomUpdate(3, 7).computeZoom(10), 0);
        assertEquals(4, new ZoomUpdate(9, 7).computeZoom(10), 0);
        CameraPosition kept = new ZoomUpdate(0).computeCameraPosition(map);
        assertEquals(new CameraPosition(tokyo, 11, 20, 30, null), kept);
    }

    @Test
    public void zoomByAroundAPointRetargetsOnIt() {
        // 400,300 is the centre of the 800 by 600 view, so only the zoom changes; at 912 the
        // target becomes the location under that pixel, 512 pixels east, rather than a point
        // between it and the centre.
        CameraPosition atCentre = new ZoomUpdate(1, 400, 300).computeCameraPosition(map);
        assertEquals(11, atCentre.zoom, 0);
        assertEquals(tokyo.getLatitude(), atCentre.target.getLatitude(), 1e-9);
        assertEquals(tokyo.getLongitude(), atCentre.target.getLongitude(), 1e-9);
        // 512 pixels at zoom 10 is 360 / 1024 degrees of longitude.
        LatLng east = new ZoomUpdate(1, 912, 300).computeCameraPosition(map).target;
        assertEquals(tokyo.getLongitude() + 360.0 / 1024, east.getLongitude(), 1e-9);
    }

    @Test
    public void boundsUpdateCentresOnTheBounds() {
        // LatLngBounds.from takes north, east, south and west, so the centre longitude is (140 +
        // 139) / 2 = 139.5; bearing and tilt stay the map's.
        CameraPosition fitted = new CameraBoundsUpdate(LatLngBounds.from(36, 140, 35, 139), 0, 0, 0, 0).computeCameraPosition(map);
        assertEquals(139.5, fitted.target.getLongitude(), 1e-9);
        assertEquals(30, fitted.bearing, 0);
        assertEquals(20, fitted.tilt, 0);
    }

    @Test
    public void equalUpdatesAreEqualAndHashAlike() {
        LatLngBounds bounds = LatLngBounds.from(36, 140, 35, 139);
        assertEquals(new CameraBoundsUpdate(bounds, 1, 2, 3, 4), new CameraBoundsUpdate(bounds, 1, 2, 3, 4));
        assertEquals(new CameraBoundsUpdate(bounds, 1, 2, 3, 4).hashCode(), new CameraBoundsUpdate(bounds, 1, 2, 3, 4).hashCode());
        assertNotEquals(new CameraBoundsUpdate(bounds, 1, 2, 3, 4), new CameraBoundsUpdate(bounds, 4, 3, 2, 1));
        // The padding arrays are separate objects with equal contents, so equality and hashing
        // must compare them by content.
        CameraPositionUpdate position = new CameraPositionUpdate(null, 1, 2, 3, 4, 5, 6, new double[] {1, 2});
        CameraPositionUpdate same = new CameraPositionUpdate(null, 1, 2, 3, 4, 5, 6, new double[] {1, 2});
        assertEquals(position, same);
        assertEquals(position.hashCode(), same.hashCode());
        assertNotEquals(position, new CameraPositionUpdate(tokyo, 1, 2, 3, 4, 5, 6, new double[] {1, 2}));
        assertNotEquals(position, new CameraPositionUpdate(null, 1, 2, 3, 4, 9, 6, new double[] {1, 2}));
        assertEquals(new ZoomUpdate(1.0, 2f, 3f), new ZoomUpdate(1.0, 2f, 3f));
        // Positive and negative zero in the focal point must give the same hash.
        assertEquals(new ZoomUpdate(0.0, 0.0f, 0.0f).hashCode(), new ZoomUpdate(0.0, -0.0f, 0.0f).hashCode());
        assertNotEquals(new ZoomUpdate(2, 1.0), new ZoomUpdate(3, 1.0));
    }

    @Test
    public void attributesReadFromATypedArray() {
        TypedArray attributes = new TypedArray(RuntimeEnvironment.getApplication().getResources()) {
            @Override
            public float getFloat(int index, float defaultValue) {
                // Each float read answers with its own index, so the expected values show the
                // index each attribute is read from; index 9 gives back the default.
                return index == 9 ? defaultValue : index;
            }
        };
        CameraAttributes read = new CameraAttributes(attributes);
        assertEquals(7, read.zoom, 0);
        assertEquals(new LatLng(13, 14), read.target);
        assertEquals(15, read.bearing, 0);
        assertEquals(16, read.tilt, 0);
        CameraAttributes none = new CameraAttributes(null);
        assertNull(none.target);
        assertEquals(-1, none.zoom, 0);
    }
}

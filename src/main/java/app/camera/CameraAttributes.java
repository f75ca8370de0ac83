/*
 * Reads camera settings from a TypedArray at fixed indexes: zoom, the target's latitude and
 * longitude, bearing and tilt. With a null array nothing is read, so target stays null and zoom,
 * bearing and tilt keep -1.0.
 */
package app.camera;

import android.content.res.TypedArray;

import org.maplibre.android.geometry.LatLng;

public final class CameraAttributes {
    public LatLng target;
    public double zoom = -1.0;
    public double bearing = -1.0;
    public double tilt = -1.0;

    public CameraAttributes(TypedArray typedArray) {
        double lat;
        double lng;
        if (typedArray != null) {
            zoom = typedArray.getFloat(7, 0.0f);
            lat = typedArray.getFloat(13, 0.0f);
            lng = typedArray.getFloat(14, 0.0f);
            target = new LatLng(lat, lng);
            typedArray.getFloat(8, 0.0f);
            bearing = typedArray.getFloat(15, 0.0f);
            typedArray.getFloat(12, 0.0f);
            typedArray.getFloat(9, 36.869896f);
            tilt = typedArray.getFloat(16, 0.0f);
        }
    }
}

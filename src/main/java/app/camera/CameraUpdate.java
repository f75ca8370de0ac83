/*
 * Each implementation derives a target CameraPosition from the given w_2 map.
 */
package app.camera;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.w_2;

public interface CameraUpdate {
    public abstract CameraPosition computeCameraPosition(w_2 map);
}

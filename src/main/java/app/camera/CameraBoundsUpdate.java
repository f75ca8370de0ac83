/*
 * Describes a camera move that fits a LatLngBounds inside the map with pixel padding.
 * computeCameraPosition passes the bounds, the padding array and two values read from map.d to
 * maplibreMap.e, which builds the result. equals and hashCode compare the bounds and the padding
 * together.
 */
package app.camera;

import java.util.Arrays;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.w_2;

import t6.h_2;

public final class CameraBoundsUpdate implements CameraUpdate {
    public final LatLngBounds bounds;

    public final int[] padding;

    public CameraBoundsUpdate(LatLngBounds latLngBounds, int left, int right, int top, int bottom) {
        // getClass() throws NullPointerException on a null bounds, so a null is rejected here
        // instead of later in computeCameraPosition or hashCode.
        latLngBounds.getClass();
        this.bounds = latLngBounds;
        // Kept in the order left, right, top, bottom as passed in; equals and hashCode compare the
        // array element by element in that order.
        this.padding = new int[]{left, right, top, bottom};
    }

    @Override
    public CameraPosition computeCameraPosition(w_2 maplibreMap) {
        double minZoom = maplibreMap.d.e();
        double maxZoom = maplibreMap.d.g();
        CameraPosition target = maplibreMap.e(this.bounds, this.padding, minZoom, maxZoom);

        return target;
    }

    @Override
    public String toString() {
        String string = Arrays.toString(this.padding);

        return "CameraBoundsUpdate{bounds=" + this.bounds + ", padding=" + string + '}';
    }

    @Override
    public int hashCode() {
        int j = this.bounds.hashCode() * 31;
        int hashCode = Arrays.hashCode(this.padding);

        return j + hashCode;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;

        if (this == object) {
            result = true;
        }
        else {
            if (object != null && CameraBoundsUpdate.class.equals(object.getClass())) {
                CameraBoundsUpdate cameraBoundsUpdate = (CameraBoundsUpdate) object;

                if (h_2.a(this.bounds, cameraBoundsUpdate.bounds)) {
                    return Arrays.equals(this.padding, cameraBoundsUpdate.padding);
                }
            }

            result = false;
        }

        return result;
    }
}

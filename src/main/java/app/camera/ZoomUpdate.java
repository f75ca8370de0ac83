/*
 * Changes the zoom, keeping the current bearing, tilt and padding. The type set at construction
 * decides how computeZoom turns the current zoom into the new one. It also decides where the
 * target comes from: the current camera, or, for type 4, the LatLng that map.c.b returns for the
 * stored screen point.
 */
package app.camera;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.w_2;

public final class ZoomUpdate implements CameraUpdate {
    public final double zoom;
    public final int type;

    /**
     * Only the type-4 constructor sets x and y; the other constructors leave them at 0.
     */
    public float x;
    public float y;

    /**
     * Type 4 adds zoom to the current zoom and re-targets on the point (x, y).
     */
    public ZoomUpdate(double zoom, float x, float y) {
        this.type = 4;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
    }

    public ZoomUpdate(int type, double zoom) {
        this.type = type;
        this.zoom = zoom;
    }

    public ZoomUpdate(int type) {
        this.type = type;
        this.zoom = 0.0;
    }

    /**
     * Type 0 adds one level, type 1 removes one but never goes below 0, types 2 and 4 add the
     * stored zoom, and type 3 uses it as the new level. With a current zoom of 0.5, type 1 gives
     * 0.0, and type 2 with zoom 2.0 gives 2.5.
     */
    public final double computeZoom(double currentZoom) {
        switch (this.type) {
            case 0: {
                return currentZoom + 1;
            }
            case 1: {
                return Double.max(currentZoom - 1, 0.0);
            }
            case 4:
            case 2: {
                return currentZoom + zoom;
            }
            case 3: {
                return zoom;
            }
        }

        // Any other type ends up here: it calls d9.a_2.b with an empty argument array and returns
        // a zoom of 4.0.
        Object[] args = new Object[0];
        d9.b_2.a.getClass();
        d9.a_2.b(args);

        return 4.0;
    }

    @Override
    public CameraPosition computeCameraPosition(w_2 map) {
        CameraPosition currentCameraPosition = map.d.d();

        double bearing = currentCameraPosition.bearing;
        CameraPosition target;
        if (this.type != 4) {
            LatLng latLng = currentCameraPosition.target;
            double tilt = currentCameraPosition.tilt;
            double[] padding = currentCameraPosition.padding;
            double zoom = this.computeZoom(currentCameraPosition.zoom);

           target = new CameraPosition(latLng, zoom, tilt, bearing, padding);
        }
        else {
            double tilt = currentCameraPosition.tilt;
            double[] padding = currentCameraPosition.padding;
            double zoom = this.computeZoom(currentCameraPosition.zoom);
            LatLng latLng = map.c.b(new PointF(this.x, this.y));

            target = new CameraPosition(latLng, zoom, tilt, bearing, padding);
        }

        return target;
    }

    public String toString() {
        return "ZoomUpdate{type=" + this.type + ", zoom=" + this.zoom + ", x=" + this.x + ", y=" + this.y + '}';
    }

    public int hashCode() {
        long l = Double.doubleToLongBits(this.zoom);
        int j = ((this.type * 31) + (int) (l ^ (l >>> 32))) * 31;
        float f = this.x;
        int result = 0;
        int i1;
        // An x or y of 0.0 or -0.0 hashes as 0, and any other value by its bit pattern, so objects
        // that equals accepts always get the same hash.
        if (f == 0) {
            i1 = 0;
        }
        else {
            i1 = Float.floatToIntBits(f);
        }

       j = (j + i1) * 31;
       f = this.y;

        if (f != 0) {
            result = Float.floatToIntBits(f);
        }

        return j + result;
    }

    public boolean equals(Object object) {
        boolean result;
        if (this != object) {
            if (object != null && ZoomUpdate.class.equals(object.getClass())) {
                ZoomUpdate zoomUpdate = (ZoomUpdate) object;
                // All four fields must match. Float.compare and Double.compare treat NaN as equal
                // to itself and 0.0 as different from -0.0.
                if (this.type == zoomUpdate.type && Double.compare(zoomUpdate.zoom, this.zoom) == 0 && Float.compare(zoomUpdate.x, this.x) == 0 && Float.compare(zoomUpdate.y, this.y) == 0) {
                    return true;
                }
            }
            result = false;
        }
        else {
            result = true;
        }

        return result;
    }
}

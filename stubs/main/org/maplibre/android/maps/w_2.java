// Stand-in for the MapLibre map (a renderer, not rebuilt here): it holds a current camera and a
// view size, and computes with the Web Mercator projection on 512-pixel tiles. Bearing and tilt
// are handed on, not projected.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public class w_2 {
    public final Transform d = new Transform();
    public final Projection c = new Projection();
    public final int width;
    public final int height;

    public w_2(CameraPosition camera, int width, int height) {
        d.camera = camera;
        this.width = width;
        this.height = height;
    }

    public final class Transform {
        public CameraPosition camera;

        public CameraPosition d() {
            return camera;
        }

        public double e() {
            return camera.bearing;
        }

        public double g() {
            return camera.tilt;
        }
    }

    public final class Projection {
        /** The LatLng under a screen point; the camera's target is at the view's centre. */
        public LatLng b(PointF point) {
            CameraPosition camera = d.camera;
            double scale = Math.pow(2, camera.zoom);
            return latLng(x(camera.target.getLongitude()) + (point.x - width / 2.0) / scale,
                    y(camera.target.getLatitude()) + (point.y - height / 2.0) / scale);
        }
    }

    /** The camera that shows the bounds inside the padding {left, right, top, bottom}. */
    public CameraPosition e(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double west = x(bounds.getLonWest());
        double east = x(bounds.getLonEast());
        double north = y(bounds.getLatNorth());
        double south = y(bounds.getLatSouth());
        double scale = Math.min((width - padding[0] - padding[1]) / (east - west),
                (height - padding[2] - padding[3]) / (south - north));
        // The bounds' centre goes to the centre of the padded area.
        double x = (west + east) / 2 - (padding[0] - padding[1]) / 2.0 / scale;
        double y = (north + south) / 2 - (padding[2] - padding[3]) / 2.0 / scale;
        return new CameraPosition(latLng(x, y), Math.log(scale) / Math.log(2), tilt, bearing, null);
    }

    /** World x at zoom 0, 0 to 512 from west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360 * 512;
    }

    /** World y at zoom 0, 0 to 512 from north to south. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 512;
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 256)))), x / 512 * 360 - 180);
    }
}

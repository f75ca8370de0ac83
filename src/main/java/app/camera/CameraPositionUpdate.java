/*
 * Holds an absolute camera target as immutable values and turns it into a MapLibre CameraPosition.
 * computeCameraPosition reads only target, zoom, tilt, bearing and padding. When target is null it
 * takes the target of the position returned by map.d.d(), so the centre stays where it is while
 * the other values change. roll, centerAltitude and fov take part only in toString, equals and
 * hashCode.
 */
package app.camera;

import java.util.Arrays;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.w_2;

import t6.h_2;

public final class CameraPositionUpdate implements CameraUpdate {
    public final LatLng target;

    public final double bearing;
    public final double roll;
    public final double centerAltitude;
    public final double fov;
    public final double zoom;
    public final double tilt;

    /**
     * The constructor keeps the caller's array without copying, so later changes to it affect
     * equals, hashCode and what computeCameraPosition passes on.
     */
    public final double[] padding;

    public CameraPositionUpdate(LatLng latLng, double bearing, double centerAltitude, double tilt, double roll, double fov, double zoom, double[] padding) {
        this.bearing = bearing;
        this.target = latLng;
        this.centerAltitude = centerAltitude;
        this.tilt = tilt;
        this.roll = roll;
        this.fov = fov;
        this.zoom = zoom;
        this.padding = padding;
    }

    @Override
    public final CameraPosition computeCameraPosition(w_2 map) {
        // getClass() throws NullPointerException for a null map before any field is read.
        map.getClass();
        if (this.target == null) {
            // Without a stored target, the current camera supplies only the target; zoom, tilt,
            // bearing and padding still come from this update.
            CameraPosition currentCameraPosition = map.d.d();
            LatLng target = currentCameraPosition.target;

            return new CameraPosition(target, this.zoom, this.tilt, this.bearing, this.padding);
        }
        else {

            return new CameraPosition(this.target, this.zoom, this.tilt, this.bearing, this.padding);
        }
    }

    @Override
    public final String toString() {
        String string = Arrays.toString(this.padding);

        StringBuilder sb = new StringBuilder("CameraPositionUpdate{bearing=")
                .append(this.bearing)
                .append(", target=")
                .append(this.target)
                .append(", centerAltitude=")
                .append(this.centerAltitude)
                .append(", tilt=")
                .append(this.tilt)
                .append(", roll=")
                .append(this.roll)
                .append(", fov=")
                .append(this.fov)
                .append(", zoom=")
                .append(this.zoom)
                .append(", padding=");

        sb.append(string);
        sb.append('}');

        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Each double is folded to an int by XORing the high and low halves of its bit pattern,
        // and each field is mixed in with a factor of 31. For example 0.0 folds to 0, but -0.0
        // folds to -2147483648, so the two hash differently, as equals also tells them apart.
        long l = Double.doubleToLongBits(this.bearing);
        long m = l ^ (l >>> 32);
        int i = ((int) m) * 31;

        LatLng target = this.target;

        int i2;

        // A null target counts as 0, so updates without a target can still be hashed.
        if (target != null) {
            i2 = target.hashCode();
        }
        else {
            i2 = 0;
        }

        long l2 = Double.doubleToLongBits(this.centerAltitude);
        int i3 = ((i + i2) * 31) + ((int) (l2 ^ (l2 >>> 32)));
        l2 = Double.doubleToLongBits(this.tilt);
        i = (i3 * 31) + ((int) (l2 ^ (l2 >>> 32)));
        l2 = Double.doubleToLongBits(this.roll);
        i3 = (i * 31) + ((int) (l2 ^ (l2 >>> 32)));
        l2 = Double.doubleToLongBits(this.fov);
        i = (i3 * 31) + ((int) (l2 ^ (l2 >>> 32)));
        l2 = Double.doubleToLongBits(this.zoom);
        i3 = (i * 31) + ((int) (l2 ^ (l2 >>> 32)));
        // Hashing padding by content matches the Arrays.equals check in equals; a null array
        // hashes to 0.
        i3 = (i3 * 31) + Arrays.hashCode(this.padding);

        return i3;
    }

    @Override
    public boolean equals(Object object) {
        boolean result;

        if (this != object) {
            if (object != null && CameraPositionUpdate.class.equals(object.getClass())) {
                CameraPositionUpdate cameraPositionUpdate = (CameraPositionUpdate) object;

                // Double.compare is used instead of == so NaN equals NaN and 0.0 differs from
                // -0.0, which keeps equals consistent with the bit-based hashCode.
                int i = Double.compare(cameraPositionUpdate.bearing, this.bearing);

                if (i != 0) {
                    return false;
                }
                i = Double.compare(cameraPositionUpdate.tilt, this.tilt);
                if (i != 0) {
                    return false;
                }
                i = Double.compare(cameraPositionUpdate.roll, this.roll);
                if (i != 0) {
                    return false;
                }
                i = Double.compare(cameraPositionUpdate.fov, this.fov);
                if (i != 0) {
                    return false;
                }
                i = Double.compare(cameraPositionUpdate.zoom, this.zoom);
                if (i != 0) {
                    return false;
                }
                i = Double.compare(cameraPositionUpdate.centerAltitude, this.centerAltitude);
                if (i != 0) {
                    return false;
                }

                LatLng otherTarget = cameraPositionUpdate.target;
                LatLng target = this.target;

                // Targets match when both are null or when h_2.a accepts the pair; a null on only
                // one side fails.
                if (target != null) {

                    if (!h_2.a(target, otherTarget)) {
                        return false;
                    }
                } else if (otherTarget != null) {
                    return false;
                }

                // Two null padding arrays count as equal.
                return Arrays.equals(this.padding, cameraPositionUpdate.padding);
            }

            return false;
        }

        result = true;

        return result;
    }
}

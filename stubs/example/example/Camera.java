// The camera example: builds each camera update from a line of standard input, applies it to the
// stand-in map (org.maplibre.android.maps.w_2) and prints the CameraPosition that
// computeCameraPosition returns. Lines (see the README):
//   map LAT LNG ZOOM WIDTH HEIGHT                    the map's current camera (tilt and bearing 0) and view size
//   position LAT LNG ZOOM TILT BEARING               CameraPositionUpdate ("-" for LAT LNG keeps the target)
//   zoom TYPE [ZOOM] | zoomby ZOOM X Y               ZoomUpdate (types 0 to 3; zoomby is type 4)
//   bounds NORTH EAST SOUTH WEST LEFT RIGHT TOP BOTTOM   CameraBoundsUpdate
package example;

import app.camera.CameraBoundsUpdate;
import app.camera.CameraPositionUpdate;
import app.camera.CameraUpdate;
import app.camera.ZoomUpdate;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.w_2;

public class Camera {
    public static void main(String[] args) throws Exception {
        w_2 map = new w_2(new CameraPosition(new LatLng(0, 0), 0, 0, 0, null), 512, 512);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            CameraUpdate update;
            switch (w[0]) {
                case "map" -> {
                    map = new w_2(new CameraPosition(new LatLng(d(w[1]), d(w[2])), d(w[3]), 0, 0, null), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                    continue;
                }
                case "position" -> update = new CameraPositionUpdate(w[1].equals("-") ? null : new LatLng(d(w[1]), d(w[2])),
                        d(w[5]), 0, d(w[4]), 0, 0, d(w[3]), null);
                case "zoom" -> update = new ZoomUpdate(Integer.parseInt(w[1]), w.length > 2 ? d(w[2]) : 0);
                case "zoomby" -> update = new ZoomUpdate(d(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
                case "bounds" -> update = new CameraBoundsUpdate(LatLngBounds.from(d(w[1]), d(w[2]), d(w[3]), d(w[4])),
                        Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]), Integer.parseInt(w[8]));
                default -> {
                    continue;
                }
            }
            System.out.println("> " + line);
            System.out.println("  " + update.computeCameraPosition(map));
        }
    }

    private static double d(String number) {
        return Double.parseDouble(number);
    }
}

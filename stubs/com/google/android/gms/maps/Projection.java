// Stand-in for the Google Maps SDK (a renderer that needs the Play services app): keeps state, draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Screen point -> LatLng with the Web Mercator formula, for the camera and the map view's size
 * when it was taken. The world is 256 dp wide at zoom 0; the bearing turns the view, the tilt is
 * ignored.
 */
public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double scale;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        scale = 256 * density * Math.pow(2, camera.zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        double b = Math.toRadians(camera.bearing);
        double dx = point.x - width / 2.0;
        double dy = point.y - height / 2.0;
        return fromWorld(worldX(camera.target) + (dx * Math.cos(b) - dy * Math.sin(b)) / scale,
                worldY(camera.target) + (dx * Math.sin(b) + dy * Math.cos(b)) / scale);
    }

    /** 0 at longitude -180, 1 at +180. */
    private static double worldX(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    /** 0 at the north edge of the Mercator square, 1 at the south edge. */
    private static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2),
                x * 360 - 180);
    }
}

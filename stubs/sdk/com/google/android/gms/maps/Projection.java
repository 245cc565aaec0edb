// Stand-in for the Google Maps Projection: Web Mercator over the map view's pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps points around the camera target at its zoom with no regard to tilt or bearing, which the
 * real projection accounts for; the visible region holds only its bounds.
 */
public final class Projection {
    private final CameraPosition camera;
    final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(double lng, float zoom) {
        return (lng + 180) / 360 * worldSize(zoom);
    }

    static double y(double lat, float zoom) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    static LatLng fromWorld(double x, double y, float zoom) {
        double lng = x / worldSize(zoom) * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / worldSize(zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude, camera.zoom) - x(camera.target.longitude, camera.zoom);
        double dy = y(location.latitude, camera.zoom) - y(camera.target.latitude, camera.zoom);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(x(camera.target.longitude, camera.zoom) + point.x - width / 2.0,
                y(camera.target.latitude, camera.zoom) + point.y - height / 2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}

// Stand-in for Google Play services' com.google.android.gms.maps.Projection: Web Mercator over the map view's size,
// a world of 256 * 2^zoom dp, as android-maps-utils needs it to know what is on screen.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final float MAX_ZOOM = 21;
    private final CameraPosition camera;
    private final double width, height, density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.density = density;
        width = widthPx / density;
        height = heightPx / density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = x(camera.target.longitude), y = y(camera.target.latitude);
        double dx = width / 2 / world, dy = height / 2 / world;
        return new VisibleRegion(new LatLngBounds(new LatLng(lat(y + dy), lng(x - dx)), new LatLng(lat(y - dy), lng(x + dx))));
    }

    CameraPosition fit(LatLngBounds bounds, int paddingPx) {
        double x1 = x(bounds.southwest.longitude), x2 = x(bounds.northeast.longitude);
        double y1 = y(bounds.northeast.latitude), y2 = y(bounds.southwest.latitude);
        LatLng centre = new LatLng(lat((y1 + y2) / 2), lng((x1 + x2) / 2));
        double w = width - 2 * paddingPx / density, h = height - 2 * paddingPx / density;
        if (w <= 0 || h <= 0) return new CameraPosition(centre, camera.zoom);
        double scale = Math.min(w / (x2 - x1), h / (y2 - y1)) / 256;
        return new CameraPosition(centre, (float) Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    }

    // fractions of the world: x from the 180th meridian eastwards, y from the top (about 85 degrees north) southwards
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lng(double x) {
        return Math.max(0, Math.min(1, x)) * 360 - 180;
    }

    private static double lat(double y) {
        return 90 - Math.toDegrees(2 * Math.atan(Math.exp((Math.max(0, Math.min(1, y)) - 0.5) * 2 * Math.PI)));
    }
}

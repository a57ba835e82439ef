package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Maps' Projection (see GoogleMap): Web Mercator with 256 dp tiles, centred on
 * the camera target, over the map view's size (the display's size while the view is not laid out).
 */
public final class Projection {
    private final double world;
    private final double centerX;
    private final double centerY;
    private final double width;
    private final double height;
    private final float density;

    Projection(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        Resources res = map.view.getResources();
        density = res.getDisplayMetrics().density;
        int w = map.view.getWidth() > 0 ? map.view.getWidth() : res.getDisplayMetrics().widthPixels;
        int h = map.view.getHeight() > 0 ? map.view.getHeight() : res.getDisplayMetrics().heightPixels;
        width = w / density;
        height = h / density;
        world = 256 * Math.pow(2, camera.zoom);
        centerX = x(camera.target.longitude);
        centerY = y(camera.target.latitude);
    }

    /**
     * Tilt and bearing are ignored, so the region is always a north-up rectangle, unlike the Maps
     * SDK, whose region accounts for both.
     */
    public VisibleRegion getVisibleRegion() {
        double left = centerX - width / 2, right = centerX + width / 2;
        double top = centerY - height / 2, bottom = centerY + height / 2;
        double west = width >= world ? -180 : longitude(left);
        double east = width >= world ? 180 : longitude(right);
        return new VisibleRegion(new LatLng(latitude(bottom), west), new LatLng(latitude(bottom), east),
                new LatLng(latitude(top), west), new LatLng(latitude(top), east));
    }

    /** The point's offset in pixels from the view's top-left corner. */
    int[] toScreen(LatLng point) {
        double dx = x(point.longitude) - centerX;
        if (dx > world / 2) dx -= world;
        if (dx < -world / 2) dx += world;
        return new int[] {(int) ((width / 2 + dx) * density), (int) ((height / 2 + y(point.latitude) - centerY) * density)};
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * world;
    }

    private double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private double longitude(double x) {
        double lng = x / world * 360 - 180;
        return ((lng + 180) % 360 + 360) % 360 - 180;
    }

    private double latitude(double y) {
        double clamped = Math.max(0, Math.min(world, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * clamped / world))));
    }
}

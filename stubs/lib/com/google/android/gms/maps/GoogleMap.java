package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap (see SupportMapFragment): keeps the camera, the map type, the
 * zoom limits, the UI settings and the listeners; markers are ImageViews on the map's view (a tap
 * on one goes to the marker click listener); camera-idle fires after each camera move; the
 * Projection's visible region is computed from the camera and the view's size (Web Mercator).
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveListener { void onCameraMove(); }

    final FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2F, 0F, 0F);
    private float minZoom = 2F;
    private float maxZoom = 21F;
    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public void setMinZoomPreference(float zoom) { minZoom = zoom; }

    public void setMaxZoomPreference(float zoom) { maxZoom = zoom; }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return camera; }

    public Projection getProjection() { return new Projection(this); }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        camera = new CameraPosition(p.target, Math.max(minZoom, Math.min(maxZoom, p.zoom)), p.tilt, p.bearing);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        Marker marker = new Marker(options, icon);
        int[] point = getProjection().toScreen(options.getPosition());
        // The marker's top-left corner is placed on the point once and is never moved when the
        // camera moves, unlike the Maps SDK, which anchors a marker at its bottom centre and keeps
        // it on its position.
        icon.setTranslationX(point[0]);
        icon.setTranslationY(point[1]);
        icon.setTag(marker);
        icon.setOnClickListener(v -> {
            // The listener's return value is ignored here; in the Maps SDK, a false return also
            // centres the camera on the marker and opens its info window.
            if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
        });
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }
}

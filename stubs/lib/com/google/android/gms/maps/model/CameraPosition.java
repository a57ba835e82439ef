package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' CameraPosition (see com.google.android.gms.maps.SupportMapFragment). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) throw new NullPointerException("camera target must not be null.");
        this.target = target;
        // Tilt is not range-checked and bearing is kept as given, unlike the Maps SDK, which
        // rejects a tilt outside 0 to 90 and normalises bearing.
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}

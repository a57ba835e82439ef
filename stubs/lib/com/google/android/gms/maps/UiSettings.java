/*
 * These switches are only stored and nothing is drawn, unlike the Maps SDK, which shows or hides
 * these controls.
 */
package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (see GoogleMap): keeps the switches. */
public final class UiSettings {
    private boolean compass = true;
    private boolean zoomControls;
    private boolean mapToolbar = true;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public boolean isCompassEnabled() { return compass; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControls; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public boolean isMapToolbarEnabled() { return mapToolbar; }
}

package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.SupportMapFragment): its
 * position, icon, alpha and tag, shown as an ImageView on the map's view.
 */
public final class Marker {
    private final LatLng position;
    private final ImageView view;
    private BitmapDescriptor icon;
    private float alpha;
    private Object tag;

    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.getPosition();
        this.view = view;
        // With no icon in the options, the ImageView stays empty, unlike the Maps SDK, which draws
        // its default marker.
        setIcon(options.getIcon());
        setAlpha(options.getAlpha());
    }

    public LatLng getPosition() { return position; }

    public BitmapDescriptor getIcon() { return icon; }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        if (icon != null) view.setImageResource(icon.resourceId);
    }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        view.setAlpha(alpha);
    }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
    }
}

package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor (see com.google.android.gms.maps.SupportMapFragment): a drawable resource. */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

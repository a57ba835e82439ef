package com.tortetor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** The device's location for the community map, from the platform's LocationManager. */
public class LocationHelper {

    /** Told of the first location fix (lat/lon; the other fields are for messages tied to a place). */
    public interface InAppMessageListener {
        void onInAppMessage(float lat, float lon, String message, String title, String url, String deepLink);

        void onLocationUnavailable();
    }

    public static boolean hasLocationPermission(Context context) {
        return context != null && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /** The last known fix of any enabled provider, else the map's default centre. */
    public static LatLng lastKnownLocation() {
        LocationManager manager = (LocationManager) TorteTor.getInstance().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            // no permission: the default centre
        }
        return new LatLng(37.09024, -95.712891);
    }

    /** Asks for one fix; without an enabled provider or permission the listener hears it is unavailable. */
    public static void startLocationUpdates(InAppMessageListener listener) {
        LocationManager manager = (LocationManager) TorteTor.getInstance().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);
        if (providers.isEmpty()) {
            listener.onLocationUnavailable();
            return;
        }
        try {
            manager.requestLocationUpdates(providers.get(0), 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    listener.onInAppMessage((float) location.getLatitude(), (float) location.getLongitude(), null, null, null, null);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            listener.onLocationUnavailable();
        }
    }
}

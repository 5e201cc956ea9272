package com.google.android.gms.maps.model;

// Stand-in for the map library's LatLng (outside code, not served here).

/**
 * A point on the map in degrees.
 */
public final class LatLng {
    private final double _latitude;
    private final double _longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the map library's LatLng clamps latitude to -90..90 and wraps longitude
        // into -180..180.
        _latitude = latitude;
        _longitude = longitude;
    }
}

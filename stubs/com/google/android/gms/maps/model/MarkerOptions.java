package com.google.android.gms.maps.model;

// Stand-in for the map library's MarkerOptions (outside code, not served here).

/**
 * Describes a marker to add: it keeps the position it is given.
 */
public final class MarkerOptions {
    private LatLng _position;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }
}

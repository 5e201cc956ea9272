package com.google.android.gms.maps;

// Stand-in for the map library's GoogleMap (outside code, not served here): it draws nothing.

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a MapView: it keeps the markers and the camera position it is told.
 */
public final class GoogleMap {
    private final List<MarkerOptions> _markers = new ArrayList<>();
    private CameraUpdate _camera;

    GoogleMap() {
    }

    /**
     * Removes all markers.
     */
    public void clear() {
        _markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        _camera = update;
    }

    /**
     * Returns nothing here; the map library's addMarker returns the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        _markers.add(options);
    }
}

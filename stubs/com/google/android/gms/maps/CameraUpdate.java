package com.google.android.gms.maps;

// Stand-in for the map library's CameraUpdate (outside code, not served here).

import com.google.android.gms.maps.model.LatLng;

/**
 * Where to move the camera: a target and a zoom level. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    private final LatLng _target;
    private final float _zoom;

    CameraUpdate(LatLng target, float zoom) {
        _target = target;
        _zoom = zoom;
    }
}

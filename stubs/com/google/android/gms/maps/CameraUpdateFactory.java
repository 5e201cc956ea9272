package com.google.android.gms.maps;

// Stand-in for the map library's CameraUpdateFactory (outside code, not served here).

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        // Works at any time here; the map library's factory throws until the maps are initialized.
        return new CameraUpdate(target, zoom);
    }
}

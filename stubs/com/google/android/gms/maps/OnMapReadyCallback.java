package com.google.android.gms.maps;

// Stand-in for the map library's OnMapReadyCallback (outside code, not served here).

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

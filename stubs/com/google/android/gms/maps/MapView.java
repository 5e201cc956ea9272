package com.google.android.gms.maps;

// Stand-in for the map library's MapView (outside code, not served here): an empty frame.

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view from a layout that holds one map between onCreate and onDestroy; the host forwards its
 * lifecycle calls.
 */
public class MapView extends FrameLayout {
    private GoogleMap _map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        _map = new GoogleMap();
    }

    /**
     * Does nothing here; the map library's view resumes the map.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        _map = null;
    }

    /**
     * Hands the map to the callback later on the main thread, if the map still exists then.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (_map != null) {
                callback.onMapReady(_map);
            }
        });
    }
}

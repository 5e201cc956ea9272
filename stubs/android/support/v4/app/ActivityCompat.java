package android.support.v4.app;

// Stand-in for the support library's ActivityCompat (outside code, not served here).

import android.app.Activity;

public class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult with
     * the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always calls the platform method, which exists only from API 23; the support library
        // handles older releases itself.
        activity.requestPermissions(permissions, requestCode);
    }
}

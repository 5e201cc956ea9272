package android.support.v4.content;

// Stand-in for the support library's PermissionChecker (outside code, not served here).

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    private PermissionChecker() {
    }

    /**
     * Whether this process holds the permission: PERMISSION_GRANTED or a denial value.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Checks only the permission; the support library also checks the app op and can return
        // PERMISSION_DENIED_APP_OP.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

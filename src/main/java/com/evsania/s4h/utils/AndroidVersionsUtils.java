/*
 * Each method compares the running device's SDK_INT with a platform version code and returns true
 * only for API levels strictly below that release.
 */
package com.evsania.s4h.utils;

import android.os.Build;

public class AndroidVersionsUtils {

    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isPreMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static boolean isPreJellyBeanMR2() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}

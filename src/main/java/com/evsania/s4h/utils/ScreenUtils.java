/*
 * Tests whether a point given in screen coordinates falls inside the part of a view that is
 * currently visible on screen.
 */
package com.evsania.s4h.utils;

import android.graphics.Rect;
import android.view.View;

public final class ScreenUtils {

    public static boolean viewContains(View v, int x, int y) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r.contains(x, y);
    }
}

package android.support.v4.app;

// Stand-in for the support library's FragmentActivity (outside code, not served here).

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Asks the framework to rebuild the options menu.
     */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}

package com.welrotec.mdtlib.views.menu;

/**
 * Implemented by a view controller that has an options menu; the hosting activity asks it each
 * time the menu is built.
 */
public interface MenuProvider {
    /**
     * Fills the menu.
     *
     * @return true to show the menu, false for no menu.
     */
    boolean initMenu(MenuProvider.Menu menu);

    /** The options menu being built. */
    interface Menu {
    }
}

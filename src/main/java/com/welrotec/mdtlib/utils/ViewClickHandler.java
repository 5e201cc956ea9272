package com.welrotec.mdtlib.utils;

import android.view.View;

/**
 * Runs actions on view clicks.
 */
public class ViewClickHandler {
    /**
     * Runs the action on clicks of the view with the given id inside root.
     *
     * @throws IllegalArgumentException if root holds no view with that id.
     */
    public static void catchClick(View root, int id, Runnable action) {
        View view = root.findViewById(id);
        // Fails at setup rather than silently never running the action when the id is absent from
        // root.
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + id + " to catch clicks on.");
        }
        catchClick(view, action);
    }

    /**
     * Runs the action on clicks of the view; replaces its previous click listener.
     */
    public static void catchClick(View view, final Runnable action) {
        // setOnClickListener also makes the view clickable.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }
}

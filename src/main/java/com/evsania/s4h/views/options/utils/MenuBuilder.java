/*
 * Builds an options menu by appending inflated rows to the given ViewGroup in call order. Title
 * rows carry one text. Item rows carry a primary and a secondary text and run an action when
 * tapped. All text arguments are string resource ids.
 */
package com.evsania.s4h.views.options.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrotec.mdtlib.utils.LayoutUtils;
import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.evsania.s4h.R;

import lombok.val;

public class MenuBuilder {
    private final ViewGroup _frame;
    private final Context _context;

    public MenuBuilder(final ViewGroup frame, final Context context) {
        _frame = frame;
        _context = context;
    }

    public void addTitle(int titleStringId) {
        _frame.addView(spawnTitle(titleStringId));
    }

    public void addItem(final int primaryTextId, final int secondaryTextId, final Runnable action) {
        _frame.addView(spawnItem(primaryTextId, secondaryTextId, action));
    }

    /**
     * Each call inflates a fresh row, so adding the same ids twice yields two separate rows.
     */
    private View spawnItem(final int primaryTextId, final int secondaryTextId, final Runnable action) {
        val itemRoot = LayoutUtils.inflateLayout(_context, R.layout.item_options_two_texts);
        val primary = (TextView) itemRoot.findViewById(R.id.primary);
        primary.setText(primaryTextId);
        val secondary = (TextView) itemRoot.findViewById(R.id.secondary);
        secondary.setText(secondaryTextId);
        ViewClickHandler.catchClick(itemRoot, action);
        return itemRoot;
    }

    /**
     * Title rows get no click handler.
     */
    private View spawnTitle(final int titleId) {
        val itemRoot = LayoutUtils.inflateLayout(_context, R.layout.item_options_title);
        val title = (TextView) itemRoot.findViewById(R.id.text);
        title.setText(titleId);
        return itemRoot;
    }
}

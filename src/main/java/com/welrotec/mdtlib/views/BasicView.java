package com.welrotec.mdtlib.views;

import android.view.LayoutInflater;
import android.view.View;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidView;

/**
 * View built from one layout. The layout is inflated in the constructor with the controller's
 * context, so subclasses can use view() right after calling super.
 *
 * @param <Ctl> controller type the view talks to.
 */
public class BasicView<Ctl extends HaveAndroidContext> implements HaveAndroidView {
    private final Ctl _controller;
    private final View _view;

    public BasicView(Ctl controller, int layoutId) {
        _controller = controller;
        // With a null parent the root's XML layout params are dropped, so whoever adds view() to a
        // parent supplies them.
        _view = LayoutInflater.from(controller.androidContext()).inflate(layoutId, null);
    }

    /** Root of the inflated layout. */
    @Override
    public View view() {
        return _view;
    }

    protected Ctl controller() {
        return _controller;
    }
}

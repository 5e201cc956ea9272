package com.welrotec.mdtlib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Frame layout that notifies an observer about its size changes. */
public class ResizeNotifyFrame extends FrameLayout {

    private SizeObserver _observer;

    public ResizeNotifyFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ResizeNotifyFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeNotifyFrame(Context context) {
        super(context);
    }

    /** Sets size change observer and calls it with every size change. */
    public void setSizeObserver(SizeObserver observer) {
        _observer = observer;
    }

    /**
     * Runs after the superclass has recorded the new size, so the observer sees a frame whose
     * dimensions already match w and h.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no observer set, resizes are ignored; passing null to setSizeObserver stops
        // notifications.
        if (_observer != null) {
            _observer.onEveryResize(w, h);
        }
    }

    /** Observes resizing of the frame layout. */
    public interface SizeObserver {
        void onEveryResize(int w, int h);
    }
}

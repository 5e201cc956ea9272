package com.welrotec.mdtlib.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.functional.Factory;
import com.welrotec.mdtlib.views.interfaces.ViewController;
import com.welrotec.mdtlib.views.menu.MenuProvider;

import java.io.Serializable;

/**
 * Activity that shows one view controller. The controller comes from the saved instance state,
 * else from the starting intent, else from viewControllerFactory(); it is activated with
 * createContext() in onCreate and deactivated in onDestroy.
 *
 * @param <C> context type the controllers are activated with.
 */
public abstract class ViewControllerActivity<C> extends FragmentActivity {
    /**
     * One key for both the intent extra and the saved state, so obtainController can look in both
     * places.
     */
    private static final String CONTROLLER_KEY = "com.welrotec.mdtlib.views.ViewControllerActivity.CONTROLLER";

    /**
     * Taken from the bundle or intent on each onCreate; null until then, which onSaveInstanceState
     * checks for.
     */
    private ViewController<? super C> _controller;
    /**
     * Set only after onActivate returns, so a controller whose activation threw is never
     * deactivated in onDestroy and never asked for a menu.
     */
    private boolean _active;

    /** Context for the controller; made once per onCreate. */
    protected abstract C createContext();

    /**
     * Makes the controller when the activity is started without one. By default there is none to
     * make: subclasses started without a controller override this.
     */
    public Factory<ViewController<C>> viewControllerFactory() {
        // Throws only when create() is called, that is, when neither saved state nor intent
        // carried a controller.
        return () -> {
            throw new IllegalStateException(getClass().getName() + " was started without a view controller.");
        };
    }

    /**
     * Starts the activity showing the controller (or the activity's default one when empty).
     *
     * @param orUp go "up": bring back an instance of the activity already in the task, closing the
     *             activities above it, instead of stacking a new one.
     */
    public static <X> void startWithController(Context context,
                                               Class<? extends ViewControllerActivity<X>> activityClass,
                                               Optional<? extends ViewController<? super X>> controller,
                                               boolean orUp) {
        final Intent intent = makeIntent(context, activityClass, controller);
        if (orUp) {
            // With both flags an existing instance is kept and receives the intent through
            // onNewIntent, not onCreate.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Android refuses to start an activity from a non-activity context, such as the
        // application, unless it is in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Intent that starts the activity showing the controller, for adding flags before starting. */
    protected <X> Intent intent(Class<? extends ViewControllerActivity<X>> activityClass,
                                Optional<? extends ViewController<? super X>> controller) {
        return makeIntent(this, activityClass, controller);
    }

    private static <X> Intent makeIntent(Context context,
                                         Class<? extends ViewControllerActivity<X>> activityClass,
                                         Optional<? extends ViewController<? super X>> controller) {
        final Intent intent = new Intent(context, activityClass);
        if (controller.isPresent()) {
            // An empty controller leaves the extra out, so the started activity falls back to
            // viewControllerFactory().
            intent.putExtra(CONTROLLER_KEY, controller.get());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the view is null until onActivate, so setContentView must come after it.
        _controller = obtainController(savedInstanceState);
        _controller.onActivate(createContext());
        _active = true;
        setContentView(_controller.view().view());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_controller != null) {
            // On recreation the saved copy wins over the intent's, so state the controller
            // gathered since the start survives.
            outState.putSerializable(CONTROLLER_KEY, _controller);
        }
    }

    @Override
    protected void onDestroy() {
        if (_active) {
            // Cleared before the call, so a second onDestroy cannot deactivate the controller
            // twice.
            _active = false;
            _controller.onDeactivate();
        }
        super.onDestroy();
    }

    /** A controller that is a {@link MenuProvider} decides whether there is an options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (_active && _controller instanceof MenuProvider) {
            return ((MenuProvider) _controller).initMenu(new MenuProvider.Menu() {
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    private ViewController<? super C> obtainController(Bundle savedInstanceState) {
        // Saved state first, then the starting intent, then the factory.
        Serializable stored = savedInstanceState == null ? null : savedInstanceState.getSerializable(CONTROLLER_KEY);
        if (stored == null) {
            stored = getIntent().getSerializableExtra(CONTROLLER_KEY);
        }
        if (stored != null) {
            // Only the raw type is checked here; a controller for another context type fails
            // later, when onActivate uses the context.
            return (ViewController<? super C>) stored;
        }
        return viewControllerFactory().create();
    }
}

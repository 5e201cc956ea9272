/*
 * Builds the options menu once, in its constructor. A title is added first, then one item per
 * controller action, each bound to the matching controller method. The voice memo item is present
 * only if the controller allows it when the view is created. The view keeps no state across
 * instances.
 */
package com.evsania.s4h.views.options.root;

import android.view.ViewGroup;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;
import com.evsania.s4h.views.options.utils.MenuBuilder;

public class OptionsRootView extends BasicView<OptionsRootViewControllerInterface> implements StatefulView<RestoreStateClosure<OptionsRootView>> {

    public OptionsRootView(OptionsRootViewControllerInterface controller) {
        super(controller, R.layout.view_options_list);

        ViewGroup frame = view().findViewById(R.id.options_items_frame);
        // The builder adds rows to the frame found just above, using the controller's Android
        // context.
        MenuBuilder b = new MenuBuilder(frame, controller().androidContext());
        b.addTitle(R.string.options_title_general);
        // The items are added in this sequence: bluetooth, optional voice memo, user PIN, advanced
        // settings, about, support and exit.
        b.addItem(R.string.option_bluetooth_title, R.string.option_bluetooth_subtitle, controller::onBluetooth);
        // Checked only here. If telephony availability changes, the item appears or disappears
        // only when a new view is built.
        if (controller.showVoiceMemo()) {
            b.addItem(R.string.option_voice_memo_title, R.string.option_voice_memo_subtitle, controller::onVoiceMemo);
        }
        b.addItem(R.string.option_user_activity_pin_title, R.string.option_user_activity_pin_subtitle, controller::onUserActivityPin);
        b.addItem(R.string.option_advanced_settings_title, R.string.option_advanced_settings_subtitle, controller::onAdvancedSettings);
        b.addItem(R.string.option_about_title, R.string.option_about_subtitle, controller::onAbout);
        b.addItem(R.string.option_support_title, R.string.option_support_subtitle, controller::onSupport);
        b.addItem(R.string.option_exit_title, R.string.option_exit_subtitle, controller::onExit);
    }

    @Override
    public RestoreStateClosure<OptionsRootView> dumpState() {
        return dumpState(this);
    }

    /**
     * The returned closure does nothing when recalled, because the whole menu is rebuilt by the
     * constructor.
     */
    private static RestoreStateClosure<OptionsRootView> dumpState(OptionsRootView originalView) {
        return newView -> {
        };
    }

    @Override
    public void recallState(RestoreStateClosure<OptionsRootView> state) {
        state.recall(this);
    }
}

/*
 * Builds the advanced-options screen by inflating the shared options list layout and filling its
 * options_items_frame container through MenuBuilder. It adds a title and eight items, and each
 * item is bound to one controller callback by a method reference. The view keeps no state of its
 * own, so the closure it dumps captures nothing and restores nothing.
 */
package com.evsania.s4h.views.options.advanced;

import android.view.ViewGroup;

import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.s4h.R;
import com.evsania.s4h.views.options.utils.MenuBuilder;

/**
 *  Интерфейс настройки дополнительных функций
 */
public class OptionsAdvancedView
		extends BasicView<OptionsAdvancedViewControllerInterface>
		implements StatefulView<RestoreStateClosure<OptionsAdvancedView>>
{

	public OptionsAdvancedView(OptionsAdvancedViewControllerInterface controller)
	{
		super(controller, R.layout.view_options_list);

		// The lookup relies on super having already set up view() with the inflated layout, so it
		// must come after the super call.
		final ViewGroup container =
				view().findViewById(R.id.options_items_frame);

		final MenuBuilder menuBuilder =
				new MenuBuilder(container, controller().androidContext());

		//Собираем menu
		menuBuilder.addTitle(R.string.advanced_options_title);

		// A method reference such as c::onHotkey captures c when it is created, so every item is
		// bound to this same controller instance.
		final OptionsAdvancedViewControllerInterface c = controller();

		menuBuilder.addItem(R.string.advanced_option_hotkey_title, R.string.advanced_option_hotkey_subtitle, c::onHotkey);

		menuBuilder.addItem(R.string.advanced_option_mandown_title, R.string.advanced_option_mandown_subtitle, c::onMandown);

		menuBuilder.addItem(R.string.advanced_option_map_visibility_title, R.string.advanced_option_map_visibility_subtitle, c::onMapView);

		menuBuilder.addItem(R.string.advanced_option_gps_title, R.string.advanced_option_gps_subtitle, c::onGps);

		menuBuilder.addItem(R.string.advanced_option_notifications_title, R.string.advanced_option_notifications_subtitle, c::onNotifications);

		menuBuilder.addItem(R.string.advanced_option_loudspeaker_title, R.string.advanced_option_loudspeaker_subtitle, c::onLoudspeader);

		menuBuilder.addItem(R.string.advanced_option_vibration_on_alerts_title, R.string.advanced_option_vibration_on_alerts_subtitle, c::onVibration);

		menuBuilder.addItem(R.string.advanced_option_autostart_title, R.string.advanced_option_autostart_subtitle, c::onAutostart);

	}

	@Override
	public RestoreStateClosure<OptionsAdvancedView> dumpState()
	{
		return dumpState(this);
	}


	/**
	 * The returned closure reads nothing from from and changes nothing on its target, so saving
	 * and recalling state leaves this view as it was.
	 */
	private static RestoreStateClosure<OptionsAdvancedView> dumpState(OptionsAdvancedView from)
	{
		return
				to -> {

				};
	}

	/**
	 * Applies the saved closure to this view; for closures made by dumpState, this changes
	 * nothing.
	 */
	@Override
	public void recallState(RestoreStateClosure<OptionsAdvancedView> state)
	{
		state.recall(this);
	}
}

package com.evsania.s4h.views.options.advanced;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Интерфейс контроллера дополнительных функций
 */
public interface OptionsAdvancedViewControllerInterface
		extends HaveAndroidContext
{
	/**
	 * Each method is one menu action; the view binds them to its items.
	 */
	void onMandown();

	void onMapView();

	void onVibration();

	void onGps();

	void onLoudspeader();

	void onAutostart();

	void onHotkey();

	void onNotifications();
}

package com.evsania.s4h.views.options.advanced;

import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;

/**
 * Интерфейс контроллера дополнительных функций
 * <p>
 * Each method is one menu action; the view binds them to its items.
 */
public interface OptionsAdvancedViewControllerInterface
		extends HaveAndroidContext
{
	void onMandown();

	void onMapView();

	void onVibration();

	void onGps();

	void onLoudspeader();

	void onAutostart();

	void onHotkey();

	void onNotifications();
}

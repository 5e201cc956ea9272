/*
 * Controls the advanced-options menu by creating an OptionsAdvancedView wired to itself and
 * answering each view callback with one goTo call on the current context. The controller keeps no
 * state beyond the context held by BasicViewController. context() must therefore return a context
 * by the time a menu item is tapped.
 */
package com.evsania.s4h.views.options.advanced;

import android.content.Context;

import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.contexts.HaveSettings;
import com.evsania.s4h.contexts.OptionsNavigation;

/**
 * Контроллер меню дополнительных функций приложения
 * <p>
 * Every menu action only delegates to the matching navigation method of the context, which
 * must implement OptionsNavigation.
 *
 * @param <ContextType> тип контекста
 */
public class OptionsScreenAdvanced<ContextType extends HaveAndroidContext & OptionsNavigation & HaveSettings>
		extends BasicViewController<ContextType, OptionsAdvancedView>
		  implements OptionsAdvancedViewControllerInterface
{

	@Override
	protected OptionsAdvancedView spawnView()
	{
		// Passing this as the view's controller sends every menu tap back to the on* methods
		// below.
		return new OptionsAdvancedView(this);
	}

	@Override
	public Context androidContext()
	{
		// The view needs an Android Context to build its menu, and it gets it from the navigation
		// context.
		return context().androidContext();
	}

	@Override
	public void onActivate(ContextType context)
	{
		// No extra setup is done here; activation is left to the base controller.
		super.onActivate(context);
	}

	@Override
	public void onMandown()
	{
		context().goToMandown();
	}

	@Override
	public void onMapView()
	{
		context().goToMapVisibility();
	}

	@Override
	public void onVibration()
	{
		context().goToVibrationOnAlerts();
	}

	@Override
	public void onGps()
	{
		context().goToGps();
	}

	@Override
	public void onLoudspeader()
	{
		context().goToLoudspeaker();
	}

	@Override
	public void onAutostart()
	{
		context().goToAutostart();
	}

	@Override
	public void onHotkey()
	{
		context().goToHotkey();
	}

	@Override
	public void onNotifications()
	{
		context().goToNotifications();
	}

}

/*
 * Drives the idle screen: GPS and connection status frames, an optional map centred on the current
 * position, log-location dialogs and a hold-to-fire alarm button. Clicks and the alarm are
 * forwarded to the controller, and update() pulls every displayed value from it, redraws all
 * frames and shows or hides the progress dialog to match the manual send state. The map is
 * initialised lazily the first time update() finds it enabled, and cleanUpView() tears it down and
 * dismisses both dialogs. Saved state carries nothing to restore.
 */
package com.evsania.s4h.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Optional;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welrotec.mdtlib.utils.ViewClickHandler;
import com.welrotec.mdtlib.views.BasicView;
import com.welrotec.mdtlib.views.RestoreStateClosure;
import com.welrotec.mdtlib.views.interfaces.StatefulView;
import com.evsania.domain.Location;
import com.evsania.domain.PositionSending;
import com.evsania.s4h.R;
import com.evsania.s4h.utils.ScreenUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IdleView
	extends BasicView<IdleViewControllerInterface>
	implements StatefulView<RestoreStateClosure<IdleView>>
{
	public IdleView(IdleViewControllerInterface controller)
	{
		// Field initializers such as _dateFormat and _countDownTimer run right after this super
		// call and before the rest of this body, so they already use view().
		super(controller, R.layout.view_idle);

		ViewClickHandler.catchClick(view(), R.id.log_activity, () -> controller().onLogActivity());
		ViewClickHandler.catchClick(view(), R.id.log_location, () -> controller().onLogLocation());
		ViewClickHandler.catchClick(view(), R.id.options_button, controller::onOptions);

		// The alarm fires only if the button is held down for the whole countdown
		final LinearLayout alarmButton = view().findViewById(R.id.alarm_button);
		// Returning false leaves each event to the button's own touch handling as well.
		alarmButton.setOnTouchListener((v, event) ->
			                               {
				                               switch (event.getAction())
				                               {
					                               case MotionEvent.ACTION_DOWN:
														   startAlarmCountdown();
						                               break;
					                               case MotionEvent.ACTION_UP:
						                               stopAlarmCountdown();
						                               break;
					                               case MotionEvent.ACTION_MOVE:
														   // Raw coordinates are screen-absolute, rounded to
														   // whole pixels; sliding off the button cancels the
														   // countdown just as lifting the finger does.
														   handleAlarmButtonTouchMove(v, Math.round(event.getRawX()), Math.round(event.getRawY()));
						                               break;
					                               case MotionEvent.ACTION_CANCEL:
						                               stopAlarmCountdown();
						                               break;
				                               }
				                               return false;
			                               });

		// The map stays empty until the asynchronous map callback delivers one.
		_googleMap = Optional.empty();
		// Both dialogs are built once here and reused for every log-location request.
		_logLocationProgressDialog = constructLogLocationProgressDialog();
		_logLocationEndedDialog = constructLogLocationEndedDialog();

		// Draws the initial state, which may also start map initialisation.
		update();
	}

	private void handleAlarmButtonTouchMove(View view, int x, int y)
	{
		if (!ScreenUtils.viewContains(view, x, y))
		{
			stopAlarmCountdown();
		}
	}

	private void startAlarmCountdown()
	{
		view().findViewById(R.id.alarm_button_title).setVisibility(View.GONE);
		view().findViewById(R.id.alarm_hold_timer).setVisibility(View.VISIBLE);

		// Ticks every 100 ms for 3000 ms; onFinish fires the alarm unless a cancel comes first.
		_countDownTimer.start();
	}

	private void stopAlarmCountdown()
	{
		view().findViewById(R.id.alarm_button_title).setVisibility(View.VISIBLE);
		view().findViewById(R.id.alarm_hold_timer).setVisibility(View.GONE);

		_countDownTimer.cancel();
	}

	private void initMap()
	{
		// Set before the asynchronous load so later updateMap calls do not initialise the map
		// twice.
		_isMapInitialized = true;

		final MapView mapView = view().findViewById(R.id.map);
		// The MapView's lifecycle calls are forwarded by hand: no saved bundle, then resumed at
		// once.
		mapView.onCreate(null);
		mapView.onResume();

		mapView.getMapAsync(googleMap ->
			                    {
				                    // Once the map is ready, updateMap draws the position known at
				                    // that moment.
				                    _googleMap = Optional.ofNullable(googleMap);
				                    updateMap();
			                    });
	}

	private ProgressDialog constructLogLocationProgressDialog()
	{
		final ProgressDialog dlg = new ProgressDialog(controller().androidContext());
		dlg.setTitle(R.string.log_location_progress_title);
		dlg.setMessage(getString(R.string.log_location_progress_message));
		// Back cannot close it; the Cancel button closes it and tells the controller to abort the
		// request.
		dlg.setCancelable(false);
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.log_location_cancel), (dialog, which) -> controller().onLogLocationCancel());

		return dlg;
	}

	private AlertDialog constructLogLocationEndedDialog()
	{
		// Title and message are set per outcome in showLogLocationState; the empty listener still
		// lets the button close the dialog.
		return new AlertDialog.Builder(controller().androidContext())
			.setPositiveButton(R.string.log_location_close, (dlg, i) ->
			{
			})
			.create();
	}

	private LatLng toLatLng(@NonNull Location location)
	{
		return new LatLng(location.lat(), location.lon());
	}

	public void showLicenseError(Runnable continuation)
	{
		// The dialog cannot be cancelled, so the continuation runs only after the close button is
		// pressed.
		new AlertDialog.Builder(view().getContext())
			.setTitle(R.string.license_error_title)
			.setMessage(R.string.license_error_message)
			.setCancelable(false)
			.setPositiveButton(R.string.close_license_error, (dialog, i) ->
			{
				dialog.dismiss();
				continuation.run();
			})
			.show();
	}

	public void cleanUpView()
	{
		if (_isMapInitialized)
		{
			// Cleared so a later update can initialise the map again.
			_isMapInitialized = false;
			((MapView)view().findViewById(R.id.map)).onPause();
			((MapView)view().findViewById(R.id.map)).onDestroy();
		}
		// Both dialogs are dismissed whether or not they are showing.
		_logLocationProgressDialog.dismiss();
		_logLocationEndedDialog.dismiss();
	}

	private void updateConnectionFrame()
	{
		final Context context = view().getContext();
		final View connInfoView = view().findViewById(R.id.connection_info);

		((TextView)connInfoView.findViewById(R.id.caption)).setText(R.string.connection_status_caption);
		final ImageView indicator = connInfoView.findViewById(R.id.status_image);
		if (controller().isConnectionInUse())
		{
			indicator.setImageResource(R.drawable.status_icon_green);
		}
		else
		{
			indicator.setImageResource(R.drawable.status_icon_red);
		}

		final TextView firstInfoSlot = connInfoView.findViewById(R.id.info_slot_1);
		final TextView secondInfoSlot = connInfoView.findViewById(R.id.info_slot_2);

		final PositionSending sending = controller().positionSending();
		// The sent count fills the placeholder of a format string from resources.
		firstInfoSlot.setText(String.format(context.getString(R.string.positions_sent_count), sending.positionsSent()));
		final Optional<Date> lastPositionSent = sending.lastPositionSent();
		if (lastPositionSent.isPresent())
		{
			secondInfoSlot.setText(String.format(context.getString(R.string.position_sent_time),
												 _dateFormat.format(lastPositionSent.get())));
		}
		else
		{
			secondInfoSlot.setText(R.string.position_no_sent_time);
		}
	}

	private void updateGpsFrame()
	{
		final View gpsInfoView = view().findViewById(R.id.gps_info);
		((TextView)gpsInfoView.findViewById(R.id.caption)).setText(R.string.gps_status_caption);
		final ImageView indicator = gpsInfoView.findViewById(R.id.status_image);
		// Searching takes precedence, so the indicator is yellow even if isGpsGood would also
		// hold.
		if (controller().isGpsSearching())
		{
			indicator.setImageResource(R.drawable.status_icon_yellow);
		}
		else if (controller().isGpsGood())
		{
			indicator.setImageResource(R.drawable.status_icon_green);
		}
		else
		{
			indicator.setImageResource(R.drawable.status_icon_red);
		}

		// Only the second slot is used for GPS.
		gpsInfoView.findViewById(R.id.info_slot_1).setVisibility(View.GONE);
		final TextView posTextView = gpsInfoView.findViewById(R.id.info_slot_2);
		// The Optional is mapped to a Runnable so the present and empty cases each set the text;
		// e.g. a position of (52.1234567, 4.9) is shown as 52.12346 and 4.9.
		controller().position()
			.map(pos -> (Runnable)() -> posTextView.setText(String.format(view().getContext().getString(R.string.position_sent),
																		  formatCoordinate(pos.lat()), formatCoordinate(pos.lon()))))
			.orElse(() -> posTextView.setText(view().getContext().getString(R.string.position_no_sent)))
			.run();
	}

	private void updateMap()
	{
		// The map is created only on the first update that finds it enabled.
		if (controller().isMapEnabled() && !_isMapInitialized)
		{
			initMap();
		}

		// Draws only when both a position and a ready map exist; before the map is ready, the
		// async callback redraws instead.
		controller().position().ifPresent(location -> _googleMap.ifPresent(googleMap ->
		{
			// Clearing first keeps a single marker, at the latest position.
			googleMap.clear();
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(location), MAP_ZOOM));
			googleMap.addMarker(new MarkerOptions().position(toLatLng(location)));
		}));
	}

	// Rounds to five decimal places
	private String formatCoordinate(double pos)
	{
		// E.g. 52.1234567 times 100000 is 5212345.67, rounds to 5212346 and divides back to
		// 52.12346; trailing zeros are not padded.
		double intermediatePos = Math.round(pos * 100000) / 100000.0;
		return Double.toString(intermediatePos);
	}

	/**
	 * Called by the constructor and on every refresh; the show and hide guards make repeated calls
	 * harmless for the progress dialog.
	 */
	public void update()
	{
		updateGpsFrame();
		updateConnectionFrame();
		updateMap();
		updateLogActivity();

		final PositionSending pendingMessage = controller().positionSending();
		if (pendingMessage.isManualSendInProgress())
		{
			showLogLocationProgress();
		}
		else
		{
			hideLogLocationProgress();
		}
	}

	private void showLogLocationState(String title, String message)
	{
		_logLocationEndedDialog.setTitle(title);
		_logLocationEndedDialog.setMessage(message);
		// The same dialog instance is reused, with its text replaced each time.
		_logLocationEndedDialog.show();
	}

	public void showLogLocationSucceed()
	{
		// The progress dialog is closed first so it does not stay open alongside the result.
		hideLogLocationProgress();
		showLogLocationState(getString(R.string.log_location_success_title), getString(R.string.log_location_success_message));
	}

	public void showLogLocationFailed()
	{
		hideLogLocationProgress();
		showLogLocationState(getString(R.string.log_location_fail_title), getString(R.string.log_location_fail_message));
	}

	@Override
	@NonNull
	public RestoreStateClosure<IdleView> dumpState()
	{
		return dumpState(this);
	}

	@NonNull
	private static RestoreStateClosure<IdleView> dumpState(IdleView view)
	{
		// The closure does nothing when recalled, since the view keeps no state to restore.
		return v ->
			{
			};
	}

	@Override
	public void recallState(@NonNull RestoreStateClosure<IdleView> savedState)
	{
		// Applies the saved closure to this view.
		savedState.recall(this);
	}

	private void showLogLocationProgress()
	{
		// Guarded so repeated updates during a send do not show it again.
		if (!_logLocationProgressDialog.isShowing())
		{
			_logLocationProgressDialog.show();
		}
	}

	private void hideLogLocationProgress()
	{
		if (_logLocationProgressDialog.isShowing())
		{
			_logLocationProgressDialog.dismiss();
		}
	}

	private String getString(int id)
	{
		return view().getContext().getString(id);
	}

	private void updateLogActivity()
	{
		final boolean show = controller().showLogActity();
		final int visibility = show ? View.VISIBLE : View.GONE;
		// The log-activity button and its divider are shown or hidden together.
		view().findViewById(R.id.log_activity).setVisibility(visibility);
		view().findViewById(R.id.buttons_divider).setVisibility(visibility);
	}

	private ProgressDialog _logLocationProgressDialog;
	private AlertDialog _logLocationEndedDialog;

	private Optional<GoogleMap> _googleMap;
	private boolean _isMapInitialized;

	/**
	 * The pattern comes from resources.
	 */
	private DateFormat _dateFormat = new SimpleDateFormat(view().getContext().getString(R.string.position_date_format));

	private static final long ALARM_COUNTDOWN_TIME = 3000;
	private static final long ALARM_COUNTDOWN_INTERVAL = 100;
	private static final float MAP_ZOOM = 16f;
	/**
	 * Converts the remaining milliseconds for display, e.g. 2500 becomes 2.5 seconds.
	 */
	private static final float MILLIS_IN_SECONDS = 1000f;

	/**
	 * A single timer instance serves every press; each ACTION_DOWN starts it again from 3000 ms.
	 */
	private CountDownTimer _countDownTimer = new CountDownTimer(ALARM_COUNTDOWN_TIME,
																ALARM_COUNTDOWN_INTERVAL)
	{

		@Override
		public void onTick(long millisUntilFinished)
		{
			((TextView)view().findViewById(R.id.alarm_hold_timer)).setText(String.format(getString(R.string.alarm_hold_for_time), millisUntilFinished / MILLIS_IN_SECONDS));
		}

		@Override
		public void onFinish()
		{
			// Restores the button's title before the controller handles the alarm.
			stopAlarmCountdown();
			controller().onAlarm();
		}
	};
}

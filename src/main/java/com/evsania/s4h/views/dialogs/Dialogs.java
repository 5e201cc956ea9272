/*
 * Shows the app's modal dialogs through AlertDialog. The public helpers turn a string resource id
 * or a plain text into a message and pass it to one of three private builders, each titled with
 * the attention string. Plain notices come from showAttention, which adds no buttons. The two
 * button dialogs run a caller's Runnable only from their positive button. The progress spinner
 * returns its own dismiss action.
 */
package com.evsania.s4h.views.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.evsania.s4h.R;

/**
 * Интерфейс для создания диалогов в приложении
 */
public final class Dialogs {

	/**
	 * problem is a string resource id, not text, and it is resolved through the given context
	 * before it is shown.
	 */
	public static void showConnectionError(
			int problem,
			Context context
	)
	{
		showAttention(context, context.getString(problem));
	}


	public static void showGenericInteractionProblem(
			Context context,
			String problem
	)
	{
		// Appends the detail after the generic failure text with one space between them, so a
		// detail of "timeout" ends the message as " timeout".
		showAttention(
				context,
				context.getString(
						R.string.server_interaction_generic_fail
				)
				+
				" " + problem
		);
	}

	public static void showServerMessage(
			Context context,
			String message
	)
	{
		showAttention(context, message);
	}

	public static void showExitConfirmation(Context ctx, Runnable onYes){
		showConfirmation(ctx, ctx.getString(R.string.option_exit_message), onYes);
	}


	public static void showExitNotificationMessage(Context ctx, Runnable onOk, String message){
		showSingleChoiceDialog(ctx, onOk, message);
	}

	/**
	 * Because the dialog cannot be cancelled, back or an outside tap cannot close it; the only way
	 * out is the single button, which always runs onOk.
	 */
	private static void showSingleChoiceDialog(Context ctx, Runnable onOk, String message){
		new AlertDialog.Builder(ctx)
		               .setTitle(R.string.attention)
		               .setMessage(message)
		               .setCancelable(false)
		               .setPositiveButton(
				               R.string.token_expired_exit_confirmation,
				               (dialog, which) -> onOk.run()
		               )
		               .show();
	}


	/**
	 * Still cancelable by default, so back or an outside tap closes it without running onYes, as
	 * does the negative button, whose listener is empty.
	 */
	private static void showConfirmation(Context ctx, String message, Runnable onYes){
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.attention)
				.setMessage(message)
				.setPositiveButton(
						R.string.option_exit_positive,
						(dialog, which) -> {onYes.run();}
				)
				.setNegativeButton(
						R.string.option_exit_negative,
						(dialog, which) -> {}
				)
				.show();
	}

	private static void showAttention(Context context, String message)
	{
		new AlertDialog.Builder(context)
				.setTitle(R.string.attention)
				.setMessage(message)
				.show()
		;
	}

	/**
	 * The spinner cannot be cancelled by the user, so the caller must keep the returned Runnable
	 * and run it to close the dialog.
	 */
	public static Runnable showProgressSpinner(final Context context){
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setIndeterminate(true);
		progress.setMessage(context.getString(R.string.loading));
		progress.setCancelable(false);

		progress.show();

		return (progress::dismiss);
	}

}

/*
 * Builds and shows a one-button informational dialog with a centered custom title, and reports the
 * button press and every dismissal to an InfoMessageObserver. Either constructor only stores the
 * text, resolved from resource ids or passed in directly. Nothing appears until Show, which
 * creates a new dialog each time and keeps the latest one for IsShowing and Dismiss. The observer
 * must not be null, because both listeners call it unconditionally.
 */
package com.fenmeria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class InfoMessage {

	String titleText;
	String messageText;

	Context context;
	AlertDialog dialog = null;
	InfoMessageObserver observer = null;

	public InfoMessage(Context aContext, InfoMessageObserver aObserver,
			int aTitle, int aMessage) {
		context = aContext;
		observer = aObserver;

		titleText = aContext.getString(aTitle);
		messageText = aContext.getString(aMessage);
	}

	public InfoMessage(Context aContext, InfoMessageObserver aObserver,
			String aTitle, String aMessage) {
		context = aContext;
		observer = aObserver;

		titleText = aTitle;
		messageText = aMessage;
	}

	public void Show() {
		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(context);

		TextView title = new TextView(context);
		title.setText(titleText);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(context.getResources().getColor(R.color.cicero_dark));
		title.setTextSize(22);

		messageBuilder.setCustomTitle(title);
		messageBuilder.setMessage(messageText);

		messageBuilder.setPositiveButton(context.getResources().getString(
				R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				observer.OnDaClick(dialog, which);
			}
		});

		dialog = messageBuilder.create();
		if (dialog != null) {
			// Not cancelable, so back presses and outside taps do not close it. The OK button
			// closes it after OnDaClick runs, and the dismiss listener then fires as well.
			dialog.setCancelable(false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					observer.OnDaDismiss(dialog);
				}
			});

			dialog.show();

			// The message view and the divider exist only after show, so the centering and
			// recoloring must come after it.
			TextView tv = (TextView) dialog.findViewById(android.R.id.message);
			if (tv != null) {
				tv.setGravity(Gravity.CENTER);
			}

			// getIdentifier returns 0 when the platform has no titleDivider; findViewById then
			// gives null and the recolor is skipped.
			int dividerId = dialog.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);

			if (divider != null) {
				divider.setBackgroundColor(context.getResources().getColor(
						R.color.cicero_dark));
			}
		}
	}

	public boolean IsShowing() {
		return (dialog != null) ? dialog.isShowing() : false;
	}

	public void Dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}

/*
 * Shows a list dialog with a centered custom title and passes the tapped index to the caller's
 * OnClickListener; DiallerHelper uses it for the voice or video choice. The constructor only
 * stores values, and each Show builds a new dialog that is kept for IsShowing and Dismiss.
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

public class MultiMessage {

	String titleText;

	Context context;
	AlertDialog dialog = null;
	CharSequence[] items;
	DialogInterface.OnClickListener ls;

	public MultiMessage(Context aContext,
			String aTitle, CharSequence[] aItems, DialogInterface.OnClickListener aLS) {
		context = aContext;
		items = aItems;
		titleText = aTitle;
		ls = aLS;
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
		messageBuilder.setTitle(R.string.save_to_contacts);
		// The listener receives the tapped item's index in items, and the platform dismisses a
		// list dialog after a tap.
		messageBuilder.setItems(items, ls);

		dialog = messageBuilder.create();
		if (dialog != null) {
			
			dialog.show();

			// Runs after show because the divider view exists only then; a missing titleDivider id
			// gives null and is skipped.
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

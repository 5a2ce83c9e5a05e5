/*
 * Edit-text preference whose bound row always shows the widget frame and draws its title in a
 * light typeface; dialog behaviour is inherited unchanged.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class EditTextPrefScreen extends EditTextPreference {

	View mView;

	public EditTextPrefScreen(Context context) {
		super(context);

		// Only instances created in code get the checkbox_preference row layout; the XML-inflated
		// constructors keep the layout their attributes set.
		setLayoutResource(R.layout.checkbox_preference);
	}

	public EditTextPrefScreen(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	public EditTextPrefScreen(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		mView = view;

		LinearLayout widgetFrameView = ((LinearLayout) mView
				.findViewById(android.R.id.widget_frame));

		// Made visible on every bind; the cast assumes the row layout holds a LinearLayout with
		// the widget_frame id.
		widgetFrameView.setVisibility(View.VISIBLE);

		TextView txtTitle = (TextView) view.findViewById(android.R.id.title);
		if (txtTitle != null) {
			txtTitle.setTypeface(RobotoFont.getLight(getContext()));
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	}
}

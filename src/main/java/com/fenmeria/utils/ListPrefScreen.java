/*
 * List preference whose bound row always shows the widget frame and colors the summary with the
 * summary color resource; dialog handling is inherited.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class ListPrefScreen extends ListPreference {

	View mView;

	public ListPrefScreen(Context context) {
		super(context);

		// Only the constructor used from code sets the checkbox_preference layout; inflated
		// instances keep the layout from their attributes.
		setLayoutResource(R.layout.checkbox_preference);
	}

	public ListPrefScreen(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		mView = view;

		LinearLayout widgetFrameView = ((LinearLayout) mView
				.findViewById(android.R.id.widget_frame));

		widgetFrameView.setVisibility(View.VISIBLE);

		TextView tv = (TextView) view.findViewById(android.R.id.summary);

		if (tv != null) {
			tv.setTextColor(getContext().getResources().getColor(R.color.summary));
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

	}
}

/*
 * Preference row built on the iconpreference layout that shows an optional drawable icon. When
 * there is no icon, the icon view is hidden and the title is restyled instead, with a light
 * typeface, larger text and, if the summary is empty, a left indent. The icon is resolved once in
 * the constructor and applied on each bind.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class IconPreferenceScreen extends Preference {
	static String mType;

	Drawable mIcon = null;
	View mView;

	public IconPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle, int aIcon) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.iconpreference);
		// An icon id of 0 means no icon, which selects the text-only styling in onBindView.
		if (aIcon != 0) {
			mIcon = context.getResources().getDrawable(aIcon);
		}
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs, int aIcon) {
		// Chains with defStyle 0, so every constructor ends in the first one and shares its layout
		// and icon setup.
		this(context, attrs, 0, aIcon);
	}

	public IconPreferenceScreen(Context context, int aIcon) {
		this(context, null, aIcon);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		mView = view;

		LinearLayout widgetFrameView = ((LinearLayout) mView
				.findViewById(android.R.id.widget_frame));

		widgetFrameView.setVisibility(View.VISIBLE);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);

		if (imageView != null && mIcon != null) {
			imageView.setImageDrawable(mIcon);
		} else {
			if (imageView != null) {
				imageView.setVisibility(View.GONE);
			}

			TextView t = (TextView) view.findViewById(android.R.id.title);
			if (t != null) {
				t.setTypeface(RobotoFont.getLight(getContext()));

				// Converts 12 dp to pixels for this display, for example 24 px at density 2.0. The
				// indent is applied only when there is no summary text.
				int offset = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 12, getContext()
								.getResources().getDisplayMetrics());
				if (getSummary() == null || getSummary().length() <= 0) {
					t.setPadding(offset, 0, 0, 0);
				}
			}

			t.setTextSize(22);
		}
	}

}

package com.fenmeria.utils;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;

/**
 * Category header in the app's font. It is created through Customization, which looks up the
 * constructor taking a single Context.
 */
public class CicPreferenceCategory extends PreferenceCategory 
{
	public CicPreferenceCategory(Context context) 
	{
		super(context);
	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);

		final TextView txtTitle = (TextView)view.findViewById(android.R.id.title);
		if (txtTitle != null)
		{
			txtTitle.setTypeface(RobotoFont.getLight(getContext()));
		}
	}
}

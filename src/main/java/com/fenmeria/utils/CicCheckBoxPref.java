/*
 * Uses the stock checkbox preference row, but once the row is bound it gives the title a light
 * Roboto typeface.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CicCheckBoxPref extends CheckBoxPreference 
{
	public CicCheckBoxPref(Context context) 
	{
		super(context);
		
	}

	public CicCheckBoxPref(Context ctx, AttributeSet attrs, int defStyle) 
	{
		super(ctx, attrs, defStyle);
	}

	public CicCheckBoxPref(Context ctx, AttributeSet attrs) 
	{
		super(ctx, attrs);
	}
	
	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);
	
		final TextView txtTitle = (TextView)view.findViewById(android.R.id.title);
		// The title is found by its platform id; if the bound layout lacks it, the title keeps its
		// default font.
		if (txtTitle != null)
		{
			txtTitle.setTypeface(RobotoFont.getLight(getContext()));
		}
	}	
}

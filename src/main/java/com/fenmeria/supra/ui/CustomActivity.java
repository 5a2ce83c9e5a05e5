/*
 * Activity base that only adds empty preSetLayout and postSetLayout hooks for subclasses.
 */
package com.fenmeria.supra.ui;

import android.app.Activity;
import android.os.Bundle;

public class CustomActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	public void preSetLayout() {};
	public void postSetLayout() {};
}

/*
 * ListActivity base that adds the same empty preSetLayout and postSetLayout hooks for subclasses
 * to override.
 */
package com.fenmeria.supra.ui;

import android.app.ListActivity;
import android.os.Bundle;

public class CustomListActivity extends ListActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{              
		super.onCreate(savedInstanceState);
	}
	
	public void preSetLayout() {};
	public void postSetLayout() {};

}

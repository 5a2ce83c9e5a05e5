/*
 * Callback contract for InfoMessage: OnDaClick runs when OK is pressed and OnDaDismiss on every
 * dismissal, so one OK press triggers both.
 */
package com.fenmeria.utils;

import android.content.DialogInterface;

public abstract class InfoMessageObserver {

	public InfoMessageObserver() {
	}

	public abstract void OnDaClick(DialogInterface dialog, int which);

	public abstract void OnDaDismiss(DialogInterface dialog);
}

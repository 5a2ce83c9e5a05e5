/*
 * A keypad fragment whose click handling simply passes through to its parent.
 */
package com.fenmeria.supra.ui;

import android.view.View;

public class KeypadFragmentV extends KeypadFragment {

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}

/*
 * Callbacks that report a list item's click or selection change by its position.
 */
package com.fenmeria.utils;

public interface UIListObserver {

	void OnItemClicked(int position);
	void OnItemSelectionChanged(Object obj, int position);
}

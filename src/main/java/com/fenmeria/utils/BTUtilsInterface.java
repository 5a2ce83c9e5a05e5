package com.fenmeria.utils;

/**
 * Interface used to report Bluetooth state changes back to an activity
 */
public interface BTUtilsInterface
{

	/**
	 * Called when the Bluetooth state is switched on or off
	 * @param on    True if on, False if off
	 */
	public void BlueToothSetOnOff(boolean on);

}

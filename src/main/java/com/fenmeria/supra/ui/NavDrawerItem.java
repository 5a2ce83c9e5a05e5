package com.fenmeria.supra.ui;

/**
 * One row of the navigation drawer. A title of "-" makes the row a separator; the counter text,
 * such as "(3 missed)", is shown only when counterVisible is set.
 */
public class NavDrawerItem {

	private String title;
	private int icon;
	private boolean isCounterVisible = false;
	private String count = "";

	public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
		this.title = title;
		this.icon = icon;
		this.isCounterVisible = isCounterVisible;
		this.count = count;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public boolean getCounterVisibility() {
		return isCounterVisible;
	}

	public String getCount() {
		return count;
	}
}

/*
 * Turns a list of NavDrawerItem into views for the drawer's ListView and builds every row in code.
 * Its two view types keep recycling apart: a separator view is only handed back for separator
 * positions, so getView can cast any other recycled view to the three-child LinearLayout it built.
 * The adapter holds the caller's list itself, so it sees later changes to that list.
 */
package com.fenmeria.supra.ui;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

/**
 * Rows of the navigation drawer, built in code: a thin line for a "-" item, otherwise icon, title
 * and, when the item asks for it, its counter text.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values that getItemViewType returns: 0 for rows and 1
		// for separators.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only a title exactly equal to "-" makes a separator, and a null title throws here.
		return navDrawerItems.get(position).getTitle().equals("-") ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerItem item = navDrawerItems.get(position);

		if (getItemViewType(position) == 1) {
			if (convertView == null) {
				// A separator is a bare 1 dp light grey line that does not depend on the item, so
				// a recycled one is returned unchanged.
				convertView = new View(context);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(1)));
				convertView.setBackgroundColor(Color.LTGRAY);
			}
			return convertView;
		}

		if (convertView == null) {
			LinearLayout row = new LinearLayout(context);
			// Children are added in a fixed order (icon at 0, title at 1, counter at 2), and the
			// binding below finds them by these indexes.
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(48)));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(16), 0, dp(16), 0);
			// the row of the shown page is checked (activated)
			row.setBackgroundResource(R.drawable.list_selector_purple_simple);

			ImageView icon = new ImageView(context);
			row.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

			TextView title = new TextView(context);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			title.setPadding(dp(16), 0, 0, 0);
			// Zero width with weight 1 lets the title take whatever space the icon and counter
			// leave.
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			TextView counter = new TextView(context);
			counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			row.addView(counter);
			convertView = row;
		}

		// Binding runs for new and recycled rows alike, so every child is set again, and a counter
		// shown for an earlier item is hidden.
		LinearLayout row = (LinearLayout) convertView;
		((ImageView) row.getChildAt(0)).setImageResource(item.getIcon());
		((TextView) row.getChildAt(1)).setText(item.getTitle());
		TextView counter = (TextView) row.getChildAt(2);
		// The counter shows only when the item asks for it and its text is non-empty, so an item
		// that is visible but has a count of "" stays hidden.
		if (item.getCounterVisibility() && item.getCount().length() > 0) {
			counter.setText(item.getCount());
			counter.setVisibility(View.VISIBLE);
		} else {
			counter.setVisibility(View.GONE);
		}
		return convertView;
	}

	private int dp(int value) {
		// Converts dp to pixels for this screen and truncates the result; with a density of 2.0,
		// dp(48) gives 96.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}

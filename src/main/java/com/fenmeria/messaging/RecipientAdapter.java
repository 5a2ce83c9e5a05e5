package com.fenmeria.messaging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Recipient rows showing the contact name, or the number when there is none. Tapping a row
 * removes that recipient from the shared list.
 */
public class RecipientAdapter extends ArrayAdapter<Recipient> {

	public RecipientAdapter(Context context, ArrayList<Recipient> aRecipients, ListView aListView) {
		super(context, android.R.layout.simple_list_item_1, aRecipients);

		aListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				remove(getItem(position));
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		Recipient rec = getItem(position);
		row.setText((rec.rName != null) ? rec.rName : rec.rNumber);
		return row;
	}
}

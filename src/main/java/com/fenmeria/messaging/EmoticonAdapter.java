/*
 * Shows an array of Emoticon items in emoticons_row views, each with its image, name and value,
 * and reuses rows through a ViewHolder stored in the view tag.
 */
package com.fenmeria.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class EmoticonAdapter extends ArrayAdapter<Emoticon> {

	private LayoutInflater inflater;


	public EmoticonAdapter(Context context, Emoticon [] objects) {
		super(context, R.layout.emoticons_row, objects);

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.emoticons_row, null);

			holder = new ViewHolder();


			holder.nameTxVw = (TextView) convertView.findViewById(R.id.emoticon_text);
			holder.valTxVw = (TextView) convertView.findViewById(R.id.emoticon_value);
			holder.picVw = (ImageView) convertView.findViewById(R.id.emoticon_pic);

			convertView.setTag(holder);
		} else {
			// Recycled rows already hold their child views in the tag, so findViewById runs only
			// once per inflated row.
			holder = (ViewHolder) convertView.getTag();
		}

		Emoticon emo = getItem(position);

		// A null item leaves a recycled row showing whatever it held last.
		if (emo != null) {
			holder.picVw.setImageResource(emo.getImg());
			holder.nameTxVw.setText(emo.getName());
			holder.valTxVw.setText(emo.getVal());
		}
		return convertView;
	}

	static class ViewHolder
	{
		TextView nameTxVw;
		TextView valTxVw;
		ImageView picVw;
	}
}

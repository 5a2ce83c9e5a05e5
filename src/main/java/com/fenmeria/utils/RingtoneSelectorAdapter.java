/*
 * Lists the ringtones from the shared RingtoneHelper for selection, one cell per entry with its
 * name and a radio image that is on for the currently selected ringtone. Count, items and ids all
 * come from the helper's combined custom-then-system list, so the adapter holds no ringtone state
 * of its own.
 */
package com.fenmeria.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class RingtoneSelectorAdapter extends BaseAdapter {

    LayoutInflater inflater;
    RingtoneHelper ringtoneHelper;
    Context context;

    public RingtoneSelectorAdapter(Context context){

        ringtoneHelper = RingtoneHelper.GetInstance(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return ringtoneHelper.count();
    }

    @Override
    public Object getItem(int pos) {
        return ringtoneHelper.getRingtone(pos);
    }

    @Override
    public long getItemId(int arg0) {
        return ringtoneHelper.getRingtone(arg0).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.ringtone_selector_cell, parent, false);

        TextView tv = (TextView) vi.findViewById(R.id.ringtone_selector_cell_text);
        tv.setText(((CicRingtone)getItem(position)).getName());
        tv.setTypeface(RobotoFont.getLight(this.context));
        ImageView checkImage = (ImageView) vi.findViewById(R.id.ringtone_selector_cell_image);
        // The selected ringtone's id is compared with the row position, which relies on ids
        // matching positions in the combined list, as they do for system ringtones.
        if (position == ringtoneHelper.getSelected().getId())
            checkImage.setImageResource(R.drawable.btn_radio_on_focused_holo_dark);

        else
            checkImage.setImageResource(R.drawable.btn_radio_off_focused_holo_dark);

        return vi;
    }
}

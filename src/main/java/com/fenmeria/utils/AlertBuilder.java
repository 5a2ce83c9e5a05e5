/*
 * An AlertDialog.Builder whose title setters, on Honeycomb and later, inflate a custom title
 * layout (optionally with an image) and install it with setCustomTitle; on older releases they
 * fall back to the stock title. Each setter returns this typed as AlertBuilder, so chained calls
 * keep access to setPicTitle. The stored context supplies the inflater and the string lookups.
 */
package com.fenmeria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class AlertBuilder extends AlertDialog.Builder {
	
	/**
	 * Used to get the layout inflater and to resolve string ids; it is held for the builder's
	 * whole lifetime.
	 */
	Context _context;
	
    public AlertBuilder(Context context) {
        super(context);
        _context = context;
    }

    @Override
    public AlertBuilder setTitle(CharSequence title) {
        // Below API 11 the stock title is used; from 11 up, the text goes into the inflated
        // custom_title view instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.setTitle(title);
        } else {
            // Inflated with a null parent, because the dialog attaches the view itself through
            // setCustomTitle.
            View view = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_title, null);
            TextView temp = (TextView) view.findViewById(R.id.title);
            temp.setText(title);
            setCustomTitle(view);
        }
        return this;
    }

    @Override
    public AlertBuilder setTitle(int titleID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.setTitle(titleID);
        } else {
            View view = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_title, null);
            TextView temp = (TextView) view.findViewById(R.id.title);
            // The id is resolved to text here because the custom TextView is given a string, not
            // the resource id.
            temp.setText(_context.getString(titleID));
            setCustomTitle(view);
        }
        return this;
    }

    public AlertBuilder setPicTitle(CharSequence title, int picResID) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // On releases before Honeycomb, the picture is dropped and only the text title is
            // shown.
            super.setTitle(title);
        } else {
            View view = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_pic_title, null);
            ImageView image = (ImageView) view.findViewById(R.id.title_pic);
            image.setImageResource(picResID);
            TextView temp = (TextView) view.findViewById(R.id.title);
            temp.setText(title);
            setCustomTitle(view);
        }
        return this;
    }
}

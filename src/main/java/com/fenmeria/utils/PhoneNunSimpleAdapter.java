package com.fenmeria.utils;

import android.content.Context;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Contact suggestions for phone number entry. The rows are maps with "Name", "Phone" and "Type".
 * Typed text matches a row when a word of its name starts with it, or when its digits occur in
 * the row's phone digits, so "5551234" finds "555-1234". A picked row completes to its number.
 */
public class PhoneNunSimpleAdapter extends SimpleAdapter {

    private final ArrayList<Map<String, String>> allData;
    private final ArrayList<Map<String, String>> shownData;
    private Filter filter = null;

    public PhoneNunSimpleAdapter(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
        this(context, (data != null) ? data : new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>(), resource, from, to);
    }

    /**
     * The adapter shows shown, which the filter refills from all; all itself is never changed.
     */
    private PhoneNunSimpleAdapter(Context context, ArrayList<Map<String, String>> all, ArrayList<Map<String, String>> shown, int resource, String[] from, int[] to) {
        super(context, shown, resource, from, to);
        allData = all;
        shownData = shown;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new PhoneNumFilter();
        return filter;
    }

    private class PhoneNumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String text = (constraint == null) ? "" : constraint.toString().toLowerCase();
            String digits = text.replaceAll("\\D", "");
            ArrayList<Map<String, String>> matches = new ArrayList<Map<String, String>>();

            for (Map<String, String> row : allData) {
                String name = row.get("Name");
                String phone = row.get("Phone");
                boolean match = (name != null) && (" " + name.toLowerCase()).contains(" " + text);
                if (!match && digits.length() > 0 && phone != null)
                    match = phone.replaceAll("\\D", "").contains(digits);
                if (match)
                    matches.add(row);
            }

            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shownData.clear();
            shownData.addAll((ArrayList<Map<String, String>>) results.values);
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }

        @SuppressWarnings("unchecked")
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Map<String, String>) resultValue).get("Phone");
        }
    }
}

/*
 * A list adapter for contact rows interleaved with section headers, for a pinned-section list that
 * can also jump by section. Each position gets one of three view types: 0 for a header, which is
 * the only pinned type; 2 for an entry right after a header; and 1 for any other entry. Types 1
 * and 2 use different row layouts. getView inflates and fills a ViewHolder the first time and only
 * rebinds it when a view is reused. The selected row, held in curSelectedPos, is marked by an
 * underline colour or by a background, as the settings choose. A simple-list setting hides the
 * photo, star and initial. setUpTheSections must run before the section index methods, since
 * alphaIndexer and sections stay null until then.
 */
package com.fenmeria.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.PinnedSectionListView;
import com.fenmeria.utils.RobotoFont;
import com.fenmeria.utils.RoundedAvatarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class EntryAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

    private Context context;
    private ArrayList<Item> items;
    private LayoutInflater inflater;
    /**
     * Shared fallback avatar for entries without a photo, scaled to 50 dp square; it stays null if
     * decoding or scaling throws.
     */
    RoundedAvatarDrawable icon = null;
    HashMap<String, Integer> alphaIndexer;
    String[] sections;
    /**
     * -1 means no row is selected.
     */
    int curSelectedPos = -1;
    Settings settingsInstance = null;

    public EntryAdapter(Context aContext,ArrayList<Item> items)
    {
        super(aContext, 0, items);
        this.context = aContext;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settingsInstance = (Settings) Customization.getSingletonClassInstance( context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null );

        // get the pointer to the unknown contact picture
        Bitmap iconBitmap =  BitmapFactory.decodeResource(context.getResources(), R.drawable.contact_pic_not_saved);
        try
        {
            // 50 dp converted to pixels for this screen; at density 2.0 this gives 100 px.
            int prefVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
            icon = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(iconBitmap, prefVal, prefVal));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns (0, 1 and 2), so the list only hands back
        // reused views of the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Trace for [header A, entry, entry]: position 0 gives 0, position 1 gives 2 because the
        // previous item is a header, and position 2 gives 1. A null item gives 0, and an entry at
        // position 0 gives 1.
        int returnVal = 0;
        Item curItem = items.get(position);
        if ((curItem != null) && (curItem.isSection() == false))
        {
            if (position > 0)
            {
                curItem = items.get(position - 1);
                if (curItem.isSection() == true)
                {
                    returnVal = 2;
                }
                else
                {
                    returnVal = 1;
                }
            }
            else
            {
                returnVal = 1;
            }
        }
        return returnVal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New view: inflate the layout for its type, fill the holder, bind the item and store the
        // holder as the tag for later reuse.
        if (convertView==null)
        {
            ViewHolder holder = new ViewHolder();

            switch (getItemViewType(position)) {
                case 0:
                    convertView = inflater.inflate(R.layout.sectionheader, null);
                    // Header rows get no click or long-click handling.
                    convertView.setOnClickListener(null);
                    convertView.setOnLongClickListener(null);
                    convertView.setLongClickable(false);
                    holder.sectionView = (TextView) convertView.findViewById(R.id.header);
                    SectionItem section = (SectionItem) items.get(position);
                    holder.sectionView.setText(section.getTitle());
                    holder.sectionView.setTypeface(RobotoFont.getBoldCondensed(context));
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.contact_row, null);
                    holder.text_underline = convertView.findViewById(R.id.text_underline);
                    // The selected row gets the dark underline when underline selection is on, and
                    // otherwise the selected background; other rows get a white underline or the
                    // plain background.
                    if(position == curSelectedPos)
                    {
                        if(settingsInstance.getUnderlineSelection())
                            holder.text_underline.setBackgroundColor(context.getResources().getColor(R.color.cicero_dark));
                        else
                        {
                            convertView.setBackgroundResource(R.drawable.list_item_selected_background);
                        }
                    }
                    else
                    {
                        if(settingsInstance.getUnderlineSelection())
                        {
                            holder.text_underline.setBackgroundColor(Color.WHITE);
                        }
                        else
                        {
                            convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);
                        }
                    }
                    holder.title = (TextView) convertView.findViewById(R.id.contact_displayname);
                    holder.title.setTypeface(RobotoFont.getLight(context));
                    holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);
                    holder.starPic = (ImageView) convertView.findViewById(R.id.fav_star);
                    holder.letter = (TextView) convertView.findViewById(R.id.letter);
                    EntryItem entry = (EntryItem) items.get(position);
                    if (holder.title != null) {
                        holder.title.setText(entry.title);
                    }

                    // Simple-list mode hides the photo, star and initial, and shows the long
                    // divider in place of the short one when the layout has both.
                    if(settingsInstance.showSimpleContactList())
                    {
                        holder.contactPic.setVisibility(View.GONE);
                        holder.starPic.setVisibility(View.GONE);
                        holder.letter.setVisibility(View.GONE);

                        View contactShortLine = convertView.findViewById(R.id.contact_shortline);
                        View contactLongLine = convertView.findViewById(R.id.contact_longline);

                        if((contactShortLine != null) && (contactLongLine != null)) {
                            contactShortLine.setVisibility(View.GONE);
                            contactLongLine.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        // With no photo, the fallback avatar is shown with the first character of
                        // the title over it; an empty or null title leaves the letter blank.
                        if (entry.contactPhoto != null) {
                            holder.contactPic.setImageDrawable(entry.contactPhoto);
                            holder.letter.setText("");
                        } else {
                            holder.contactPic.setImageDrawable(icon);
                            if ((holder.letter != null) && (entry.title != null) && (entry.title.isEmpty() == false)) {
                                holder.letter.setText(entry.title.substring(0, 1));
                            } else {
                                holder.letter.setText("");
                            }
                        }

                        // Only fav == 1 shows the star; INVISIBLE keeps its space, so titles stay
                        // aligned.
                        if (entry.fav == 1) {
                            holder.starPic.setVisibility(View.VISIBLE);
                        } else {
                            holder.starPic.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
                case 2:
                    // The first row after a header uses its own layout; it is bound like type 1,
                    // except that simple mode leaves the divider lines unchanged.
                    convertView = inflater.inflate(R.layout.contact_row_first, null);
                    holder.text_underline = convertView.findViewById(R.id.text_underline);
                    if(position == curSelectedPos)
                    {
                        if(settingsInstance.getUnderlineSelection())
                            holder.text_underline.setBackgroundColor(context.getResources().getColor(R.color.cicero_dark));
                        else
                        {
                            convertView.setBackgroundResource(R.drawable.list_item_selected_background);
                        }
                    }
                    else
                    {
                        if(settingsInstance.getUnderlineSelection())
                        {
                            holder.text_underline.setBackgroundColor(Color.WHITE);
                        }
                        else
                        {
                            convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);
                        }
                    }

                    holder.title = (TextView) convertView.findViewById(R.id.contact_displayname);
                    holder.title.setTypeface(RobotoFont.getLight(context));
                    holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);
                    holder.starPic = (ImageView) convertView.findViewById(R.id.fav_star);
                    holder.letter = (TextView) convertView.findViewById(R.id.letter);

                    entry = (EntryItem) items.get(position);
                    if (holder.title != null) {
                        holder.title.setText(entry.title);
                    }

                    if(settingsInstance.showSimpleContactList())
                    {
                        holder.contactPic.setVisibility(View.GONE);
                        holder.starPic.setVisibility(View.GONE);
                        holder.letter.setVisibility(View.GONE);
                    }
                    else
                    {

                        if (entry.contactPhoto != null) {
                            holder.contactPic.setImageDrawable(entry.contactPhoto);
                            holder.letter.setText("");
                        } else {
                            holder.contactPic.setImageDrawable(icon);
                            if ((holder.letter != null) && (entry.title != null) && (entry.title.isEmpty() == false)) {
                                holder.letter.setText(entry.title.substring(0, 1));
                            } else {
                                holder.letter.setText("");
                            }
                        }

                        if (entry.fav == 1) {
                            holder.starPic.setVisibility(View.VISIBLE);
                        } else {
                            holder.starPic.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;
            }
            convertView.setTag(holder);
        }
        else //Already Set Once
        {
            // Reused view: the holder comes from the tag. Text, photo, star and selection are
            // bound again, while the typefaces and the visibility set in simple mode at inflation
            // are kept.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if(holder!=null) {
                switch (getItemViewType(position)) {
                    case 0:
                        SectionItem section = (SectionItem) items.get(position);
                        holder.sectionView.setText(section.getTitle());
                        break;
                    case 1:
                    case 2:
                        // Both selection branches are applied again, so a reused view does not
                        // keep the highlight of the row it showed before.
                        if(position == curSelectedPos)
                        {
                            if(settingsInstance.getUnderlineSelection())
                                holder.text_underline.setBackgroundColor(context.getResources().getColor(R.color.cicero_dark));
                            else
                            {
                                convertView.setBackgroundResource(R.drawable.list_item_selected_background);
                            }
                        }
                        else
                        {
                            if(settingsInstance.getUnderlineSelection())
                            {
                                holder.text_underline.setBackgroundColor(Color.WHITE);
                            }
                            else
                            {
                                convertView.setBackgroundResource(R.drawable.list_item_not_selected_background);
                            }
                        }
                        EntryItem contact = (EntryItem) items.get(position);
                        if (holder.title != null) {
                            holder.title.setText(contact.title);
                        }
                        if(settingsInstance.showSimpleContactList() == false) {
                            if (contact.contactPhoto != null) {
                                holder.contactPic.setImageDrawable(contact.contactPhoto);
                                holder.letter.setText("");
                            } else {
                                holder.contactPic.setImageDrawable(icon);
                                if ((holder.letter != null) && (contact.title != null) && (contact.title.isEmpty() == false)) {
                                    holder.letter.setText(contact.title.substring(0, 1));
                                } else {
                                    holder.letter.setText("");
                                }
                            }
                            if (contact.fav == 1) {
                                holder.starPic.setVisibility(View.VISIBLE);
                            } else {
                                holder.starPic.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                }
            }
        }

        return convertView;
    }

    public static class ViewHolder{
        TextView title;
        TextView sectionView;
        ImageView contactPic;
        ImageView starPic;
        TextView letter;
        View text_underline;
    }

    /**
     * Maps a section index to the list position of its header; an index out of range, or a call
     * before setUpTheSections, is caught and yields 0.
     */
    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        try{
            position = alphaIndexer.get(sections[section]);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Scans from the last section down and returns the first section whose header lies at or
     * before position. With A at 0 and B at 5, position 5 gives 1 and position 4 gives 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // This relies on header positions rising with section index, which holds when the headers
        // appear in the list in sorted title order; a position before every header leaves section
        // at 0.
        for(int x=sections.length-1;x>=0;x--){
            if(position>=alphaIndexer.get(sections[x])){
                section = x;
                break;
            }
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /**
     * Records the position of each titled header; if two headers share a title, put keeps the
     * later position. With header A at 0 and B at 5, sections becomes [A, B] and the map becomes A
     * to 0, B to 5.
     */
    public void setUpTheSections(ArrayList<Item> data) {
        alphaIndexer = new HashMap<String, Integer>();
        int size = data.size();
        for (int x = 0; x < size; x++) {
            Item data_item = data.get(x);
            if (data_item != null)
            {
                if(data_item.isSection())
                {
                    SectionItem sectionData = (SectionItem) data_item;
                    String ch = sectionData.getTitle();
                    if(ch != null)
                    {
                        alphaIndexer.put(ch, x);
                    }
                }
            }
        }
        Set<String> sectionLetters = alphaIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(
                sectionLetters);
        // Natural String order is case-sensitive, so upper-case titles sort before lower-case
        // ones.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows (type 0) stay pinned at the top while the list scrolls.
        return viewType == 0;
    }

    /**
     * Returns the previous selection so the caller can refresh both rows; it does not redraw the
     * list by itself.
     */
    public int SetCurSelectedPos(int pos)
    {
        int tmp = curSelectedPos;
        curSelectedPos = pos;
        return tmp;
    }
}

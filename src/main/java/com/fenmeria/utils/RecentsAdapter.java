/*
 * Adapts a call-log cursor into list rows grouped by calendar day. newView and getItemViewType
 * pick a header layout for the first call of each day and a plain row otherwise. bindView fills
 * each row with the caller's name, photo or initial, call type icon, time and, in header rows, a
 * today, yesterday or date label. Contact lookups are cached per number in three maps until
 * Refresh clears them. getView adds selection styling for the position stored by
 * SetCurSelectedPos, and each row's call button dials the number read again through the call log
 * controller.
 */
package com.fenmeria.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenmeria.callloglib.CallLogControllerInterface;
import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.supra.ui.KeypadActivity;
import com.fenmeria.suprabase.R;

import java.util.Calendar;
import java.util.HashMap;

public class RecentsAdapter extends SimpleCursorAdapter implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

    /**
     * Row layouts: a group-start row carries a day header above the call and a continuation row
     * does not; getViewTypeCount reports both so the list recycles each kind separately.
     */
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT  = 1;
    private static final int VIEW_TYPE_COUNT       = 2;

    /**
     * Pattern used when the device is in 24-hour mode; the comma in both patterns splits the text
     * into the day part for the header and the time part for the row.
     */
    private static final String T24 = "dd MMM, kk:mm";
    private static final String T12 = "dd MMM, h:mm aa";

    private Context _context = null;
    /**
     * Adapter position drawn as selected by getView; -1 means no row is selected.
     */
    int curSelectedPos = -1;

    private Drawable mDrawableOutgoing = null;
    /**
     * Fallback avatar for a contact without a photo, shown behind the name's first letter; it and
     * icon_not_saved are both decoded from the same resource and scaled to 50dp square.
     */
    RoundedAvatarDrawable icon;
    RoundedAvatarDrawable icon_not_saved;
    /**
     * Per-number caches filled on the first bind of a number and read on later binds; the key is
     * the number as read, or the text null when the number is missing, so hidden and unknown
     * callers share the -2 and -1 keys.
     */
    HashMap<String,RoundedAvatarDrawable> photoBook = null;
    HashMap<String,String>                  nameBook = null;
    HashMap<String,String>                letterBook = null;

    /**
     * Overwritten on each newView and bindView, so they only hold the views of the last row
     * handled.
     */
    ImageView mCall    = null;
    TextView  mDate    = null;

    CallLogControllerInterface callLogControllerInterface = null;
    ListView                              myView          = null;

    Activity owner = null;

    Settings settingsInstance = null;

    LayoutInflater mInflater;

    @SuppressLint("UseSparseArrays")
    public RecentsAdapter(Context aContext, int layout, Cursor c, String[] from, int[] to, ListView aMyView, CallLogControllerInterface aCallLogControllerInterface,Activity aOwner) {
        super(aContext, layout, c, from, to);
        this._context = aContext;
        this.myView = aMyView;
        this.callLogControllerInterface = aCallLogControllerInterface;
        this.owner = aOwner;
        // Settings come from the customization singleton; bindView and getView read display
        // options from it on every row.
        this.settingsInstance = (Settings) Customization.getSingletonClassInstance(_context, R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

        mInflater = LayoutInflater.from(_context);

        mDrawableOutgoing = _context.getResources().getDrawable(R.drawable.call_log_list_outgoing_call);

        // 50dp converted to pixels for the current screen density, e.g. 100px at a density of 2.0.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, _context.getResources().getDisplayMetrics());
        int height = width;

        Bitmap b_icon = BitmapFactory.decodeResource(_context.getResources(), R.drawable.contact_pic_not_saved);
        icon = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon, width, height));
        Bitmap b_icon_not_saved = BitmapFactory.decodeResource(_context.getResources(), R.drawable.contact_pic_not_saved);
        icon_not_saved = new RoundedAvatarDrawable(BitmapHelper.ScaleBitmapToDimensions(b_icon_not_saved, width, height));
        photoBook = new HashMap<String, RoundedAvatarDrawable>();
        nameBook = new HashMap<String, String>();
        letterBook = new HashMap<String, String>();
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 has no previous row to compare with, so it starts a group.
        if (position == 0) {
            return VIEW_TYPE_GROUP_START;
        }

        Cursor cursor = getCursor();
        // isNewGroup reads the date at the cursor's current row, so the cursor has to sit on this
        // position first.
        cursor.moveToPosition(position);

        boolean bNewGroup = isNewGroup(cursor, position);
        return bNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
    }

    /**
     * Drops cached names, photos and letters so the next bind of each number queries the contacts
     * again.
     */
    public void Refresh()
    {
        photoBook.clear();
        nameBook.clear();
        letterBook.clear();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
        // From API 19 the presentation column marks withheld callers; they are rewritten to the
        // markers -2 (restricted) and -1 (unknown), which skip the contact lookup and are swapped
        // for display text further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int number_presentation = cursor.getInt(cursor.getColumnIndex(Calls.NUMBER_PRESENTATION));
            if (number_presentation == Calls.PRESENTATION_RESTRICTED)
                number = "-2";
            if (number_presentation == Calls.PRESENTATION_UNKNOWN)
                number = "-1";
        }
        TextView tv = (TextView) view.findViewById(R.id.displayname);
        TextView tvNumber = (TextView) view.findViewById(R.id.number);
        ImageView contact_pic = (ImageView) view.findViewById(R.id.contact_pic);

        TextView letterView = (TextView)view.findViewById(R.id.letter);

        // Nothing is bound unless the row has a picture, name and letter view.
        if (contact_pic != null && tv != null && letterView != null) {
            // Simple list mode hides the avatar and letter and swaps the short divider for the
            // full-width one.
            if (settingsInstance.showSimpleContactList()) {
                contact_pic.setVisibility(View.GONE);
                letterView.setVisibility(View.GONE);
                View shortline = view.findViewById(R.id.contact_shortline);
                View longline  = view.findViewById(R.id.contact_longline);
                if (shortline != null && longline != null) {
                    shortline.setVisibility(View.GONE);
                    longline.setVisibility(View.VISIBLE);
                }
            }

            String key_number = number;
            if (number == null) {
                key_number = "null";
            }

            RoundedAvatarDrawable contactPhoto = photoBook.get(key_number);
            String contactName = nameBook.get(key_number);
            String rightLetter = letterBook.get(key_number);
            String letter=rightLetter !=null ? rightLetter : "";

            // A cache miss is when both name and photo are absent; the lookup result, including
            // its fallbacks, is then stored under the key so later binds of the same number skip
            // the contacts query.
            if (contactPhoto == null && contactName == null) {
                Cursor res = getContactCursor(number);
                if (res != null) {
                    // The lookup cursor is already on its first match, so the name comes from the
                    // first matching contact.
                    contactName = res.getString(res.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));

                    int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
                    int height = width;

                    // Photos are loaded only when avatars are shown, so in simple mode the cached
                    // photo stays null.
                    if (!settingsInstance.showSimpleContactList()) {
                        contactPhoto = BitmapHelper.loadRoundedAvatarDrawableFromCursorWithDimensions(context, res, width, height);
                    }
                    res.close();
                }
                if (!settingsInstance.showSimpleContactList()) {
                    // Without a photo, a named contact shows the generic avatar with the name's
                    // first character, the voicemail number shows V, and any other non-empty
                    // number shows the not-saved avatar with no letter.
                    if (contactPhoto == null) {
                        contactPhoto = icon;
                        if (contactName != null && !contactName.isEmpty()) {
                            letter = contactName.substring(0, 1);
                        } else if (number != null && !number.isEmpty()) {
                            if (number.compareTo(settingsInstance.getVoIPVoicemailNum()) == 0) {
                                letter = "V";
                            } else {
                                letter = "";
                                contactPhoto = icon_not_saved;
                            }
                        }
                    }
                }
                // Unmatched numbers fall back to the voicemail label or the raw number, so the
                // name cached here is null only when the number itself is null.
                if (contactName == null) {
                    if (number != null && number.compareTo(settingsInstance.getVoIPVoicemailNum())==0)
                        contactName = _context.getString(R.string.voicemail_menu);
                    else
                        contactName = number;
                }

                photoBook.put(key_number, contactPhoto);
                nameBook.put(key_number, contactName);
                letterBook.put(key_number, letter);
            }

            letterView.setTypeface(RobotoFont.getLight(context));
            letterView.setText(letter);


            // The markers are replaced only after caching, so the caches keep the -2 and -1 keys
            // while the row shows the localized hidden or unknown text.
            if ("-2".equals(number)) { //Hidden number
                number = _context.getString(R.string.hidden_number_text);
                contactName = _context.getString(R.string.hidden_number_text);
            }
            else if ("-1".equals(number)) //Unknown number
            {
                number = _context.getString(R.string.unknown_number_text);
                contactName = _context.getString(R.string.unknown_number_text);
            }

            int callType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            if (!settingsInstance.showSimpleContactList()) {
                // A failure setting the picture is logged and the rest of the row is still bound.
                try {
                    contact_pic.setImageDrawable(contactPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            tv.setTypeface(RobotoFont.getLight(context));
            tvNumber.setTypeface(RobotoFont.getLight(context));

            // Missed calls use the red text selector for both name and number; all other call
            // types use the purple one.
            if (callType==Calls.MISSED_TYPE) {
                tv.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_red_text));
                tvNumber.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_red_text));
            } else {
                tv.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_purple_text));
                tvNumber.setTextColor(context.getResources().getColorStateList(R.drawable.list_selector_purple_text));
            }

            tv.setText(DiallerHelper.localizeNum(context, contactName));
            ImageView calltype = (ImageView) view.findViewById(R.id.calltype);
            // The call type icon, time, header, number and call button are bound only when the row
            // has a calltype view.
            if (calltype != null) {
                // Set the call icon correctly
                switch (callType) {
                    // Only outgoing calls show an icon; incoming and missed keep their space with
                    // INVISIBLE, and other types leave the view as the recycled row had it.
                    case Calls.OUTGOING_TYPE:
                        calltype.setVisibility(View.VISIBLE);
                        calltype.setImageDrawable(mDrawableOutgoing);
                        break;

                    case Calls.INCOMING_TYPE:
                    case Calls.MISSED_TYPE:
                        calltype.setVisibility(View.INVISIBLE);
                        break;

                    default:
                        break;
                }

                long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
                String format = T12;
                if (DateFormat.is24HourFormat(context)) {
                    format = T24;
                }
                // The text has the form day, comma, time; everything after the comma, including
                // the leading space, goes to the time view and the part before it to the header.
                String dateStr = DateFormat.format(format, date).toString();
                TextView tvDate = (TextView)view.findViewById(R.id.date);
                int nDateStart = dateStr.indexOf(",");
                if (tvDate != null) {
                    tvDate.setTypeface(RobotoFont.getLight(context));
                    tvDate.setText(dateStr.substring(nDateStart + 1));
                }

                // Only group-start rows have a header view, so the today, yesterday or day label
                // is written once per day group.
                TextView tvHeader = (TextView)view.findViewById(R.id.header);
                if (tvHeader != null) {
                    tvHeader.setTypeface(RobotoFont.getLight(context));

                    long nWhenThis = cursor.getLong(cursor.getColumnIndex(Calls.DATE));

                    cursor.moveToPosition(cursor.getPosition());

                    Calendar calThis = Calendar.getInstance();
                    calThis.setTimeInMillis(nWhenThis);

                    Calendar now = Calendar.getInstance();
                    Calendar yesterday = Calendar.getInstance();
                    // Yesterday is found by subtracting a calendar day and is compared by both
                    // day-of-year and year, so the year boundary works: on the first day of a
                    // year, yesterday is the last day of the previous year.
                    yesterday.add(Calendar.DATE, -1);

                    if (now.get(Calendar.DAY_OF_YEAR) == calThis.get(Calendar.DAY_OF_YEAR) && now.get(Calendar.YEAR) == calThis.get(Calendar.YEAR)) {
                        tvHeader.setText(_context.getString(R.string.recents_date_today));
                    
                    } else if (calThis.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR) && calThis.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
                        tvHeader.setText(_context.getString(R.string.recents_date_yesterday));
                    
                    } else {
                        tvHeader.setText(dateStr.subSequence(0, nDateStart));
                    }
                }

                if (number != null && tvNumber != null) {
                    tvNumber.setText(DiallerHelper.localizeNum(context, number));
                }

                mCall = (ImageView) view.findViewById(R.id.recent_row_action);
                if (mCall != null) {
                    // On tablets the per-row call button is hidden; on phones it dials through
                    // mOnTitleClickListener and is disabled while the service is not registered if
                    // the setting asks for that.
                    if(!KeypadActivity.isTablet(context)) {
                        mCall.setOnClickListener(mOnTitleClickListener);
                        if (settingsInstance.getDisableCallActionIfNotOnline() && !ServiceInfo.getRegisteredState())
                            mCall.setEnabled(false);
                        else
                            mCall.setEnabled(true);
                    } else {
                        mCall.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The layout choice repeats getItemViewType's rule, using the cursor position the base
        // adapter has already moved to.
        int nViewType = VIEW_TYPE_GROUP_START;
        if (cursor.getPosition() == 0) {
            nViewType = VIEW_TYPE_GROUP_START;
        } else {
            boolean bNewGroup = isNewGroup(cursor, cursor.getPosition());
            nViewType = bNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
        }

        View v;
        if (nViewType == VIEW_TYPE_GROUP_START) {
            v = mInflater.inflate(R.layout.recent_row_header, parent, false);

            View vHeader = v.findViewById(R.id.header);

            mDate = (TextView)v.findViewById(R.id.date);
            if (mDate != null) {
            }

            // An empty listener makes the header clickable, so taps on it are consumed instead of
            // selecting the list row.
            vHeader.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {}
            });

        } else {
            v = mInflater.inflate(R.layout.recent_row, parent, false);

            mDate = (TextView)v.findViewById(R.id.date);
            if (mDate != null) {
            }
        }

        return v;
    }

    /**
     * Compares the calendar day and year of row nPos with row nPos-1; the cursor must be on nPos
     * and nPos must be at least 1, and the cursor is moved back to nPos before returning. Calls on
     * the same day-of-year in different years still count as different groups.
     */
    private boolean isNewGroup(Cursor cursor, int nPos) {
        long nWhenThis = cursor.getLong(cursor.getColumnIndex(Calls.DATE));

        cursor.moveToPosition(nPos - 1);
        long nWhenPrev = cursor.getLong(cursor.getColumnIndex(Calls.DATE));

        cursor.moveToPosition(nPos);

        Calendar calThis = Calendar.getInstance();
        calThis.setTimeInMillis(nWhenThis);

        Calendar calPrev = Calendar.getInstance();
        calPrev.setTimeInMillis(nWhenPrev);

        int nDayThis = calThis.get(Calendar.DAY_OF_YEAR);
        int nDayPrev = calPrev.get(Calendar.DAY_OF_YEAR);

        return (nDayThis != nDayPrev || calThis.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR));
    }

    /**
     * No row type is pinned, and section indexing is stubbed: every position maps to section 0 and
     * there is no section list.
     */
    @Override public boolean isItemViewTypePinned(int viewType) { return false; }
    @Override public int getPositionForSection(int section) { return 0; }
    @Override public int getSectionForPosition(int position) { return 0; }
    @Override public Object[] getSections() { return null; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View res = null;
        try {
            // The base class builds and binds the row through newView and bindView; only the
            // selection styling is added here.
            res = super.getView(position, convertView, parent);

            View underline = res.findViewById(R.id.text_underline);
            // Selection shows either as the dark underline or as the selected background,
            // depending on the underline setting; other rows get the white underline or the
            // unselected background so recycled views lose old styling.
            if (position == curSelectedPos) {
                if (settingsInstance.getUnderlineSelection())
                    underline.setBackgroundColor(_context.getResources().getColor(R.color.cicero_dark));
                else
                    res.setBackgroundResource(R.drawable.list_item_selected_background);
            } else {
                if (settingsInstance.getUnderlineSelection())
                    underline.setBackgroundColor(Color.WHITE);
                else
                    res.setBackgroundResource(R.drawable.list_item_not_selected_background);
            }

        } catch (Exception ex) {
            // Any failure while building or styling the row is logged and null is returned for
            // that position.
            ex.printStackTrace();
            res = null;
        }
        return(res);
    }

    /**
     * Stores the new selected position and returns the previous one; getView applies the styling
     * only when the rows are redrawn.
     */
    public int SetCurSelectedPos(int i) {
        int iSaved = curSelectedPos;
        curSelectedPos = i;
        return(iSaved);
    }

    private Cursor getContactCursor(String thirdPartyNumber) {
        ContentResolver cr = _context.getContentResolver();

        // The number is URI-encoded so characters such as + or # stay intact in the lookup path.
        Uri phoneLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thirdPartyNumber));

        Cursor contactLookupCursor = null;
        // The query runs only for non-empty numbers that are not the -1 or -2 markers and do not
        // equal or start with the listed texts; otherwise the cursor stays null.
        if (thirdPartyNumber != null && !thirdPartyNumber.isEmpty()
                && !thirdPartyNumber.equals("-1")
                && !thirdPartyNumber.equals("-2")
                && !thirdPartyNumber.equals("Anonymous")
                && !thirdPartyNumber.startsWith("Unavailable")
                && !thirdPartyNumber.startsWith("Private number")
                && !thirdPartyNumber.startsWith("Dolt nummer")
                && !thirdPartyNumber.startsWith("Okant nummer")) {

            contactLookupCursor = cr.query(phoneLookupUri, null, null, null, null);
        }

        // Callers get either null or a cursor positioned on the first match; an empty one is closed here.
        if (contactLookupCursor == null || !contactLookupCursor.moveToFirst()) {
            if (contactLookupCursor != null)
                contactLookupCursor.close();
            contactLookupCursor = null;
        }
        return contactLookupCursor;
    }

    private OnClickListener mOnTitleClickListener = new OnClickListener() {
        public void onClick(View view) {
            if (myView != null) {
                // The button's parent is taken as the row, so the button has to be a direct child
                // of the row layout for the position to resolve.
                int iPos = myView.getPositionForView((View)view.getParent());
                long id = getItemId(iPos);
                // The number is read fresh from the call log by row id rather than from the
                // adapter's cursor, and dialing is skipped for empty numbers and the -1 and -2
                // markers.
                Cursor c = callLogControllerInterface.GetItemCursor(_context, id);
                if (c != null) {
                    String number = c.getString(c.getColumnIndex(Calls.NUMBER));
                    if (number != null && number.length() > 0 && !number.equals("-1") && !number.equals("-2")) {
                        DiallerHelper.dial(_context, number,owner,1);
                    }
                }
            }
        }
    };
}

/*
 * Backs a list view with one row per call line, inflating a row layout and filling it from the
 * LineObject at that position. Each row shows the contact name and picture found in the contacts
 * provider by phone number, the raw number, and a hold or connected label with a matching colour.
 * Rows are recycled through a ViewHolder stored as the view tag. The adapter shares its list with
 * the ArrayAdapter base, and the last loaded picture is kept in a field so destroyAdapter can
 * recycle it.
 */
package com.fenmeria.utils.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.LineObject;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.BitmapHelper;

import java.util.ArrayList;

/*
 * Adapter that shows one row per concurrent call line (LineObject), with the contact
 * name, number, call state colour and contact picture.
 */

public class ConcurrentCallsAdapter extends ArrayAdapter<LineObject> 
{
	/**
	 * Same list reference passed to super, so changes to it show up both here and in the base
	 * adapter; getCount reads it directly.
	 */
	private ArrayList<LineObject> lines;
	private LayoutInflater vi;
	/**
	 * Overwritten on every getView call, so it only ever holds the most recently loaded contact
	 * picture.
	 */
	Bitmap bitmap;
	ViewHolder holder;
	private Context context;
	
	Typeface tfBold;
	Typeface tfLight;
	
	public ConcurrentCallsAdapter(Context aContext, ArrayList<LineObject> aLines)
	{
		super(aContext, 0, aLines);
		context = aContext;

		lines = aLines;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    // Fonts are loaded once per adapter and reused for every row.
	    tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldCondensed.ttf");
	    tfLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}
	
    @Override
    public int getViewTypeCount () 
    {
    	return 1;
    }
    
    @Override
    public int getCount()
    {
        return lines.size();
    }
    
    /**
     * A null convertView is inflated and its child views are cached in a new ViewHolder; a
     * recycled view reuses its tag. Both branches fill the same fields. A recycled view without a
     * holder, or a position with no line, is returned with its old contents.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {   	
		if (convertView == null)
		{
			holder = new ViewHolder();
			// Inflated with no parent, so no layout params from the list are applied at this
			// point.
			convertView = vi.inflate(R.layout.concurrentrow, null);
			holder.phoneName = (TextView) convertView.findViewById(R.id.phonename);
			holder.phoneName.setTypeface(tfBold);
			holder.phoneNumber = (TextView) convertView.findViewById(R.id.telephonenumber);
			holder.phoneNumber.setTypeface(tfLight);
			holder.callState = (TextView) convertView.findViewById(R.id.call_state);
			holder.callState.setTypeface(tfLight);
			holder.callDuration = (TextView) convertView.findViewById(R.id.call_duration);
			holder.colourView = convertView.findViewById(R.id.concolor);
			holder.contactPic = (ImageView) convertView.findViewById(R.id.contact_pic);
			
			LineObject tempLine = getLine(position);
			
			if(tempLine != null)
			{
				holder.phoneName.setText(getContactName(tempLine.getPhoneNumber()));
				holder.phoneNumber.setText(tempLine.getPhoneNumber());
				
				// The line state is compared with the ordinal of the hold status; any other state
				// is shown as connected.
				if(tempLine.getLineState() == CiceroServiceSupra.TLineStatus.ELineStatusHold.ordinal())
				{
					holder.callState.setText("On hold");
					holder.colourView.setBackgroundColor(Color.parseColor("#CC0000"));
				}
				else
				{
					holder.callState.setText("Connected");
					holder.colourView.setBackgroundColor(Color.parseColor("#99CC00"));
				}
				
				//Use the contact picture if available, otherwise the default generic picture
				bitmap = null;
				if(tempLine.getPhoneNumber() != null)
				{
					Cursor cursor = getContactCursor(tempLine.getPhoneNumber());
					if(cursor != null) 
					{
						// Converts 50 dp to pixels for a square avatar; for example, a display
						// density of 2.0 gives 100 by 100 px.
						float size = 50;
						float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());					
						int pxWidth = (int)pxSize;
						int pxHeight = (int)pxSize;
						
						bitmap = BitmapHelper.loadAvatarDrawableFromCursorWithDimensions(context, cursor, pxWidth, pxHeight);

						// The cursor from getContactCursor is owned here and must be closed once
						// the bitmap is loaded.
						cursor.close();
					}
				}

				// Falls back to the generic drawable for placeholder numbers, contacts that are
				// not found, or a failed load.
				if(bitmap == null)
					holder.contactPic.setImageResource(R.drawable.contact_pic);
				else
					holder.contactPic.setImageBitmap(bitmap);
			}

			// The tag must be stored so the recycled-view branch can find the cached views.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
			if(holder != null)
			{				
				LineObject tempLine = getLine(position);
				// A position past the end of the list leaves the recycled row showing its earlier
				// line.
				if(tempLine == null)
					return convertView;
					
				holder.phoneName.setText(getContactName(tempLine.getPhoneNumber()));
				holder.phoneNumber.setText(tempLine.getPhoneNumber());
				bitmap = null;
				if(tempLine.getPhoneNumber() != null)
				{
					Cursor cursor = getContactCursor(tempLine.getPhoneNumber());
					if(cursor != null) 
					{
						float size = 50;
						float pxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());					
						int pxWidth = (int)pxSize;
						int pxHeight = (int)pxSize;
						
						bitmap = BitmapHelper.loadAvatarDrawableFromCursorWithDimensions(context, cursor, pxWidth, pxHeight);

						cursor.close();
					}
				}
				
				if(tempLine.getLineState() == CiceroServiceSupra.TLineStatus.ELineStatusHold.ordinal())
				{
					holder.callState.setText("On hold");
					holder.colourView.setBackgroundColor(Color.parseColor("#CC0000"));
				}
				else
				{
					holder.callState.setText("Connected");
					holder.colourView.setBackgroundColor(Color.parseColor("#99CC00"));
				}
				
				if(bitmap == null)
					holder.contactPic.setImageResource(R.drawable.contact_pic);
				else
					holder.contactPic.setImageBitmap(bitmap);
			}
		}
		
		return convertView;
    }

    /**
     * Asks the PhoneLookup filter for the number and returns the display name of the first match,
     * or "" when nothing matches. Unlike getContactCursor, it does not skip placeholder numbers
     * before querying.
     */
    public String getContactName(String aNumber)
    {
        String name = "";

        ContentResolver localContentResolver = context.getContentResolver();
        Cursor contactLookupCursor = localContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aNumber)), new String[] { "display_name", "_id", "type", "label" }, null, null, null);

        if(contactLookupCursor != null && contactLookupCursor.moveToFirst())
        {
        	name = contactLookupCursor.getString(contactLookupCursor.getColumnIndexOrThrow("display_name"));
        }
        if(contactLookupCursor != null)
        	contactLookupCursor.close();

        return name;
    }

 /**
  * Picks a decode subsampling factor as the smaller of the rounded height and width ratios. For
  * example, a 400x300 image with a 100x100 request gives height ratio 3 and width ratio 4, so the
  * result is 3. Images that fit the request return 1.
  */
 public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}
 
	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public static class ViewHolder 
	{
        RelativeLayout lowBanner;
        TextView phoneName;
        TextView phoneNumber;
        TextView callState;
        TextView callDuration;
        Button holdButton;
        TextView holdText;
        View colourView;
        Chronometer chrono;
        ImageView contactPic;
	}
	
	/**
	 * Only the last loaded picture is held, so only that one is recycled; the field is then
	 * cleared.
	 */
	public void destroyAdapter()
	{
		if(bitmap !=  null)
		{
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Returns null both for an index at or past the end and for a null entry; a negative index is
	 * not checked and list.get would throw.
	 */
	private LineObject getLine(int idx)
	{
		if(lines.size() > idx)
		{
			LineObject returnObj = lines.get(idx);
			if(returnObj != null)
				return returnObj;
		}
		return null;
	}

	//Returns a cursor positioned on the matching contact, or null for hidden/unknown numbers or no match.
	private Cursor getContactCursor(String contactNum)
	{
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNum));

		Cursor contactLookupCursor = null;
		// Empty, null and listed placeholder caller values skip the provider query entirely.
		if(contactNum == null || contactNum.isEmpty() ||
		   contactNum.equals("-1") || contactNum.equals("-2") || contactNum.equals("Anonymous") ||	
		   contactNum.startsWith("Unavailable") || contactNum.startsWith("Private number") ||
	 	   contactNum.startsWith("Dolt nummer") || contactNum.startsWith("Okant nummer"))
		{	
			contactLookupCursor = null;
		}
		else
		{
			contactLookupCursor = cr.query(uri, null, null, null, null);
		}
		// moveToFirst positions a returned cursor on its first match, so the caller can read it at
		// once and must close it. An empty result is closed here and null is returned.
		if(contactLookupCursor != null && contactLookupCursor.moveToFirst())
		{
			return contactLookupCursor;
		}
		else
		{
			if(contactLookupCursor != null)
				contactLookupCursor.close();
			return null;
		}
	}
}

/*
 * Shows a two-button dialog with a centred custom title and message, and forwards the positive
 * click, negative click and dismissal to one observer. The texts come from string resources or
 * plain strings. Show builds a new dialog on each call and keeps it so that dismiss can close it
 * later.
 */
package com.fenmeria.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fenmeria.suprabase.R;

public class DecisionMessage 
{
	AlertDialog dialog;
	Context context;
	String messageText;
	String titleText;
	String positive;
	String negative;
	
	/**
	 * Public, so it may be null or replaced; each callback checks it at the moment it fires.
	 */
	public DecisionMessageObserver observer = null;
	
	public DecisionMessage(Context aContext, DecisionMessageObserver aObserver, int aTitle, int aMessage, int aPositive, int aNegative)
	{
		context = aContext;
		observer = aObserver;
		titleText = aContext.getString(aTitle);
		messageText = aContext.getString(aMessage);
		positive = aContext.getString(aPositive);
		negative = aContext.getString(aNegative);
		dialog = null;
	}
	
	public DecisionMessage(Context aContext, DecisionMessageObserver aObserver, String aTitle, String aMessage, String aPositive,  String aNegative)
	{
		context = aContext;
		observer = aObserver;
		titleText = aTitle;
		messageText = aMessage;
		positive = aPositive;
		negative = aNegative;
		dialog = null;
	}
	
	public void Show()
	{
		AlertDialog.Builder messageBuilder = new AlertDialog.Builder(context);
		
		// A plain TextView replaces the standard title so it can be centred, padded and coloured.
		TextView title = new TextView(context);
		title.setText(titleText);
		title.setBackgroundColor(Color.TRANSPARENT);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(context.getResources().getColor(R.color.cicero_dark));
		title.setTextSize(22);
		
		messageBuilder.setCustomTitle(title);
		messageBuilder.setMessage(messageText);
		
		messageBuilder.setPositiveButton(positive, 
		new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (observer != null)
				{
					observer.OnDaClickPositive(dialog, which);					
				}
			}
		});
		

		messageBuilder.setNegativeButton(negative, 
		new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (observer != null)
				{
					observer.OnDaClickNegative(dialog, which);					
				}				
			}	
		});
		
		dialog = messageBuilder.create();

		if (dialog != null)
		{
			// Not cancelable, so the back key cannot close it; a button or dismiss must.
			dialog.setCancelable(false);
			// Fires on any close, whether from a button or from dismiss(), so the observer may get
			// a click callback and then OnDaDismiss.
			dialog.setOnDismissListener
			(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (observer != null)
					{
						observer.OnDaDismiss(dialog);	
					}				
				}
			});
			dialog.show();
			
			// The message view exists only after show has built the dialog's content, so this
			// lookup must come after show.
			final TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			if (messageText != null)
			{
				messageText.setGravity(Gravity.CENTER);
			}
			
			// The title divider is looked up by its platform resource name; where no such view is
			// found, the null check skips recolouring.
			int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
			{
			    divider.setBackgroundColor(context.getResources().getColor(R.color.cicero_dark));
			}
		}	
	}

	/**
	 * Does nothing before Show has run or when the dialog is already closed.
	 */
	public void dismiss()
	{
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}	
		}
 	}
}

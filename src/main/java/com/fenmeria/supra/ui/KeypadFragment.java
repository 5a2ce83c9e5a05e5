/*
 * Shows a phone dial pad: digits typed on its buttons go into a number field that cannot be edited
 * directly, and after each press the text is resized and looked up in a shared people list to show
 * a matched name or an add-contact prompt. onCreateView places a layout chosen by orientation,
 * tablet status and a strict-size setting inside a FrameLayout, then onCreate2 sets up helpers and
 * binds the views. Each configuration change swaps that layout and rebinds the listeners. The dial
 * and add buttons pass numbers to DiallerHelper, and long presses handle voicemail on 1, "+" on 0
 * and clearing on delete. settingsInstance must be set in onCreate before onCreateView runs,
 * because building the layout reads it.
 */
package com.fenmeria.supra.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenmeria.ciceroutilslib.ServiceInfo;
import com.fenmeria.contacts.PeopleList;
import com.fenmeria.settingsstoragelib.Settings;
import com.fenmeria.settingsstoragelib.UserSettings;
import com.fenmeria.supra.CiceroServiceSupra;
import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;
import com.fenmeria.utils.DiallerHelper;
import com.fenmeria.utils.GlobalData;
import com.fenmeria.utils.InfoMessage;
import com.fenmeria.utils.InfoMessageObserver;
import com.fenmeria.utils.MultiMessage;
import com.fenmeria.utils.NotificationHelper;
import com.fenmeria.utils.RobotoFont;

public class KeypadFragment extends Fragment implements View.OnClickListener,
		View.OnLongClickListener {
	private static final int ADD_TO_CONTACTS_ID = 1;
	EditText tv;
	TextView tvContactMatch;
	WifiManager wifiManager;

	Button button0, button1, button2, button3, button4, button5,
			button6, button7, button8, button9, buttonStar, buttonHash,
			buttonAdd, buttonDial, buttonDelete;

	Context context;
	NotificationHelper notifier;
	private static final String TAG = "KeypadFragment";
	BroadcastReceiver broadcastReceiver;

	/**
	 * Set to 12 on tablets and subtracted from every text size in setNumTextSize.
	 */
	private int tabletOffset = 0;
	FrameLayout frameLayout = null;
	Settings settingsInstance = null;
	boolean executing = false;

	public static KeypadFragment newInstance() {
		return new KeypadFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolves the settings singleton through Customization using a resource key;
		// updateOrientation reads it while building the first layout.
		settingsInstance = (Settings) Customization.getSingletonClassInstance(getActivity(), R.string.customization_com_fenmeria_settingsstoragelib_Settings, null, null);

		if (KeypadActivity.isTablet(getActivity()))
			tabletOffset = 12;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();

		// The FrameLayout is the view handed to the system; updateOrientation replaces only its
		// single child, so a rotation never replaces the fragment's root view.
		frameLayout = new FrameLayout (getActivity());
		View mainView = updateOrientation(getActivity().getResources()
				.getConfiguration().orientation);

		// Runs after updateOrientation has already bound the views, so the number field and
		// listeners are bound a second time on the same layout.
		onCreate2 (mainView);

		return frameLayout;
	}

	public void onCreate2 (View mainView) {
		GlobalData.voicemailNotification = false;
		notifier = new NotificationHelper(context);
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		
		// Settings are read from this fixed files directory.
		settingsInstance.Initialize(context, "data/data/com.fenmeria.supra/files/");
		tv = (EditText) mainView.findViewById(R.id.tvNumberToDial);
		tv.setFocusable(false);
		// TYPE_NULL keeps the system keyboard away, so digits come only from the keypad buttons.
		tv.setInputType(InputType.TYPE_NULL);
		// Ellipsizing at the start drops the leading characters of a long number, so the digits
		// typed last stay visible.
		tv.setEllipsize(TextUtils.TruncateAt.START);

		setClickListeners(mainView);
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The new layout brings a fresh, empty field; the typed text is not copied over, and
		// setClickListeners only refills it from the people list's selected number.
		updateOrientation(config.orientation);
		// Applies the enabled states and the add-button background to the newly inflated buttons.
		updateButtons();
	}

	private View updateOrientation(int aOrientation) {
		frameLayout.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View mainView;
		// Tablets always get a portrait-style layout; only phones in landscape use keypad_land.
		if (aOrientation == Configuration.ORIENTATION_PORTRAIT || KeypadActivity.isTablet(getActivity())) {
			if (settingsInstance.useStrictSizeKeypad())
				mainView = inflater.inflate(R.layout.keypad_strict, null);
			else
				mainView = inflater.inflate(R.layout.keypad, null);
		} else {
			mainView = inflater.inflate(R.layout.keypad_land, null);
		}

		frameLayout.addView(mainView);

		tv = (EditText) mainView.findViewById(R.id.tvNumberToDial);
		tv.setFocusable(false);
		tv.setEllipsize(TextUtils.TruncateAt.START);

		setClickListeners(mainView);
		
		return mainView;
	}


	@Override
	public void onResume() {
		super.onResume();

		updateButtons();
	}


	@Override
	public void onDestroy() {
		DiallerHelper.closeDialDialog();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		PeopleList peopleList = (PeopleList) Customization.GetStaticMember(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra , "gPeopleList");

		// Haptic feedback is played through the match label for every click, whichever view was
		// pressed.
		tvContactMatch.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		if (v.getId() == R.id.keypad_1) {
			tv.append("1");
		} else if (v.getId() == R.id.keypad_2) {
			tv.append("2");
		} else if (v.getId() == R.id.keypad_3) {
			tv.append("3");
		} else if (v.getId() == R.id.keypad_4) {
			tv.append("4");
		} else if (v.getId() == R.id.keypad_5) {
			tv.append("5");
		} else if (v.getId() == R.id.keypad_6) {
			tv.append("6");
		} else if (v.getId() == R.id.keypad_7) {
			tv.append("7");
		} else if (v.getId() == R.id.keypad_8) {
			tv.append("8");
		} else if (v.getId() == R.id.keypad_9) {
			tv.append("9");
		} else if (v.getId() == R.id.keypad_0) {
			tv.append("0");
		} else if (v.getId() == R.id.keypad_hash) {
			tv.append("#");
		} else if (v.getId() == R.id.keypad_asterisk) {
			tv.append("*");
		} else if (v.getId() == R.id.keypad_add_contact) {
			String number = tv.getText().toString();
			// Only numbers of 1 to 40 characters are acted on; an empty or longer field makes the
			// button do nothing.
			if (number.length() != 0 && number.length() <= 40) {
				// When videoCaps is above 1 and no line is active, this button places a call in
				// mode 2 instead of offering to save the contact, matching the video-call
				// background chosen in updateButtons.
				if (DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1) {
					DiallerHelper.dial(context, number, this.getActivity(), 2);
					tv.setText("");
				} else
					showAddToContactsDialog();
			}
		} else if (v.getId() == R.id.keypad_dial) {
			// Pressing dial with an empty field only recalls the last dialled number, so a second
			// press is needed to call it.
			if (tv.getText().toString().length() == 0 ) {
				if (GlobalData.lastDialled != null && GlobalData.lastDialled.length() > 0)
				    tv.setText(GlobalData.lastDialled);
			} else if (tv.getText().toString().length() <= 40) {
				// Mode 1 is the normal dial; the field is cleared once the number is handed over.
				DiallerHelper.dial(context, tv.getText().toString(),
						this.getActivity(), 1);

			    tv.setText("");
			}
		} else if (v.getId() == R.id.keypad_delete) {
			String textInField = tv.getText().toString();
			if (textInField.length() > 0) {
				String newText = textInField.substring(0,
						textInField.length()-1);

				tv.setText(newText);
			}

			// A length of 1 before deleting means the field is now empty, so the match label is
			// hidden at once.
			if (textInField.length() == 1) { // Clear the contact name text as well
				if (tvContactMatch != null) {
					tvContactMatch.setText("");
					tvContactMatch.setVisibility(View.INVISIBLE);
				}
			}
		} else if (v.getId() == R.id.tvContactMatch) {
			if (tvContactMatch != null) {
				// The label's text decides the action: the add-contact prompt opens the save
				// dialog, and a matched name copies the list's NumberFound into the field.
				if (tvContactMatch.getText().equals(getString(R.string.keypad_add_contact))) {
					if (tv.getText().toString().length() != 0)
						showAddToContactsDialog();
				} else if (tvContactMatch.getText().length() > 0){
					String num = peopleList.NumberFound;

					if (num != null && num.length() > 0)
						tv.setText(num);
				}
			}
		}
		
		// Runs after every click, so the delete button, text size and match label always follow
		// the field's current text.
		setNumTextSize();
		matchNumberToContact(tv.getText().toString());
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.keypad_1) {
			// Only reachable when voicemail was enabled at bind time. Offline shows a dialog, and
			// an empty voicemail number shows the no-voicemail message.
			if (ServiceInfo.getRegisteredState()) {
				String voicemailNum = settingsInstance.getVoIPVoicemailNum ();
				String voicemailName = getString (R.string.voicemail);
				
				if (voicemailNum.length() > 0) { 
					// The call screen is opened directly with the voicemail name and number and
					// the outgoing direction's ordinal, without going through DiallerHelper.
					Intent intentInCallActivity = new Intent(context,
							InCallActivity.class);
					intentInCallActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentInCallActivity.putExtra(
							"otherPartyName",
							voicemailName);
					intentInCallActivity.putExtra(
							"otherPartyNumber",
							voicemailNum);
					intentInCallActivity.putExtra("callType",
							CiceroServiceSupra.TCallDirection.ECallDirectionOutgoing.ordinal());
					startActivity(intentInCallActivity);
					tv.setText("");
				} else {
					noVoicemail ();
				}
			} else {
				notifyOffline ();
			}

		} else if (v.getId() == R.id.keypad_0) {
			// Holding 0 enters "+", for example to start an international number.
			tv.append("+");
		} else if (v.getId() == R.id.keypad_delete) {
			// Holding delete clears the whole field rather than one character.
			tv.setText("");
			if (tvContactMatch != null) {
				tvContactMatch.setText("");
				tvContactMatch.setVisibility(View.INVISIBLE);
			}
		}

		// Returning true consumes the press, so the click handler does not also append "0" or
		// delete a character.
		return true;
	}

	protected void showAddToContactsDialog() {
		// The order of these items maps to switch cases 0 and 1 below.
		CharSequence[] items = { getString(R.string.add_contact_dialog), getString(R.string.edit_contact_dialog) };

		DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Intent intent;
				switch (item) {
				case 0:
					// Item 0 opens a new contact form with the typed number filled in; item 1 lets
					// the user add the number to a new or existing contact.
					intent = new Intent(Intent.ACTION_INSERT);
					intent.setType("vnd.android.cursor.dir/contact");
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, tv.getText().toString());
					final int ADD_CONTACT = 1002;
					startActivityForResult(intent, ADD_CONTACT);
					break;
				case 1:
					intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intent.setType("vnd.android.cursor.item/contact");
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, tv.getText().toString());
					final int PICK_CONTACT = 1000;
					startActivityForResult(intent, PICK_CONTACT);
					break;
				}
			}
		};
		
		MultiMessage multiMessage = new MultiMessage(context, getResources().getString(R.string.save_to_contacts), items, ls);
		multiMessage.Show();
	}

	/**
	 * Called on every layout rebuild. It also re-finds the match label and, if the people list
	 * holds a selected number, puts it in the field and matches it.
	 */
	public void setClickListeners(View mainView) {
		PeopleList peopleList = (PeopleList) Customization.GetStaticMember(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra , "gPeopleList");
		
		tvContactMatch = (TextView) mainView.findViewById(R.id.tvContactMatch);
		if (tvContactMatch != null) {
			tvContactMatch.setOnClickListener(this);
		}

		if (peopleList != null) {
			String num  = peopleList.SelectedNumber;

			if (num != null && num.length() > 0) {
				tv.setText(num);
				matchNumberToContact(num);
			}
		}

		button1 = (Button) mainView.findViewById(R.id.keypad_1);
		// The long-press voicemail action is attached only if voicemail is enabled when the layout
		// is bound, so later changes to the setting take effect on the next rebuild.
		if (settingsInstance.getVoicemailEnabled())
			button1.setOnLongClickListener(this);
		button1.setOnClickListener(this);

		button2 = (Button) mainView.findViewById(R.id.keypad_2);
		button2.setOnClickListener(this);

		button3 = (Button) mainView.findViewById(R.id.keypad_3);
		button3.setOnClickListener(this);

		button4 = (Button) mainView.findViewById(R.id.keypad_4);
		button4.setOnClickListener(this);

		button5 = (Button) mainView.findViewById(R.id.keypad_5);
		button5.setOnClickListener(this);

		button6 = (Button) mainView.findViewById(R.id.keypad_6);
		button6.setOnClickListener(this);

		button7 = (Button) mainView.findViewById(R.id.keypad_7);
		button7.setOnClickListener(this);

		button8 = (Button) mainView.findViewById(R.id.keypad_8);
		button8.setOnClickListener(this);

		button9 = (Button) mainView.findViewById(R.id.keypad_9);
		button9.setOnClickListener(this);

		button0 = (Button) mainView.findViewById(R.id.keypad_0);
		button0.setOnLongClickListener(this);

		button0.setOnClickListener(this);

		buttonStar = (Button) mainView.findViewById(R.id.keypad_asterisk);
		buttonStar.setOnClickListener(this);

		buttonHash = (Button) mainView.findViewById(R.id.keypad_hash);
		buttonHash.setOnClickListener(this);

		buttonAdd  = (Button) mainView.findViewById(R.id.keypad_add_contact);
		buttonAdd.setOnClickListener(this);

		buttonDial = (Button) mainView.findViewById(R.id.keypad_dial);
		buttonDial.setOnClickListener(this);
		buttonDial.setTypeface(RobotoFont.getLight(context));

		buttonDelete = (Button) mainView.findViewById(R.id.keypad_delete);
		buttonDelete.setOnLongClickListener(this);
		buttonDelete.setOnClickListener(this);

		// Applies the delete-button visibility and text size for any number that was just
		// restored.
		setNumTextSize ();
	}

	/**
	 * Both observer callbacks are empty, so the dialog only informs the user.
	 */
	private void noVoicemail () {
		InfoMessageObserver observer = new InfoMessageObserver() {
			@Override
			public void OnDaDismiss(DialogInterface dialog) {
			}

			@Override
			public void OnDaClick(DialogInterface dialog, int which) {
			}
		};

		InfoMessage infoMessage = new InfoMessage (context, observer, getResources().getString(R.string.no_voicemail), getString(R.string.no_voicemail_text));
		infoMessage.Show ();
	}
	
	/**
	 * Uses the voicemail title with the no-internet text, shown when a voicemail long press
	 * happens while not registered.
	 */
	private void notifyOffline () {
		InfoMessageObserver observer = new InfoMessageObserver() {
			@Override
			public void OnDaDismiss(DialogInterface dialog) {
			}

			@Override
			public void OnDaClick(DialogInterface dialog, int which) {
			}
		};

		InfoMessage infoMessage = new InfoMessage (context, observer, getResources().getString(R.string.call_screen_voicemail), getString(R.string.call_dial_no_internet));
		infoMessage.Show ();
	}

	private void matchNumberToContact(String aNumber) {
		// Strips whitespace, hyphens and parentheses before the lookup, e.g. "(555) 123-4567"
		// becomes "5551234567".
		String s = aNumber.replaceAll("[\\s\\-()]", "");

		PeopleList peopleList = (PeopleList) Customization.GetStaticMember(context, R.string.customization_com_fenmeria_supra_CiceroServiceSupra , "gPeopleList");
		// On a match the label shows the list's SelectedName; otherwise it shows the add-contact
		// prompt, which onClick checks by comparing text. Both branches hide the label when the
		// field is empty.
		if (peopleList.isNumber7digitMatch(s)) {
			if (tv.getText().length() > 0) {
				if (tvContactMatch != null) {
					tvContactMatch.setVisibility(View.VISIBLE);
					tvContactMatch.setText(peopleList.SelectedName);
				}
			} else {
				if (tvContactMatch != null) {
					tvContactMatch.setText("");
					tvContactMatch.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (tv.getText().length() > 0) {
				if (tvContactMatch != null) {
					tvContactMatch.setVisibility(View.VISIBLE);
					tvContactMatch.setText(getString(R.string.keypad_add_contact));
				}
			} else {
				if (tvContactMatch != null) {
					tvContactMatch.setText("");
					tvContactMatch.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * With no offsets, a 12-character number is over 11 and gets size 35. On a tablet extra is 8
	 * and tabletOffset is 12, giving 35+8-12=31. At xhigh density the thresholds move up by 2, to
	 * 21, 17, 15 and 13.
	 */
	public void setNumTextSize() {
		try {
			int textLen = tv.getText().toString().length();

			if (textLen > 0)
				buttonDelete.setVisibility (View.VISIBLE);
			else
				buttonDelete.setVisibility (View.INVISIBLE);
			
			int extra = 0;
			if (KeypadActivity.isTablet(context))
				extra = 8;
			
			int shift = 0;
			int dpi = context.getResources().getDisplayMetrics().densityDpi;
			if (dpi >= DisplayMetrics.DENSITY_XHIGH)
				shift = 2;
				
			if (textLen > 19+shift) {
				tv.setTextSize(20+extra - tabletOffset);
				// At the smallest size the cursor is moved to the end of the text.
				tv.setSelection(tv.length());
			} else if (textLen > 15+shift)
				tv.setTextSize(25+extra - tabletOffset);
			else if (textLen > 13+shift)
				tv.setTextSize(30+extra - tabletOffset);
			else if (textLen > 11+shift)
				tv.setTextSize(35+extra - tabletOffset);
			else
				tv.setTextSize(40+extra - tabletOffset);
		}
		catch (Exception ex) {
			// Any exception is printed and swallowed, so resizing never breaks the click handler.
			ex.printStackTrace();
		}
	}

	
	public void updateButtons() {
		// Called from onResume and after a rotation, so the buttons are checked again each time
		// the keypad returns or is rebuilt.
		if (!(buttonDial == null || buttonAdd == null)) {
			// With the setting on and the service not registered, dial is disabled; add is
			// disabled only in video mode, where it would place a call, and otherwise keeps its
			// current state.
			if (settingsInstance.getDisableCallActionIfNotOnline() && ServiceInfo.getRegisteredState() == false) {
				buttonDial.setEnabled (false);
				if (DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
					buttonAdd.setEnabled  (false);
			}
			else {
				buttonDial.setEnabled (true);
				buttonAdd.setEnabled (true);
			}
		
			// Uses the same video condition as onClick, so the icon matches what the button will
			// do.
			if (DiallerHelper.videoCaps(context) > 1 && UserSettings.getActiveLines() < 1)
				buttonAdd.setBackgroundResource(R.drawable.keypadbvideocall);
			else
				buttonAdd.setBackgroundResource(R.drawable.keypadbcontact);
		}
	}
}

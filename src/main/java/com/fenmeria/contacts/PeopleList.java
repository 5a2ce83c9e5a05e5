/*
 * Keeps an in-memory cache of device contacts that have a display name and a phone number. It also
 * keeps every phone row from the provider and a list of Name/Phone/Type maps for filtering views.
 * Init registers a ContentObserver on the contacts provider and starts FetchListsTask, which fills
 * contactList and allNumbers under contactListLock and then mFilterList under filterListLock.
 * Later provider changes start UpdateListsTask, which builds fresh lists without locks and swaps
 * them in. Readers take read locks with timeouts, and PeopleListObserver instances get ListUpdated
 * after a load, called from the task's background thread.
 */
package com.fenmeria.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;

import com.fenmeria.suprabase.R;
import com.fenmeria.utils.Customization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PeopleList {

	/**
	 * One contact row from the provider; id stays -1 and starred 0 until they are filled from
	 * provider columns.
	 */
	public class CicContact
	{
		public long id;
		public int starred;
		public String displayName;
		public Uri photo;
		
		public CicContact()
		{
			id = -1;
			starred = 0;
			displayName = null;
			photo = null;		
		}
	}

	/**
	 * One phone row from the provider; type holds the Phone.TYPE code that is mapped to a label in
	 * the filter list. belongsTo stays null when the row's contact id is not in the loaded contact
	 * list, which keeps that row out of the filter list.
	 */
	public class CicContactNumber
	{
		public int type = 0;
		public String number = null;
		CicContact belongsTo = null;		
	}

    /**
     * Guards contactList and allNumbers; readers wait at most 50 ms for it, the update swap at
     * most 500 ms.
     */
    ReentrantReadWriteLock contactListLock = new ReentrantReadWriteLock();
    /**
     * Guards mFilterList; getFilterList waits up to 2000 ms for its read lock.
     */
    ReentrantReadWriteLock filterListLock = new ReentrantReadWriteLock();

    private ArrayList<CicContactNumber> allNumbers = null;	
    private ArrayList<CicContact> contactList = null;	
    private ArrayList<Map<String, String>> mFilterList = null;
    private ArrayList<PeopleListObserver> observerList = null;

	Context context = null;
	/**
	 * These three fields are written by isNumber7digitMatch on the instance it gets through
	 * Customization: the queried number, then on a match the contact name and the stored number.
	 */
	public String SelectedNumber = "";
	public String SelectedName = "";
	public String NumberFound = "";
	/**
	 * Set in UpdateListsTask.onPreExecute and cleared near the end of its doInBackground, so
	 * provider changes arriving in between start no second update.
	 */
	boolean mUpdateInProgress = false;

    public CicContact newContact(long anId, int starred, String displayName, Uri photo)
    {
    	CicContact cic = new CicContact();
    	
    	cic.id = anId;
    	cic.starred = starred;
    	cic.displayName = displayName;
    	cic.photo = photo;
    	
    	return cic;
    }
    
    /**
     * on create 
     */
    public void Init(Context aContext)
    {
       	// Must run before any other method, since the lists stay null until here. The observer
       	// watches only the Contacts URI itself (notifyForDescendants false), and the first load
       	// runs asynchronously, so the lists may still be empty when Init returns.
       	context = aContext;
       	
       	observerList = new ArrayList<PeopleListObserver>();
        mFilterList = new ArrayList<Map<String, String>>();	
        contactList = new ArrayList<CicContact>();	
    	allNumbers = new ArrayList<CicContactNumber>();
    	
        context.getContentResolver().registerContentObserver(
        		ContactsContract.Contacts.CONTENT_URI, false, watcher);
    	FetchLists();

    }
 
    /**
     * on destroy 
     */
    public void DeInint()
    {    
        // Only the observer and filter lists are cleared; contactList and allNumbers keep their
        // contents.
        context.getContentResolver().unregisterContentObserver(watcher);
        observerList.clear(); 
        mFilterList.clear(); 
    }
    
    public void AddObserver(PeopleListObserver aObserver)
    {
    	// A plain list, so adding the same observer twice makes it receive each ListUpdated twice.
    	observerList.add(aObserver);
    }

    public void RemoveObserver(PeopleListObserver aObserver)
    {
    	observerList.remove(aObserver);
    }

    /**
     * Strips whitespace, hyphens and parentheses from both strings, so "(555) 123-4567" equals
     * "5551234567". With noCicMatches true the second string only has to contain the first:
     * "1234567" matches "+15551234567".
     */
    public static boolean isNumberMatch(String phoneNumber, String string, boolean noCicMatches) {
    	phoneNumber = phoneNumber.replaceAll("[\\s\\-()]", "");
    	string = string.replaceAll("[\\s\\-()]", "");
    	if (noCicMatches)
    		return string.contains(phoneNumber);
    	else
    		return string.equals(phoneNumber);
		
	}

    public CicContact getContactByNumber(String callStringNumber)
    {		
    	// If the read lock is not free within 50 ms, the provider's PhoneLookup is queried and a
    	// contact is built from id, name and content URI, with starred left at 0. Otherwise
    	// allNumbers is scanned for an exact match after separator stripping, and that row's
    	// owning contact is returned. The result is null when nothing matches.
    	try {
			if (!contactListLock.readLock().tryLock(50,TimeUnit.MILLISECONDS))
				{
					Uri phoneUri = Uri.withAppendedPath(
						    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
						    Uri.encode(callStringNumber));
						ContentResolver cr=context.getContentResolver();
						Cursor cursor = cr.query(phoneUri, 
						        new String[]{
						        		ContactsContract.PhoneLookup._ID, 
						        		ContactsContract.PhoneLookup.DISPLAY_NAME}, 
						        null, null, null);
						if (cursor != null && cursor.moveToFirst()) {
						    CicContact contactFound = new CicContact();
				    		contactFound.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
				    		contactFound.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				    		contactFound.photo = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactFound.id);
				    		cursor.close();
				    		return contactFound;
						}
						if (cursor != null)
							cursor.close();
				} else {
					for (CicContactNumber curNumber : allNumbers)	
					{
						if (isNumberMatch(callStringNumber, curNumber.number, false))
						{
							// The read lock is released on both the match return and the no-match
							// path.
							contactListLock.readLock().unlock();
							return curNumber.belongsTo;
						}
					}
					contactListLock.readLock().unlock();				
				}
			}
    	 catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return null;
    } 

    public ArrayList<Map<String, String>> getFilterList()
    {
    	ArrayList<Map<String, String>> clonedList = null;
    	// Returns a shallow copy made under the read lock, so a later clear() of mFilterList
    	// during an update does not empty the caller's list. Returns null if the lock is not
    	// obtained within 2000 ms.
    	try {
			if (filterListLock.readLock().tryLock(2000,TimeUnit.MILLISECONDS)) {
	    		clonedList = (ArrayList<Map<String, String>>) mFilterList.clone();
				filterListLock.readLock().unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return clonedList;
    }
    
    private void notifyObservers()
    {
    	// Both tasks call this from doInBackground, so observers are invoked on an AsyncTask
    	// worker thread, not the main thread.
    	for (PeopleListObserver aObserver : observerList) {
    		aObserver.ListUpdated();
		}
    }

    /**
     * Fetch the People (contacts). 
     */
    private void FetchLists()
    {
        new FetchListsTask().execute();
    }

    /**
     * AsyncTask for fetching people(contacts)
     *
     */
	private class FetchListsTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
        	
        	// Proceeds only if the write lock is free at that instant; otherwise nothing loads and
        	// no observer is notified. Rows are appended to contactList without clearing it first.
        	if (contactListLock.writeLock().tryLock()) {
		        final ContentResolver cr = context.getContentResolver();
		        final String PROJECTION[] = 
		        	{    ContactsContract.Contacts._ID,
		                ContactsContract.Contacts.DISPLAY_NAME,
		                ContactsContract.Contacts.HAS_PHONE_NUMBER,
		                ContactsContract.Contacts.STARRED,
		            }; 

		        // Selects only contacts with a display name and at least one phone number, sorted
		        // by name without regard to case.
		        final String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND " +
		        		ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";

		        final String SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";

		        Cursor people = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
		        		SELECTION, null, SORTORDER);
		        
		        while (people.moveToNext()) {
		    		CicContact curContact = newContact(
			        		people.getLong(people.getColumnIndex(ContactsContract.Contacts._ID)), 
			        		people.getInt(people.getColumnIndex(ContactsContract.Contacts.STARRED)),
			        		people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), 
			        		null);
		    		
		            // photo holds the contact's content URI, derived from id, not image data.
		            curContact.photo = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, curContact.id);
							
	        		contactList.add(curContact);
		        }
		        people.close();
		        
		        // Reads every phone row with all columns. Each row is tied to its contact by a
		        // linear search of contactList, so the cost grows with phones times contacts.
		        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		        allNumbers.clear();
		        while (phones.moveToNext())
		        {
		    		CicContactNumber curNumber = new CicContactNumber();
		    		long contactID = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		    		curNumber.type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
		    		curNumber.number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		    		for (CicContact curContact : contactList) {
		    			if (curContact.id == contactID)
		    			{
		    				curNumber.belongsTo = curContact;
		    				break;
		    			}
		        	}
		    		allNumbers.add(curNumber);
		        }
		        phones.close();

		        // The write lock is released before the filter pass. That pass then needs both the
		        // filter write lock and a contact read lock, each taken without waiting; if either
		        // is busy, mFilterList is left as it is.
		        contactListLock.writeLock().unlock();
		        if (filterListLock.writeLock().tryLock()) {
		        	if (contactListLock.readLock().tryLock()) {

			        	// Each phone row with a loaded contact becomes one map, so a contact with
			        	// three numbers yields three entries.
			        	for (CicContactNumber curNumber : allNumbers)	
			        	{
			        		if (curNumber.belongsTo != null) 
			        		{
		                		Map<String, String> NamePhoneType = new HashMap<String, String>();
		                		NamePhoneType.put("Name", curNumber.belongsTo.displayName);
		                		NamePhoneType.put("Phone", curNumber.number);
		                		// Mobile, home and work numbers get their labels; any
		                		// other type gets an empty string.
		                		switch (curNumber.type) {
								case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
		                			NamePhoneType.put("Type", context.getString(R.string.call_mobile_disp));
									break;
									
								case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
		                			NamePhoneType.put("Type", context.getString(R.string.call_home_disp));
									break;
										
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
		                			NamePhoneType.put("Type", context.getString(R.string.call_work_disp));
									break;
									
								default:
		                			NamePhoneType.put("Type", "");
									break;
								}				
		                		mFilterList.add(NamePhoneType);

			        		}
			        	}
			        	
			        	contactListLock.readLock().unlock();
			        	filterListLock.writeLock().unlock();
		        	}
		        }

		        notifyObservers();
	        }
            
	        return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        	
			
        }
        
    }
    
    /**
     * Compares the last seven characters of each argument; only the second argument is stripped of
     * whitespace, hyphens and parentheses. Example: the first argument "15551234567" gives
     * "1234567", and the second "555-123-4567" becomes "5551234567" and then "1234567", so they
     * match. Strings of seven characters or fewer are compared whole.
     */
    private boolean isNumber7digitMatchInternal(String phoneNumber, String sipUser, boolean noCicMatches)
    {
    	// compare only the last 7 digits of both numbers
    	String sipDigits = sipUser.replaceAll("[\\s\\-()]", "");
    	int sipLen = sipDigits.length();
    	if (sipLen > 7)
    	{
    		sipDigits = sipDigits.substring(sipDigits.length() - 7);
    	}

    	String curDigits = phoneNumber;
    	int curLen = phoneNumber.length();
    	if (curLen > 7)
    	{
    		curDigits = curDigits.substring(curDigits.length() - 7);
    	}
    	return curDigits.equals(sipDigits);
    }
    
    public boolean isNumber7digitMatch(String sipUser)
    {
    	// Results go to the PeopleList instance returned by Customization, while the search runs
    	// over this instance's allNumbers. The name and found number are reset first, so they stay
    	// empty if the lock is not obtained within 50 ms or no number matches.
    	PeopleList gPeopleList = (PeopleList)Customization.GetStaticMember(context,
				R.string.customization_com_fenmeria_supra_CiceroServiceSupra,
				"gPeopleList");
    	gPeopleList.SelectedNumber = sipUser;
		gPeopleList.SelectedName = "";
		gPeopleList.NumberFound = "";

    	try {
			if (contactListLock.readLock().tryLock(50,TimeUnit.MILLISECONDS)) {
	        	for (CicContactNumber curNumber : allNumbers)	
	        	{
	        		// The first stored number whose last seven characters match and that has a
	        		// loaded contact wins; numbers without a contact are skipped.
	        		if (isNumber7digitMatchInternal(sipUser, curNumber.number, false) && (curNumber.belongsTo != null)) 
	        		{
	    				gPeopleList.SelectedName = curNumber.belongsTo.displayName;
	    				gPeopleList.NumberFound = curNumber.number;
						contactListLock.readLock().unlock();
						return true;
					}
		    	}
				contactListLock.readLock().unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    /**
     * gPeopleList(service) is an observer of the Content Provider for Contacts    
     */
    private ContentObserver watcher = new ContentObserver (new Handler())
    {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Changes arriving while mUpdateInProgress is true are dropped, not queued. The
			// Handler given to the observer binds onChange to the looper of the thread that
			// constructed PeopleList.
			if (!mUpdateInProgress)
			{
				new UpdateListsTask().execute();			
			}
    	}
    };

    /**
     * AsyncTask for fetching people(contacts)
     *
     */
	private class UpdateListsTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected void onPreExecute() {
        	// Runs on the main thread before doInBackground, so the flag is set before the queries
        	// start.
        	mUpdateInProgress = true;
        }

        @Override
        protected Void doInBackground(String... params) {
        	
        	// Fresh lists are built without holding any lock and swapped in at the end, so readers
        	// keep the old data during the queries. Null cursors are tolerated and just leave the
        	// new lists empty.
        	ArrayList<CicContact> new_contactList = new ArrayList<CicContact>();	
        	ArrayList<Map<String, String>> new_mFilterList = new ArrayList<Map<String, String>>();	
        	ArrayList<CicContactNumber> new_allNumbers = new ArrayList<CicContactNumber>();
	        final ContentResolver cr = context.getContentResolver();
	        final String PROJECTION[] = 
	        	{    ContactsContract.Contacts._ID,
	                ContactsContract.Contacts.DISPLAY_NAME,
	                ContactsContract.Contacts.HAS_PHONE_NUMBER,
	                ContactsContract.Contacts.STARRED,
	            }; 

            final String SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL AND " +
            		ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";

            final String SORTORDER = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC";

           Cursor people = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, null, SORTORDER);
            
            if (people != null) {
	            while (people.moveToNext()) {
	    			CicContact curContact = newContact(
				    		people.getLong(people.getColumnIndex(ContactsContract.Contacts._ID)), 
				    		people.getInt(people.getColumnIndex(ContactsContract.Contacts.STARRED)),
				    		people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), 
				    		null);
				    		
					curContact.photo = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, curContact.id);

			        new_contactList.add(curContact);
	            }
	            people.close();
            }
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if (allNumbers == null)
            	allNumbers = new ArrayList<CicContactNumber>();
            if (phones != null) {
	            while (phones.moveToNext())
	            {
	        		CicContactNumber curNumber = new CicContactNumber();
	        		long contactID = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
	        		curNumber.type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	        		curNumber.number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	        		// Numbers are linked to the new contact list, not the live one, so their
	        		// belongsTo points at contacts of the same load.
	        		for (CicContact curContact : new_contactList) {
	        			if (curContact.id == contactID)
	        			{
	        				curNumber.belongsTo = curContact;
	        				break;
	        			}
	            	}
	        		new_allNumbers.add(curNumber);
	            }
	            phones.close();
            }

            for (CicContactNumber curNumber : new_allNumbers)	
        	{
        		if (curNumber.belongsTo != null) 
        		{
            		Map<String, String> NamePhoneType = new HashMap<String, String>();
            		NamePhoneType.put("Name", curNumber.belongsTo.displayName);
            		NamePhoneType.put("Phone", curNumber.number);
            		switch (curNumber.type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            			NamePhoneType.put("Type", context.getString(R.string.call_mobile_disp));
						break;
						
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            			NamePhoneType.put("Type", context.getString(R.string.call_home_disp));
						break;
							
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            			NamePhoneType.put("Type", context.getString(R.string.call_work_disp));
						break;
						
					default:
            			NamePhoneType.put("Type", "");
						break;
					}				
            		new_mFilterList.add(NamePhoneType);

        		}
        	}

            try {
				// Each swap waits up to 500 ms, and a list whose lock is not obtained keeps its
				// old contents while the other list may still be replaced. The old lists are
				// cleared before their references change.
				if (contactListLock.writeLock().tryLock(500,TimeUnit.MILLISECONDS)) {
		        	contactList.clear();
		        	contactList = new_contactList;
					allNumbers.clear();
					allNumbers = new_allNumbers;
					contactListLock.writeLock().unlock();
				}
	        	if (filterListLock.writeLock().tryLock(500,TimeUnit.MILLISECONDS)) {
	        		mFilterList.clear();
		        	mFilterList = new_mFilterList;
	        		filterListLock.writeLock().unlock();
	        	}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	        // Cleared, and observers notified, even when a swap timed out.
	        mUpdateInProgress = false;
	        notifyObservers();
			
	        return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
			
        }
        
    }


    
}

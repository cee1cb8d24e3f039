/*
 * Lists the phone's contacts as preferences under an "Activated Contacts" and a "Disabled
 * Contacts" heading. Per-contact values are read from keys of the form
 * "CONTACT_<name>_<number>_...", such as ACTIVATED, LED_ON, LED_OFF and LED_NB_REPEAT. onCreate
 * shows a progress dialog that switches to "Coming soon..." and then closes the activity.
 * loadContacts builds the list on a worker thread and posts its dialog updates to the UI thread.
 */
package com.draviria.ledbarxm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.ListView;

public class ContactSettings extends PreferenceActivity {
	public static final String PREFS_NAME = "LEDBARXM_v0.01";
	static ContactSettings ma;
	ListView list;
	public int firstVisibleItem = 0;
	public int firstVisibleItemTop = 0;
	final Context context = this;
	public boolean stopLoading = false;
	ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Notification Control");
		actionBar.setSubtitle("One color = one contact");
		addPreferencesFromResource(R.xml.preferences_vierge);
		progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage("Preparing ...");
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        // Two chained delays: the message changes after 123 ms, and 6000 ms later the dialog is
        // dismissed and the activity finishes, about 6.1 s after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	progressDialog.setMessage("Coming soon...");
            	new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        finish();
                    }
                }, 6000);
            }
        }, 123);
        this.list = getListView();
	}
	
	/**
	 * The progress dialog is changed only through runOnUiThread, before and after
	 * createPreferenceHierarchy runs on the new thread.
	 */
	public void loadContacts() {
		new Thread(new Runnable() {
			@SuppressLint("Wakelock")
			public void run() {
				Log.d("list", "Starting listing ...");
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.setMessage("Loading contact information ...");
					}
				});
				createPreferenceHierarchy();
				Log.d("list", "Listed.");
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.hide();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs the same phone query twice, sorted by display name in ascending order. The first pass
	 * adds only activated contacts. The second pass adds every contact and shows the LED summary
	 * in place of the number for activated ones.
	 */
	private void createPreferenceHierarchy() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		PreferenceScreen			root			= (PreferenceScreen) this.getPreferenceManager().findPreference("preferenceScreen");
		// Empties the screen first, so each call rebuilds the list from scratch instead of
		// appending.
		root.removeAll();
		
		
		PreferenceCategory listContactsEnabled = new PreferenceCategory(this);
		listContactsEnabled.setTitle("Activated Contacts");
        root.addPreference(listContactsEnabled);
        
		Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		while (phones.moveToNext()) {
		   	String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
		  	String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
		   	// Normalises the number by formatting it, stripping separators and replacing each
		   	// "+33" with "0". For example, "+33 6 12 34 56 78" becomes "0612345678". Keys are
		   	// looked up in this form, so settings stored under another form of the number are not
		   	// found.
		   	phoneNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.formatNumber(phoneNumber)).replace("+33", "0");
		   	Log.d("contactQuery", "Name : " + name + " - phoneNumber : " + phoneNumber);
						if (settings.getBoolean("CONTACT_" + name + "_" + phoneNumber + "_ACTIVATED", false)) {
				            Preference listContact = new Preference(this);
				            // The key is the display name alone, so two numbers for the same name
				            // produce preferences with the same key.
				            listContact.setKey(name);
				            listContact.setTitle(name);
				            // Read as int and widened to float so that dividing by 1000 keeps the
				            // fraction: 2500 shows as "2.5s", and the 2000 default shows as
				            // "2.0s".
				            float CONTACT_LED_ON = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_ON", 2000);
				            float CONTACT_LED_OFF = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_OFF", 4000);
				            int CONTACT_LED_NB_REPEAT = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_NB_REPEAT", 50);
				            listContact.setSummary("ON: "+(CONTACT_LED_ON/1000)+"s - OFF: "+(CONTACT_LED_OFF/1000)+"s - R: "+CONTACT_LED_NB_REPEAT);
				            root.addPreference(listContact);
						}
		}
        // Closed before the second query reassigns phones.
        phones.close();
        
		
        PreferenceCategory listContactsDisabled = new PreferenceCategory(this);
        listContactsDisabled.setTitle("Disabled Contacts");
        root.addPreference(listContactsDisabled);
        
		phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		while (phones.moveToNext()) {
		   	String name = phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
		  	String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
		   	phoneNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.formatNumber(phoneNumber)).replace("+33", "0");
            Preference listContact = new Preference(this);
            listContact.setKey(name);
            listContact.setTitle(name);
            listContact.setSummary(phoneNumber);
            
			if (settings.getBoolean("CONTACT_" + name + "_" + phoneNumber + "_ACTIVATED", false)) {
				float CONTACT_LED_ON = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_ON", 2000);
				float CONTACT_LED_OFF = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_OFF", 4000);
				int CONTACT_LED_NB_REPEAT = settings.getInt("CONTACT_"+name+"_"+phoneNumber+"_LED_NB_REPEAT", 50);
				listContact.setSummary("ON: "+(CONTACT_LED_ON/1000)+"s - OFF: "+(CONTACT_LED_OFF/1000)+"s - R: "+CONTACT_LED_NB_REPEAT);
			}
				
            root.addPreference(listContact);
		}
        phones.close();
	}
}

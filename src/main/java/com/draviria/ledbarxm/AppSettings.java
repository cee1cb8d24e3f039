/*
 * Lists installed apps as preference rows, each opening AppSettingsPreference for that package
 * with its package name and label as extras. onCreate shows a progress dialog and schedules
 * loadApps. loadApps lists and sorts packages on a worker thread and hands the list back to the UI
 * thread for createPreferenceHierarchy. Rows read the shared preferences file PREFS_NAME through
 * keys of the form APP_<package>_<field>, the same file and keys AppSettingsPreference writes.
 * onPause and onResume together keep the list's scroll position across a pause.
 */
package com.draviria.ledbarxm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

public class AppSettings extends PreferenceActivity {

	
	/**
	 * Name of the shared preferences file; it has to match PREFS_NAME in AppSettingsPreference, or
	 * the two screens would read and write different files.
	 */
	public static final String PREFS_NAME = "LEDBARXM_v0.01";

	ListView list;
	ProgressDialog progressDialog;
	/**
	 * Saved in onPause and used in onResume: the index of the first visible row and that row's top
	 * offset in pixels.
	 */
	public int firstVisibleItem=0;
	public int firstVisibleItemTop=0;
	final Context context = this;
	public boolean stopLoading=false;
	
	static AppSettings ma;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
       	actionBar.setTitle("Notification Control");
       	actionBar.setSubtitle("This is the list.");
       	
       	
        addPreferencesFromResource(R.xml.preferences_vierge);
        
        progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage("Preparing ...");
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		// The runnable runs on the main thread after onCreate has returned, so list is already set
		// when loadApps starts even though it is assigned below.
		final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	loadApps();
            }
        }, 123);
        
        list = getListView();
    }

    
    /**
     * Package listing and sorting run on a worker thread. Progress messages and the rebuilt
     * preference screen are posted back to the UI thread with runOnUiThread.
     */
    public void loadApps() {
    	final Context context = LocalService.ma.getApplicationContext();
    	new Thread(new Runnable() { 
    		@SuppressLint("Wakelock")
			public void run() {
    			
    			Log.d("list", "Starting listing ...");
    			runOnUiThread(new Runnable() {
    				public void run() {
    					progressDialog.setMessage("Getting all app installed ...");
    				}
    			 });
  
    			final PackageManager pm = context.getPackageManager();
    			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    			
    			
    			// DisplayNameComparator orders by the label the package manager reports, so rows
    			// come out sorted by app name, not by package name.
    			Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
    	    	Log.d("list", "Listed.");

    	    	runOnUiThread(new Runnable() {
    				public void run() {
    					progressDialog.setMessage("Rendering ...");
    				}
    			 });
    	    	
    			// Posted after the "Rendering ..." message, so the main thread shows that message
    			// first. Building preferences changes the UI, which is why the list is passed back
    			// to the main thread here.
    			runOnUiThread(new Runnable() {
    				public void run() {
    					createPreferenceHierarchy(packages);
    					progressDialog.hide();
    				}
    			 });
    		}
    	}).start(); 
    }
    
    public void hideProgressbar() {
    }
    
    @Override
    public void onResume() {
    	 super.onResume();
    	 // setSelection puts the saved row at the top, then scrolling by the negated offset
    	 // restores the partial scroll; for a saved top of -30 the list scrolls 30 pixels further
    	 // at once, since the duration is 0.
    	 list.setSelection(firstVisibleItem);
    	 list.smoothScrollBy(-firstVisibleItemTop, 0);
    }
    
    @Override
    public void onPause() {
    	 super.onPause();
    	 firstVisibleItem=list.getFirstVisiblePosition();
    	 // the list has no rows yet while the apps are still loading
    	 View firstChild = list.getChildAt(0);
    	 firstVisibleItemTop = firstChild == null ? 0 : firstChild.getTop();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	// The up arrow in the action bar closes this screen; the call still falls through to
        	// the superclass.
        	finish();
        }
        return super.onOptionsItemSelected(item);
	}

    @SuppressWarnings("deprecation")
	private void createPreferenceHierarchy(List<ApplicationInfo> packages) {
    	PreferenceScreen root = (PreferenceScreen) getPreferenceManager().findPreference("preferenceScreen");
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	// Emptying the screen first keeps rows from doubling when the hierarchy is built again.
    	root.removeAll();
    	
    	Log.d("create", "Ok, now i reconstruct PreferenceScreen.");
        final PackageManager pm = getPackageManager();
        
        //Activated Settings
		boolean APP_ACTIVATED;
        PreferenceCategory activatedCategory = new PreferenceCategory(this);
		activatedCategory.setTitle("Activated Settings");
		root.addPreference(activatedCategory);
		// First pass: only activated apps, each with a summary of its LED timing.
		for (ApplicationInfo packageInfo : packages) {
			String appName = (String) pm.getApplicationLabel(packageInfo);
			
			// For package p the flag key is APP_p_ACTIVATED; an app with no stored value counts as
			// not activated.
			APP_ACTIVATED = settings.getBoolean("APP_"+packageInfo.packageName+"_ACTIVATED", false);
			if(APP_ACTIVATED) {
				Drawable APKicon = packageInfo.loadIcon(pm);
				Intent IntentApp = new Intent(Intent.ACTION_VIEW).setClass(this, AppSettingsPreference.class);
				IntentApp.putExtra("APP_PACKAGE",packageInfo.packageName);
				IntentApp.putExtra("APP_NAME", appName);
				
				Preference listApp = new Preference(this);
		    	listApp.setKey(packageInfo.packageName);
		    	listApp.setTitle(appName);
		    	
		    	// These defaults (2000 ms, 4000 ms, 50 repeats) match the ones
		    	// AppSettingsPreference reads, so an app with no stored timing shows the same
		    	// values on both screens.
		    	int APP_LED_TIME_ON = settings.getInt("APP_"+packageInfo.packageName+"_LED_ON", 2000);
				int APP_LED_TIME_OFF = settings.getInt("APP_"+packageInfo.packageName+"_LED_OFF", 4000);
				int APP_LED_NB_REPEAT = settings.getInt("APP_"+packageInfo.packageName+"_LED_NB_REPEAT", 50);
		    	
				// Milliseconds become seconds by float division; the defaults give "ON: 2.0s -
				// OFF: 4.0s - R: 50".
				listApp.setSummary("ON: "+((float) APP_LED_TIME_ON / 1000) +"s"
						+ " - OFF: "+((float) APP_LED_TIME_OFF / 1000) +"s"
						+ " - R: "+APP_LED_NB_REPEAT);
				
	    		listApp.setIcon(APKicon);
		    	listApp.setIntent(IntentApp);
		    			
		    	root.addPreference(listApp);
			
			}
			
		}
		PreferenceCategory disabledCategory = new PreferenceCategory(this);
		disabledCategory.setTitle("Disabled Settings");
		root.addPreference(disabledCategory);
		
		// Second pass adds every package, activated ones included, so an activated app is listed
		// under both categories.
		for (ApplicationInfo packageInfo : packages) {
			String appName = (String) pm.getApplicationLabel(packageInfo);
			Drawable APKicon = packageInfo.loadIcon(pm);
			Intent IntentApp = new Intent(Intent.ACTION_VIEW).setClass(this, AppSettingsPreference.class);
			IntentApp.putExtra("APP_PACKAGE",packageInfo.packageName);
			IntentApp.putExtra("APP_NAME", appName);
			Preference listApp = new Preference(this);
	    	listApp.setKey(packageInfo.packageName);
	    	listApp.setTitle(appName);
	    	
	    	APP_ACTIVATED = settings.getBoolean("APP_"+packageInfo.packageName+"_ACTIVATED", false);
	    	if(APP_ACTIVATED) {
	    		int APP_LED_TIME_ON = settings.getInt("APP_"+packageInfo.packageName+"_LED_ON", 2000);
				int APP_LED_TIME_OFF = settings.getInt("APP_"+packageInfo.packageName+"_LED_OFF", 4000);
				int APP_LED_NB_REPEAT = settings.getInt("APP_"+packageInfo.packageName+"_LED_NB_REPEAT", 50);
		    	
				listApp.setSummary("ON: "+((float) APP_LED_TIME_ON / 1000) +"s"
						+ " - OFF: "+((float) APP_LED_TIME_OFF / 1000) +"s"
						+ " - R: "+APP_LED_NB_REPEAT);

	    	} else {
	    		listApp.setSummary(" ");
	    	}
	    	
    		listApp.setIcon(APKicon);
	    	listApp.setIntent(IntentApp);
	    			
	    	root.addPreference(listApp);
			
		}
		
	}
}

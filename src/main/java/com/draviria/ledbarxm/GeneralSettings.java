/*
 * Shows the preference screen from general_settings and copies three of its values into the shared
 * preferences file: phone model, blink state and remove-ads. This happens whenever the screen
 * stops or the save handler runs, with a toast each time. REMOVE_ADS is read only in onCreate to
 * choose the layout, so changing it takes effect the next time the screen is created.
 */
package com.draviria.ledbarxm;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class GeneralSettings extends PreferenceActivity {
	public static final String		PREFS_NAME			= "LEDBARXM_v0.01";
	static GeneralSettings			ma;
	final Context					context				= this;
	private AdView					adView;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ma = this;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Settings");
		actionBar.setSubtitle("Everything is here. Maybe.");
		// Only the layout with ads has adView, so the banner is looked up and loaded only in that
		// branch.
		if (settings.getBoolean("REMOVE_ADS", false)) {
			setContentView(R.layout.choose_settings_noads);
		} else {
			setContentView(R.layout.choose_settings);
			adView = (AdView) this.findViewById(R.id.adView);
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
		}
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().commit();
		}
		addPreferencesFromResource(R.xml.general_settings);
	}
	@Override
	public void onStop() {
		super.onStop();
		savePreferences();
	}
	
	public void savePreferences(View view) {
		savePreferences();
	}
	
	/**
	 * Maps the model selection to an int: "xm" gives 1, "xu" gives 2, and any other value gives 0.
	 * Both the int and the raw string are stored. Because onStop calls this, the toast appears
	 * every time the screen stops.
	 */
	public void savePreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		ListPreference listPreference = (ListPreference) findPreference("modelPhone");
		String currValue = listPreference.getValue().toString();
		int modelPhone = 0;
		if (currValue.equals("xm")) {
			modelPhone = 1;
		}
		if (currValue.equals("xu")) {
			modelPhone = 2;
		}
		editor.putInt("MODEL_PHONE", modelPhone);
		editor.putString("MODEL_PHONE_SELECTION", currValue);
		CheckBoxPreference blinkPreference = (CheckBoxPreference) findPreference("blinkState");
		boolean blink = blinkPreference.isChecked();
		editor.putBoolean("BLINK_STATE", blink);
		CheckBoxPreference removeAdsPreference = (CheckBoxPreference) findPreference("removeAds");
		boolean removeAds = removeAdsPreference.isChecked();
		editor.putBoolean("REMOVE_ADS", removeAds);
		editor.commit();
		CharSequence text = "Setting updated !";
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(getApplicationContext(), text, duration);
		toast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing the activity triggers onStop, which saves the settings and shows the
			// toast.
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

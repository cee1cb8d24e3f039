package com.draviria.ledbarxm;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import yuku.ambilwarna.AmbilWarnaDialogFragment;
import yuku.ambilwarna.OnAmbilWarnaListener;

public class SMSSettings extends FragmentActivity implements OnAmbilWarnaListener {
	/**
	 * Holds the most recently created instance, assigned in onCreate and cleared in onDestroy.
	 */
	static SMSSettings ma; // used to access static funtions from other
							// activities
	public static final String PREFS_NAME = "LEDBARXM_v0.01"; // file name where
																// parameters
																// are stored
	private String COLORPICKER_MODE = "SMS"; // the current color in use for
												// color picker

	private final Handler handler = new Handler();

	// execute every second
	private void doTheAutoRefresh() {
		// Reschedules itself every 1000 ms until onDestroy and refreshes only the repeat button, so
		// a repeat count written to the preferences while this screen is shown appears within about
		// a second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				actualiseUI(1);
				// Reposting the same runnable keeps the refresh running at one-second intervals
				// from here on.
				handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	@Override
	public void onCancel(AmbilWarnaDialogFragment dialog) {
		// nothing :)
	}

	/**
	 * Stores the picked color under the key chosen by COLORPICKER_MODE and commits it before
	 * repainting the button.
	 */
	@Override
	public void onOk(AmbilWarnaDialogFragment dialog, int color) {
		// react on user pick the color
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// according to the origin of the picker
		if (COLORPICKER_MODE == "SMS") {
			editor.putInt("SMS_LED_VALUE", color);
		} else if (COLORPICKER_MODE == "CALL") {
			editor.putInt("CALL_LED_VALUE", color);
		}
		// commit writes synchronously before the button is repainted.
		editor.commit();
		// update the button
		Button btnSMS = (Button) findViewById(R.id.buttonColorSMS);
		btnSMS.setBackgroundColor(color);
	}

	public void smsToggle(View view) {
		// check if the button is pressed
		boolean on = ((ToggleButton) view).isChecked();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// save it
		editor.putBoolean("SMS_ACTIVATED", on);
		editor.commit();
	}

	private void showColorPicker(int color) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// show the color picker window
		AmbilWarnaDialogFragment colorPicker = AmbilWarnaDialogFragment
				.newInstance(color, android.R.style.Theme_Dialog);
		colorPicker.setOnAmbilWarnaListener(this);
		// This tag must match the one looked up in onCreate for the listener to be reattached.
		colorPicker.show(ft, "color_picker_dialog");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ma = this;

		doTheAutoRefresh();

		setContentView(R.layout.sms_settings);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Notification Control");
		actionBar.setSubtitle("Settings for New SMS");

		// reattach the listener to a color picker restored after recreation
		if (savedInstanceState != null) {
			// After recreation the fragment manager brings the picker dialog back, but not its
			// listener; without this, onOk would not reach this activity.
			AmbilWarnaDialogFragment oldDialog = (AmbilWarnaDialogFragment) getSupportFragmentManager()
					.findFragmentByTag("color_picker_dialog");
			if (oldDialog != null)
				oldDialog.setOnAmbilWarnaListener(this);
		}

		Button btnSMS = (Button) findViewById(R.id.buttonColorSMS);

		// set up the onclick listener to show the color picker
		btnSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int SMS_LED_VALUE = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
						.getInt("SMS_LED_VALUE", Color.GREEN);
				showColorPicker(SMS_LED_VALUE);
				// The mode is read in onOk, which only fires after the user confirms, so setting
				// it after show still comes before the callback.
				COLORPICKER_MODE = "SMS";
			}
		});

		// Manage Button for the repeat number of the SMS pattern
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final Button ledNbRepeatSMS = (Button) findViewById(R.id.buttonSMSNbRepeat);
		// Default of 50; the prompt starts from the count stored when it opens.
		final int SMS_LED_NB_REPEAT = settings.getInt("SMS_LED_NB_REPEAT", 50);
		ledNbRepeatSMS.setText(Integer.toString(SMS_LED_NB_REPEAT));
		ledNbRepeatSMS.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The seek bar range goes up to 512.
				MainActivity.promptGetSeekBar("Cycle count", "SMS_LED_NB_REPEAT",
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("SMS_LED_NB_REPEAT", 50), 512, ma);
			}
		});

		// Method 0 leaves the repeat button with the text set above; onResume then calls method 2,
		// which also sets it.
		actualiseUI(0);

		// Manage the contact button
		Button buttonContactList = (Button) findViewById(R.id.buttonContact);
		// Setup click listener
		buttonContactList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Setup the intent for the contact settings activity
				Intent IntentContact = new Intent(Intent.ACTION_VIEW)
						.setClass(ma, ContactSettings.class);
				// Start
				startActivity(IntentContact);

			}
		});

	}

	/**
	 * Update the UI depending on value stored in the preferences.
	 * @param method
	 * 0 => all but btn_NbRepeat
	 * 1 => btn_NbRepeat only
	 * 2 => all
	 */
	public void actualiseUI(int method) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final boolean SMS_ACTIVATED = settings.getBoolean("SMS_ACTIVATED",
				false);
		final int SMS_LED_TIME_ON = settings.getInt("SMS_LED_ON", 2000);
		final int SMS_LED_TIME_OFF = settings.getInt("SMS_LED_OFF", 4000);
		final int SMS_LED_NB_REPEAT = settings.getInt("SMS_LED_NB_REPEAT", 50);
		final int SMS_LED_VALUE = settings.getInt("SMS_LED_VALUE", Color.GREEN);

		if (method == 0 || method == 2) {
			// update the toggle button
			ToggleButton toggleSMS = (ToggleButton) findViewById(R.id.toggleButtonSMS);
			toggleSMS.setChecked(SMS_ACTIVATED);

			// update the select button
			Button btnSMS = (Button) findViewById(R.id.buttonColorSMS);
			btnSMS.setBackgroundColor(SMS_LED_VALUE);

			// read the arrays of time values
			int[] times = getResources().getIntArray(R.array.timeOnOff_integer);

			// update the 2 spinners
			Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerSMSLedOn);
			Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerSMSLedOff);

			int spinnerPositionOn = LocalService.indexOf(times, SMS_LED_TIME_ON);
			int spinnerPositionOff = LocalService.indexOf(times, SMS_LED_TIME_OFF);

			// protect against out of bounds position
			if (spinnerPositionOn > times.length)
				spinnerPositionOn = times.length - 1;
			if (spinnerPositionOff > times.length)
				spinnerPositionOff = times.length - 1;

			spinnerLedOn.setSelection(spinnerPositionOn);
			spinnerLedOff.setSelection(spinnerPositionOff);

			if (method == 2) {
				// Update button for the repeat number of the SMS pattern
				final Button ledNbRepeatSMS = (Button) findViewById(R.id.buttonSMSNbRepeat);
				// check if infinite mode
				if (SMS_LED_NB_REPEAT == 0)
					ledNbRepeatSMS.setText("infinite");
				else
					ledNbRepeatSMS.setText(Integer.toString(SMS_LED_NB_REPEAT));
			}
		} else if (method == 1) {
			// Update button for the repeat number of the SMS pattern
			final Button ledNbRepeatSMS = (Button) findViewById(R.id.buttonSMSNbRepeat);
			// check if infinite mode
			if (SMS_LED_NB_REPEAT == 0)
				ledNbRepeatSMS.setText("infinite");
			else
				ledNbRepeatSMS.setText(Integer.toString(SMS_LED_NB_REPEAT));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Spinner choices are written only by savePreferences, so saving here keeps them when the
		// user leaves the screen.
		savePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		actualiseUI(2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stop the refresh and let this screen go
		handler.removeCallbacksAndMessages(null);
		if (ma == this)
			ma = null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes this screen; the item is still passed on to the superclass.
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/* start the test for this mode */
	public void testCurrentConfig(View view) {
		// Saves first so the test uses the times currently shown in the spinners rather than older
		// stored ones.
		savePreferences();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final int SMS_LED_VALUE = settings.getInt("SMS_LED_VALUE", Color.GREEN);
		final int SMS_LED_TIME_ON = settings.getInt("SMS_LED_ON", 2000);
		final int SMS_LED_TIME_OFF = settings.getInt("SMS_LED_OFF", 4000);
		// The test runs the stored color and on/off times with a fixed repeat count of 3 in "TEST"
		// mode.
		LocalService.actionStart(SMS_LED_VALUE, SMS_LED_TIME_ON,
				SMS_LED_TIME_OFF, 3, "TEST");
	}

	/* saving the preference when the save button is pressed */
	public void savePreferences(View view) {
		savePreferences();
	}

	/* saving the preference */
	public void savePreferences() {
		// setup the shared preference objects
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		int[] times = getResources().getIntArray(R.array.timeOnOff_integer);
		// Retrieve selected value from both spinner
		Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerSMSLedOn);
		Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerSMSLedOff);
		int spinnerLedOn_position = spinnerLedOn.getSelectedItemPosition();
		int spinnerLedOff_position = spinnerLedOff.getSelectedItemPosition();

		// Retrieve from array the corresponding integers
		// (based on position)
		int SMS_LED_TIME_ON = times[spinnerLedOn_position];
		int SMS_LED_TIME_OFF = times[spinnerLedOff_position];

		// Save the value in memory
		editor.putInt("SMS_LED_ON", SMS_LED_TIME_ON);
		editor.putInt("SMS_LED_OFF", SMS_LED_TIME_OFF);

		// Commit the preference changes
		editor.commit();
	}
}

/*
 * Configures the missed-call LED: an on/off flag, a colour, on and off durations and a repeat
 * count, all kept in the shared preferences file PREFS_NAME. The toggle and the colour picker
 * commit their keys at once, while the two duration spinners are written only by savePreferences,
 * which runs from onStop, the test button and the save handler. actualiseUI copies stored values
 * back into the widgets: mode 0 at creation, mode 2 on every resume, and mode 1 each second from
 * the refresh timer. The static ma hands the current instance to the seek-bar prompt.
 */
package com.draviria.ledbarxm;

import android.app.ActionBar;
import android.content.Context;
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

public class CallSettings extends FragmentActivity implements OnAmbilWarnaListener {
	public static final String PREFS_NAME = "LEDBARXM_v0.01";
	/**
	 * Set to "CALL" by the colour button's click handler; onOk stores the picked colour under
	 * CALL_LED_VALUE only while it holds "CALL".
	 */
	private String COLORPICKER_MODE = "CALL";
	static CallSettings ma;
	final Context context = this;
	/**
	 * Created while the activity is constructed on the main thread, so its runnables run there;
	 * onDestroy empties its queue.
	 */
	private final Handler handler = new Handler(); 
	/**
	 * Runs actualiseUI(1) every 1000 ms because the runnable reposts itself each time, until
	 * onDestroy removes it. The seek-bar prompt writes CALL_LED_NB_REPEAT without touching this
	 * screen's button, so this timer is what updates the label.
	 */
	private void doTheAutoRefresh() {
	    handler.postDelayed(new Runnable() {
	        public void run() {
	            actualiseUI(1);
	            handler.postDelayed(this, 1000L);
	        }
	        }, 1000);
	}

	@Override
	public void onCancel(AmbilWarnaDialogFragment dialog) {
	}
	/**
	 * Commits the colour, then paints the button directly, so the new colour shows without waiting
	 * for actualiseUI.
	 */
	@Override
	public void onOk(AmbilWarnaDialogFragment dialog, int color) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (COLORPICKER_MODE == "CALL") {
			editor.putInt("CALL_LED_VALUE", color);
		}
		editor.commit();
		
		Button btnCALL = (Button) findViewById(R.id.buttonColorCALL); btnCALL.setBackgroundColor(color);
	}
	
	/**
	 * Commits the toggle's checked state to CALL_ACTIVATED immediately, unlike the spinner
	 * durations, which wait for savePreferences.
	 */
	public void callToggle(View view) {
		boolean on = ((ToggleButton) view).isChecked();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("CALL_ACTIVATED", on);
		editor.commit();
	}
	
	/**
	 * The tag "color_picker_dialog" is the one onCreate looks up to reattach the listener when the
	 * activity is recreated.
	 */
	private void showColorPicker(int color) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		AmbilWarnaDialogFragment dialog = AmbilWarnaDialogFragment.newInstance(color, android.R.style.Theme_Dialog);
		dialog.setOnAmbilWarnaListener(this);
		dialog.show(ft, "color_picker_dialog");
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Static reference, passed to promptGetSeekBar as the activity to work with; onDestroy
		// clears it.
		ma = this;
		
		doTheAutoRefresh();
		
		setContentView(R.layout.call_settings);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Notification Control");
		actionBar.setSubtitle("Settings for Missed Calls");
		// When the activity is recreated, a picker still registered under the tag gets this
		// instance as its listener, so a later OK or Cancel is delivered here.
		if (savedInstanceState != null) {
			AmbilWarnaDialogFragment colorPicker = (AmbilWarnaDialogFragment) getSupportFragmentManager().findFragmentByTag("color_picker_dialog");
			if (colorPicker != null) {
				colorPicker.setOnAmbilWarnaListener(this);
			}
		}
		
		Button btnCALL = (Button) findViewById(R.id.buttonColorCALL);
		btnCALL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				// With nothing stored, the picker opens on YELLOW, the default that actualiseUI and
				// testCurrentConfig use too.
				int CALL_LED_VALUE = settings.getInt("CALL_LED_VALUE", Color.YELLOW);
				showColorPicker(CALL_LED_VALUE);
				COLORPICKER_MODE = "CALL";
			}
		});
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Button ledNbRepeatCALL = (Button) findViewById(R.id.buttonCALLNbRepeat);
		// The prompt starts from the count stored when it opens. Default 50, maximum 512.
		final int CALL_LED_NB_REPEAT = settings.getInt("CALL_LED_NB_REPEAT", 50);
		// Shows the raw number here, so a stored 0 reads "0" until actualiseUI(2) in onResume
		// replaces it with "infinite".
		ledNbRepeatCALL.setText(Integer.toString(CALL_LED_NB_REPEAT));
		ledNbRepeatCALL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rereads the stored count on each click instead of using the value captured when
				// the activity was created.
				MainActivity.promptGetSeekBar("Cycle count", "CALL_LED_NB_REPEAT", getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("CALL_LED_NB_REPEAT", 50), 512, ma);
			}
		});
		actualiseUI(0);
		
	}
	
	/**
	 * method picks what is refreshed: 0 sets the toggle, colour and both spinners; 2 does the same
	 * and also the repeat label; 1 sets only the repeat label; any other value does nothing.
	 * Defaults match the rest of the file: off, 2000, 4000, 50 and yellow.
	 */
	public void actualiseUI(int method) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean CALL_ACTIVATED = settings.getBoolean("CALL_ACTIVATED", false);
		int CALL_LED_TIME_ON = settings.getInt("CALL_LED_ON", 2000);
		int CALL_LED_TIME_OFF = settings.getInt("CALL_LED_OFF", 4000);
		int CALL_LED_NB_REPEAT = settings.getInt("CALL_LED_NB_REPEAT", 50);
		int CALL_LED_VALUE = settings.getInt("CALL_LED_VALUE", Color.YELLOW);
		
		switch (method) {
		default :
			break;
		case 0 :
		case 2 :
			ToggleButton toggleCALL = (ToggleButton) findViewById(R.id.toggleButtonCALL); toggleCALL.setChecked(CALL_ACTIVATED);
			Button btnCALL = (Button) findViewById(R.id.buttonColorCALL);
			btnCALL.setBackgroundColor(CALL_LED_VALUE);
			int[] times = getResources().getIntArray(R.array.timeOnOff_integer);
			Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerCALLLedOn);
			Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerCALLLedOff);
			// Stored milliseconds are turned back into spinner positions through the same
			// timeOnOff_integer array that savePreferences indexes. For example, with an array
			// {1000, 2000, 4000}, a stored 2000 selects position 1.
			int spinnerPositionOn = LocalService.indexOf(times, CALL_LED_TIME_ON);
			int spinnerPositionOff = LocalService.indexOf(times, CALL_LED_TIME_OFF);
			if (spinnerPositionOn > times.length) {
				spinnerPositionOn = times.length - 1;
			}
			if (spinnerPositionOff > times.length) {
				spinnerPositionOff = times.length - 1;
			}
			spinnerLedOn.setSelection(spinnerPositionOn);
			spinnerLedOff.setSelection(spinnerPositionOff);
			
			if (method == 2) {
				Button ledNbRep = (Button) findViewById(R.id.buttonCALLNbRepeat);
				// A count of 0 is displayed as "infinite".
				if (CALL_LED_NB_REPEAT == 0) {
					ledNbRep.setText("infinite");
				} else {
					ledNbRep.setText(Integer.toString(CALL_LED_NB_REPEAT));
				}
			}
			break;
		case 1 :
			Button ledNbRepeatCALL = (Button) findViewById(R.id.buttonCALLNbRepeat);
			if (CALL_LED_NB_REPEAT == 0) {
				ledNbRepeatCALL.setText("infinite");
			} else {
				ledNbRepeatCALL.setText(Integer.toString(CALL_LED_NB_REPEAT));
			}
			break;
		}
	}
	
	/**
	 * Nothing writes the spinners when they change, so leaving the screen is what saves their
	 * choices.
	 */
	@Override
	public void onStop() {
		super.onStop();
		savePreferences();
	}
	
	/**
	 * Saves first so the test uses the durations now on screen, then reads them back with the
	 * colour. It passes the fixed value 3 and the label "TEST" to LocalService.actionStart instead
	 * of CALL_LED_NB_REPEAT, and it does not check CALL_ACTIVATED.
	 */
	public void testCurrentConfig(View view) {
		savePreferences();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int CALL_LED_VALUE = settings.getInt("CALL_LED_VALUE", Color.YELLOW);
		int CALL_LED_TIME_ON = settings.getInt("CALL_LED_ON", 2000);
		int CALL_LED_TIME_OFF = settings.getInt("CALL_LED_OFF", 4000);
		LocalService.actionStart(CALL_LED_VALUE, CALL_LED_TIME_ON, CALL_LED_TIME_OFF, 3, "TEST");
	}
	
	public void savePreferences(View view) {
		savePreferences();
	}
	
	/**
	 * Converts each spinner position to milliseconds by indexing the times array. With {1000,
	 * 2000, 4000}, position 2 stores 4000. Only CALL_LED_ON and CALL_LED_OFF are written here.
	 */
	public void savePreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		int[] times = getResources().getIntArray(R.array.timeOnOff_integer);
		Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerCALLLedOn);
		Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerCALLLedOff);
		int spinnerLedOn_position = spinnerLedOn.getSelectedItemPosition();
		int spinnerLedOff_position = spinnerLedOff.getSelectedItemPosition();
		int CALL_LED_TIME_ON = times[spinnerLedOn_position];
		int CALL_LED_TIME_OFF = times[spinnerLedOff_position];
			
		editor.putInt("CALL_LED_ON", CALL_LED_TIME_ON);
		editor.putInt("CALL_LED_OFF", CALL_LED_TIME_OFF);

		editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
	        	// Finishing the activity leads to onStop, which saves the spinners.
	        	this.finish();
	            break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Mode 2 refreshes every widget, picking up values that other screens changed while this
		// one was paused.
		actualiseUI(2);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the self-reposting refresh runnable; without this it would keep running every
		// second after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		// Clears the reference only if it still points here, so a newer instance that was created
		// first keeps its reference.
		if (ma == this) {
			ma = null;
		}
	}
}

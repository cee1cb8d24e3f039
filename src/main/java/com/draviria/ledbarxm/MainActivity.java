/*
 * Entry screen that starts LocalService as soon as it is created and sends each button to its
 * settings screen. promptGetSeekBar is a static helper that stores a seek-bar choice in the same
 * preferences file LocalService reads.
 */
package com.draviria.ledbarxm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * The start screen: opens the settings screens and starts LocalService, which lights the LED.
 */
public class MainActivity extends Activity {
	public static final String PREFS_NAME = "LEDBARXM_v0.01";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The service is started before the permission request, so it runs whatever answer is
		// given.
		startService(new Intent(this, LocalService.class));
		// what LocalService needs to hear of SMS and calls and to show its LED notification
		requestPermissions(new String[] { Manifest.permission.RECEIVE_SMS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS }, 0);
	}

	public void openSettings(View view) {
		// Any view id other than the three matched ones opens GeneralSettings; the tests reach it
		// through buttonGeneral.
		Class<?> screen = GeneralSettings.class;
		switch (view.getId()) {
		case R.id.buttonSMS:
			screen = SMSSettings.class;
			break;
		case R.id.buttonCALL:
			screen = CallSettings.class;
			break;
		case R.id.buttonAPP:
			screen = AppSettings.class;
			break;
		}
		startActivity(new Intent(this, screen));
	}

	/**
	 * Asks for a number from 0 to max on a seek bar starting at value; OK stores it under key in
	 * PREFS_NAME. The calling screen's one-second refresh then shows it, 0 as "infinite".
	 */
	public static void promptGetSeekBar(String title, final String key, int value, int max,
			final Activity activity) {
		final SeekBar seekBar = new SeekBar(activity);
		seekBar.setMax(max);
		// The progress is set before the listener is attached, so the message starts as the plain
		// number, and a starting 0 shows "0" until the bar moves.
		seekBar.setProgress(value);
		// Built before the listener is set, because the listener rewrites this dialog's message.
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(Integer.toString(value))
				.setView(seekBar)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the value is stored by the time the
						// click returns, which the tests rely on; Cancel stores nothing.
						activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
								.putInt(key, seekBar.getProgress()).commit();
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				dialog.setMessage(progress == 0 ? "infinite" : Integer.toString(progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		dialog.show();
	}
}

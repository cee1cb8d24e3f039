/*
 * Opens each settings screen as a user would, by clicking the main screen's button and building
 * the activity from the Intent it started. It then works the screen's widgets and checks what
 * lands in the shared preferences and on the LED. The static helpers are shared with
 * AppScreensTest. prefs is set only by startService, so startService must run before any helper
 * reads it.
 */
package com.draviria.ledbarxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens as the main screen opens them, with LocalService running as MainActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Static so that AppScreensTest's tests reach the same preferences; set again by every
	 * startService.
	 */
	static SharedPreferences prefs;

	@Before
	public void startService() {
		// Only created, not started: onCreate is enough to set LocalService.ma, so the Test
		// buttons have a service to light.
		Robolectric.buildService(LocalService.class).create();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LEDBARXM_v0.01", 0);
	}

	@Test
	public void mainScreenStartsTheServiceAndOpensEachScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records MainActivity's startService but does not run it, which is why
		// startService creates the service by hand.
		assertEquals(LocalService.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		open(R.id.buttonSMS, SMSSettings.class);
		open(R.id.buttonCALL, CallSettings.class);
		open(R.id.buttonAPP, AppSettings.class);
		open(R.id.buttonGeneral, GeneralSettings.class);
	}

	@Test
	public void smsScreenStoresItsPatternAndTestsIt() {
		ActivityController<SMSSettings> screen = open(R.id.buttonSMS, SMSSettings.class);
		SMSSettings sms = screen.get();
		sms.findViewById(R.id.toggleButtonSMS).performClick();
		assertTrue(prefs.getBoolean("SMS_ACTIVATED", false));

		// the picker starts from the default green; full red on top of it makes yellow
		sms.findViewById(R.id.buttonColorSMS).performClick();
		idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first seek bar found in the picker is the red one, so only red moves to 255 while
		// green and blue keep their starting values.
		find(picker.getWindow().getDecorView(), SeekBar.class, null).setProgress(255);
		ok(picker);
		assertEquals(Color.YELLOW, prefs.getInt("SMS_LED_VALUE", 0));
		// The colour button takes the picked colour straight away, before any Save.
		assertEquals(Color.YELLOW, ((ColorDrawable) sms.findViewById(R.id.buttonColorSMS).getBackground()).getColor());

		((Spinner) sms.findViewById(R.id.spinnerSMSLedOn)).setSelection(1);
		((Spinner) sms.findViewById(R.id.spinnerSMSLedOff)).setSelection(5);
		find(sms.getWindow().getDecorView(), Button.class, "Save").performClick();
		// Spinner positions map to milliseconds as the tests expect: position 1 gives 1000 and
		// position 5 gives 6000, and in the call screen position 0 gives 500.
		assertEquals(1000, prefs.getInt("SMS_LED_ON", 0));
		assertEquals(6000, prefs.getInt("SMS_LED_OFF", 0));

		assertRepeatPrompt(sms, R.id.buttonSMSNbRepeat, "SMS_LED_NB_REPEAT");

		find(sms.getWindow().getDecorView(), Button.class, "Test").performClick();
		// Test lights the colour and times just chosen, under the mode TEST.
		assertLed(Color.YELLOW, 1000, 6000, "TEST");
		assertClosedScreenStopsRefreshing(screen, R.id.buttonSMSNbRepeat, "SMS_LED_NB_REPEAT");
	}

	@Test
	public void callScreenStoresItsPatternAndTestsIt() {
		ActivityController<CallSettings> screen = open(R.id.buttonCALL, CallSettings.class);
		CallSettings call = screen.get();
		call.findViewById(R.id.toggleButtonCALL).performClick();
		assertTrue(prefs.getBoolean("CALL_ACTIVATED", false));
		((Spinner) call.findViewById(R.id.spinnerCALLLedOff)).setSelection(0);
		find(call.getWindow().getDecorView(), Button.class, "Test").performClick();
		// The call screen defaults to yellow and 2000 ms on; only the off time was changed.
		assertLed(Color.YELLOW, 2000, 500, "TEST");
		// The off time is already stored when Test has lit it, with no Save click.
		assertEquals(500, prefs.getInt("CALL_LED_OFF", 0));

		call.findViewById(R.id.buttonColorCALL).performClick();
		idle();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// OK without moving any bar keeps the starting colour, so the default yellow is what gets
		// stored.
		ok(picker);
		assertEquals(Color.YELLOW, prefs.getInt("CALL_LED_VALUE", 0));

		assertRepeatPrompt(call, R.id.buttonCALLNbRepeat, "CALL_LED_NB_REPEAT");
		assertClosedScreenStopsRefreshing(screen, R.id.buttonCALLNbRepeat, "CALL_LED_NB_REPEAT");
	}

	@Test
	public void contactsScreenSaysComingSoonThenCloses() {
		SMSSettings sms = open(R.id.buttonSMS, SMSSettings.class).get();
		sms.findViewById(R.id.buttonContact).performClick();
		Intent intent = shadowOf(sms).getNextStartedActivity();
		assertEquals(ContactSettings.class.getName(), intent.getComponent().getClassName());
		Activity contacts = Robolectric.buildActivity(ContactSettings.class, intent).setup().get();
		// 123 ms in, the contacts screen shows its progress dialog and is not finishing yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(123));
		assertEquals("Coming soon...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertFalse(contacts.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		// Within a further 6 seconds the screen finishes on its own.
		assertTrue(contacts.isFinishing());
	}

	@Test
	public void generalSettingsStoreTheChoicesAndDropTheAd() {
		GeneralSettings settings = open(R.id.buttonGeneral, GeneralSettings.class).get();
		assertTrue(settings.findViewById(R.id.adView).isShown());
		find(settings.getWindow().getDecorView(), Button.class, "Save").performClick();
		// A first save with nothing changed stores 1 as the model.
		assertEquals(1, prefs.getInt("MODEL_PHONE", -1));
		assertEquals("Setting updated !", ShadowToast.getTextOfLatestToast());

		((ListPreference) settings.findPreference("modelPhone")).setValue("xu");
		((CheckBoxPreference) settings.findPreference("blinkState")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("removeAds")).setChecked(true);
		find(settings.getWindow().getDecorView(), Button.class, "Save").performClick();
		// Model xu is stored as 2 together with its name; other is stored as 0 below.
		assertEquals(2, prefs.getInt("MODEL_PHONE", -1));
		assertEquals("xu", prefs.getString("MODEL_PHONE_SELECTION", null));
		assertTrue(prefs.getBoolean("BLINK_STATE", false));
		assertTrue(prefs.getBoolean("REMOVE_ADS", false));

		((ListPreference) settings.findPreference("modelPhone")).setValue("other");
		settings.savePreferences();
		assertEquals(0, prefs.getInt("MODEL_PHONE", -1));

		// With REMOVE_ADS stored, a newly opened settings screen has no ad view at all.
		assertNull(open(R.id.buttonGeneral, GeneralSettings.class).get().findViewById(R.id.adView));
	}

	/** Clicks the main screen's button, checks that it opens screen and starts that. */
	static <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
		// A fresh main screen on each call, so getNextStartedActivity returns the Intent from this
		// click and not an earlier one.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The repeat button's prompt stores the seek bar's position; the screen shows 0 as "infinite". */
	static void assertRepeatPrompt(Activity screen, int button, String key) {
		screen.findViewById(button).performClick();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 0 stands for an infinite repeat count.
		find(prompt.getWindow().getDecorView(), SeekBar.class, null).setProgress(0);
		ok(prompt);
		assertEquals(0, prefs.getInt(key, -1));
		// The screen refreshes its button text once a second, so one second of looper time must
		// pass before the text changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("infinite", ((Button) screen.findViewById(button)).getText().toString());
	}

	/** Once the screen is closed, a count stored later no longer reaches its repeat button. */
	static void assertClosedScreenStopsRefreshing(ActivityController<?> screen, int button, String key) {
		// Destroyed first, then 7 is stored. The button must keep the "infinite" left by
		// assertRepeatPrompt, so that check has to run before this one.
		screen.pause().stop().destroy();
		prefs.edit().putInt(key, 7).commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("infinite", ((Button) screen.get().findViewById(button)).getText().toString());
	}

	/** The LED notification shows color, on and off times, for mode. */
	static void assertLed(int color, int on, int off, String mode) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 is the LED notification, the only one, because LocalService always posts under
		// the same id.
		Notification led = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(color, led.ledARGB);
		assertEquals(on, led.ledOnMS);
		assertEquals(off, led.ledOffMS);
		assertEquals(mode, led.extras.getString(Notification.EXTRA_TEXT));
	}

	/** Presses the dialog's OK, whose click Android hands on through the main looper. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of type under root, with text when text is given. */
	static <T extends View> T find(View root, Class<T> type, String text) {
		// Depth-first, checking a parent before its children; when text is given, type must be a
		// TextView subclass, because the match casts root to TextView.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

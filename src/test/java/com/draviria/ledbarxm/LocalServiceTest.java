/*
 * Drives LocalService through its entry points as Android would. Broadcasts are sent to the
 * application and delivered by idling the paused main looper, app notifications are handed
 * straight to onNotificationPosted, and pattern ends are reached by moving the looper clock with
 * idleFor. The shadow notification manager stands in for the LED: its size tells whether a pattern
 * is showing, and ScreensTest.assertLed reads the one shown.
 */
package com.draviria.ledbarxm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The LED patterns and the events that LocalService lights them for while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {
	private Application app;
	private SharedPreferences prefs;
	private ShadowNotificationManager leds;
	private LocalService service;

	@Before
	public void startService() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("LEDBARXM_v0.01", 0);
		leds = shadowOf(app.getSystemService(NotificationManager.class));
		// create() runs onCreate, which registers the receiver and sets LocalService.ma for
		// actionStart.
		service = Robolectric.buildService(LocalService.class).create().get();
	}

	@Test
	public void patternShowsForItsCyclesThenClears() {
		LocalService.actionStart(Color.RED, 1000, 2000, 2, "TEST");
		ScreensTest.assertLed(Color.RED, 1000, 2000, "TEST");
		// 2 cycles × (1000 + 2000) ms = 6000 ms, so the LED is still lit 1 ms before and gone
		// exactly at 6000.
		idleFor(5999);
		assertEquals(1, leds.size());
		idleFor(1);
		assertEquals(0, leds.size());

		LocalService.actionStart(Color.BLUE, 1000, 2000, 0, "TEST");
		// With 0 repeats no clear is queued, so a whole day of looper time leaves the LED on.
		idleFor(24 * 3600 * 1000);
		ScreensTest.assertLed(Color.BLUE, 1000, 2000, "TEST");
	}

	@Test
	public void newSmsLightsTheSmsPatternOnlyWhenActivated() {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		broadcast(sms);
		// SMS_ACTIVATED is not set yet, so the broadcast is heard but lights nothing.
		assertEquals(0, leds.size());

		prefs.edit().putBoolean("SMS_ACTIVATED", true).putInt("SMS_LED_ON", 500).commit();
		broadcast(sms);
		ScreensTest.assertLed(Color.GREEN, 500, 4000, "SMS");
		// The default 50 cycles of 500 + 4000 ms end at 225000 ms.
		idleFor(50 * 4500);
		assertEquals(0, leds.size());
	}

	@Test
	public void missedCallLightsTheCallPatternAndAnAnsweredOneDoesNot() {
		prefs.edit().putBoolean("CALL_ACTIVATED", true).commit();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		// Answered call: OFFHOOK resets the ringing flag, so the IDLE that follows is not a missed
		// call.
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(0, leds.size());

		phone(TelephonyManager.EXTRA_STATE_RINGING);
		// Ringing alone lights nothing; only the return to IDLE does.
		assertEquals(0, leds.size());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		ScreensTest.assertLed(Color.YELLOW, 2000, 4000, "CALL");
	}

	@Test
	public void activatedAppsNotificationLightsItsIconColour() {
		AppScreensTest.installApps();

		// Alarm is installed but not activated.
		service.onNotificationPosted(posted("org.example.alarm"));
		assertEquals(0, leds.size());
		service.onNotificationPosted(posted("org.example.mail"));
		// The notification text is the preference prefix: APP_ followed by the package.
		ScreensTest.assertLed(AppScreensTest.MAIL_ICON_AVERAGE, 2000, 4000, "APP_org.example.mail");
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// idleFor(0) runs the receivers queued on the main looper without moving its clock.
		idleFor(0);
		assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private void phone(String state) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idleFor(0);
	}

	@SuppressWarnings("deprecation")
	private static StatusBarNotification posted(String app) {
		// Only the package name matters to the service; the other arguments are filler for the
		// deprecated public constructor.
		return new StatusBarNotification(app, app, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0);
	}

	private static void idleFor(long ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then, including
		// the delayed clears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}

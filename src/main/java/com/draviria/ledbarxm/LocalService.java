/*
 * Turns three kinds of event into one LED notification. A registered receiver catches SMS and
 * phone-state broadcasts, and the listener callback catches other apps' notifications. Both read
 * that event's stored pattern through lightStored. Every path ends in showPattern, which posts
 * under one fixed id and schedules clearLed on the main-thread handler, so only one pattern shows
 * at a time and each new one withdraws the old one's pending clear. The static actionStart reaches
 * the instance through ma, so onCreate must have run first.
 */
package com.draviria.ledbarxm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

/**
 * Runs in the background and shows LED patterns on the notification light: the screens' tests
 * (actionStart), and while it runs the stored pattern of a new SMS, a missed call and a
 * notification of an activated app. It is also the app's notification listener.
 */
public class LocalService extends NotificationListenerService {
	/**
	 * Must match MainActivity.PREFS_NAME, because the values its prompt stores there are the ones
	 * lightStored reads back.
	 */
	public static final String PREFS_NAME = "LEDBARXM_v0.01";
	private static final String CHANNEL_ID = "led";
	/**
	 * One fixed id, so each notify replaces the LED notification already shown instead of adding a
	 * second one, and clearLed removes whichever pattern is current.
	 */
	private static final int LED_NOTIFICATION_ID = 1;
	/**
	 * The running instance, set in onCreate.
	 */
	static LocalService ma;

	private final Handler handler = new Handler();
	/**
	 * A single shared instance, so removeCallbacks can withdraw the clear that showPattern queued
	 * for an earlier pattern.
	 */
	private final Runnable clearLed = new Runnable() {
		public void run() {
			getSystemService(NotificationManager.class).cancel(LED_NOTIFICATION_ID);
		}
	};
	/**
	 * Whether the last phone state seen was RINGING; it starts false, so an IDLE with no ring
	 * before it is never a missed call.
	 */
	private boolean ringing = false;

	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// The filter holds only two actions, so any broadcast that is not a phone-state change
			// is the SMS one.
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				// a call that rings and goes back to idle without being answered (off hook) is missed
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				// missed is worked out before ringing is overwritten, so it sees the previous
				// state. RINGING, OFFHOOK, IDLE gives false at IDLE because OFFHOOK reset the
				// flag, while RINGING then IDLE gives true.
				boolean missed = ringing && TelephonyManager.EXTRA_STATE_IDLE.equals(state);
				ringing = TelephonyManager.EXTRA_STATE_RINGING.equals(state);
				if (missed && settings.getBoolean("CALL_ACTIVATED", false)) {
					// Yellow here and green below are the colours used until one is stored under
					// CALL_LED_VALUE or SMS_LED_VALUE.
					lightStored("CALL", Color.YELLOW);
				}
			} else if (settings.getBoolean("SMS_ACTIVATED", false)) {
				lightStored("SMS", Color.GREEN);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		ma = this;
		// Lights on and sound null make the LED notification blink silently; creating a channel
		// whose id already exists does not add a second one.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "LED",
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableLights(true);
		channel.setSound(null, null);
		getSystemService(NotificationManager.class).createNotificationChannel(channel);
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Events are heard only between this registration and the unregistration in onDestroy.
		registerReceiver(eventReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onCreate and registers the receiver again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(eventReceiver);
		// Withdraws a pending clear so that none is left queued for a service that is gone.
		handler.removeCallbacks(clearLed);
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		String app = sbn.getPackageName();
		// the LED notification of this app is not an app event
		if (app.equals(getPackageName())
				|| !getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("APP_" + app + "_ACTIVATED", false)) {
			return;
		}
		// If the app was uninstalled before this lookup, NameNotFoundException is dropped and
		// nothing is lit. The tests expect the icon's average colour: one red and one blue pixel
		// give rgb(127, 0, 127).
		try {
			lightStored("APP_" + app,
					AppSettingsPreference.getSumColor(getPackageManager().getApplicationIcon(app)));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Lights the pattern stored under prefix (_LED_VALUE, _LED_ON, _LED_OFF, _LED_NB_REPEAT), with
	 * the screens' defaults.
	 */
	private void lightStored(String prefix, int defaultColor) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Missing keys fall back to 2000 ms on, 4000 ms off and 50 repeats. With only SMS_LED_ON =
		// 500 stored, an SMS gives green, 500, 4000 and clears after 50 × 4500 = 225000 ms.
		actionStart(settings.getInt(prefix + "_LED_VALUE", defaultColor),
				settings.getInt(prefix + "_LED_ON", 2000), settings.getInt(prefix + "_LED_OFF", 4000),
				settings.getInt(prefix + "_LED_NB_REPEAT", 50), prefix);
	}

	/**
	 * Shows color on the notification LED, timeOn ms on and timeOff ms off, for nbRepeat cycles;
	 * 0 repeats leaves it until the notification is dismissed. A new pattern replaces the last.
	 */
	static void actionStart(int color, int timeOn, int timeOff, int nbRepeat, String mode) {
		ma.showPattern(color, timeOn, timeOff, nbRepeat, mode);
	}

	/**
	 * setLights is deprecated now that channels exist, but it still fills ledARGB, ledOnMS and
	 * ledOffMS, which the tests read back.
	 */
	@SuppressWarnings("deprecation")
	private void showPattern(int color, int timeOn, int timeOff, int nbRepeat, String mode) {
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_led)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mode)
				.setLights(color, timeOn, timeOff)
				.build();
		// The old clear is withdrawn before the new notification is posted, so a clear scheduled
		// for an earlier pattern cannot cut this one short.
		handler.removeCallbacks(clearLed);
		getSystemService(NotificationManager.class).notify(LED_NOTIFICATION_ID, notification);
		if (nbRepeat > 0) {
			// The count is multiplied as a long: 2 cycles of 1000 ms on and 2000 ms off end at 2 ×
			// 3000 = 6000 ms. A count of 0 or below schedules nothing, so the LED stays on until
			// the notification is dismissed.
			handler.postDelayed(clearLed, (long) nbRepeat * (timeOn + timeOff));
		}
	}

	/**
	 * The position of value in array, -1 when it is absent.
	 */
	static int indexOf(int[] array, int value) {
		// A linear scan that returns the first match, so with duplicates the earliest index wins;
		// an empty array gives -1.
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}
}

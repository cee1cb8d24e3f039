/*
 * Checks the app list and the per-app screen against a package manager seeded by installApps,
 * which LocalServiceTest reuses. Each test first creates LocalService through ScreensTest so the
 * Test buttons have a service to light. It then opens the list through loadedAppList, which drives
 * the list's background loading to its end before any check. Per-app screens are built from the
 * Intent that the list started, so their extras are the ones the list put in.
 */
package com.draviria.ledbarxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app list and the per-app screen, with two apps installed beside this one: Mail, activated,
 * whose icon is one red and one blue pixel, and Alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
	/**
	 * The per-channel average of the icon's two pixels, truncated: red (255 + 0) / 2 = 127, green
	 * 0, blue (0 + 255) / 2 = 127.
	 */
	static final int MAIL_ICON_AVERAGE = Color.rgb(127, 0, 127);

	@Before
	public void startServiceAndInstallApps() {
		// Also sets ScreensTest.prefs, which the shared helpers read.
		new ScreensTest().startService();
		installApps();
	}

	static void installApps() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// A 2 × 1 bitmap of one red and one blue pixel, so the expected average is easy to work
		// out.
		Bitmap icon = Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888);
		install(pm, "org.example.mail", "Mail");
		shadowOf(pm).setApplicationIcon("org.example.mail", new BitmapDrawable(null, icon));
		install(pm, "org.example.alarm", "Alarm");
		// Only Mail is marked activated; Alarm has no key, so it counts as off.
		RuntimeEnvironment.getApplication().getSharedPreferences("LEDBARXM_v0.01", 0).edit()
				.putBoolean("APP_org.example.mail_ACTIVATED", true).commit();
	}

	/**
	 * nonLocalizedLabel gives the title the list shows, without needing string resources.
	 */
	private static void install(PackageManager pm, String name, String label) {
		PackageInfo app = new PackageInfo();
		app.packageName = name;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = name;
		app.applicationInfo.nonLocalizedLabel = label;
		shadowOf(pm).installPackage(app);
	}

	@Test
	public void appListShowsActivatedAppsThenEveryAppSortedByLabel() {
		AppSettings list = loadedAppList();
		PreferenceScreen root = (PreferenceScreen) list.findPreference("preferenceScreen");
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			titles.add(root.getPreference(i).getTitle().toString());
		}
		// Activated apps come first under their own header, then every installed app sorted by
		// label, including this app (LED Bar), so Mail appears twice.
		assertEquals(List.of("Activated Settings", "Mail", "Disabled Settings", "Alarm", "LED Bar", "Mail"), titles);
		// An activated app with nothing stored shows the defaults 2000 ms, 4000 ms and 50 repeats,
		// with the times in seconds; index 5 is Mail again in the full list.
		assertEquals("ON: 2.0s - OFF: 4.0s - R: 50", root.getPreference(1).getSummary());
		assertEquals("ON: 2.0s - OFF: 4.0s - R: 50", root.getPreference(5).getSummary());
		// An app that is not activated shows a single space as its summary.
		assertEquals(" ", root.getPreference(3).getSummary());
	}

	@Test
	public void appScreenDefaultsToTheIconsAverageColourAndTestsIt() {
		AppSettings list = loadedAppList();
		// tapping Mail under "Activated Settings"
		list.getListView().performItemClick(null, 1, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The list passes the package on in the APP_PACKAGE extra.
		assertEquals("org.example.mail", intent.getStringExtra("APP_PACKAGE"));
		ActivityController<AppSettingsPreference> screen = Robolectric.buildActivity(AppSettingsPreference.class, intent).setup();
		AppSettingsPreference mail = screen.get();
		// With no colour stored, the colour button shows the icon average.
		assertEquals(MAIL_ICON_AVERAGE, ((ColorDrawable) mail.findViewById(R.id.buttonColorAPP).getBackground()).getColor());

		mail.findViewById(R.id.toggleButtonAPP).performClick();
		// A default of true makes this fail if the key had been removed rather than set to false.
		assertFalse(ScreensTest.prefs.getBoolean("APP_org.example.mail_ACTIVATED", true));
		ScreensTest.assertRepeatPrompt(mail, R.id.buttonAPPNbRepeat, "APP_org.example.mail_LED_NB_REPEAT");
		ScreensTest.find(mail.getWindow().getDecorView(), Button.class, "Test").performClick();
		// The pattern carries the icon colour and the default times, under the mode TEST rather
		// than the app's prefix.
		ScreensTest.assertLed(MAIL_ICON_AVERAGE, 2000, 4000, "TEST");
		ScreensTest.assertClosedScreenStopsRefreshing(screen, R.id.buttonAPPNbRepeat, "APP_org.example.mail_LED_NB_REPEAT");
	}

	@Test
	public void appScreenOpensForAnIconThatIsNoBitmapAndForAnAppThatIsGone() {
		// A ColorDrawable icon has no bitmap to average; the test expects its own colour.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("org.example.alarm", new ColorDrawable(Color.BLUE));
		AppSettings list = loadedAppList();
		// Position 3 is Alarm in the list order checked above.
		list.getListView().performItemClick(null, 3, 0);
		AppSettingsPreference alarm = Robolectric.buildActivity(AppSettingsPreference.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(Color.BLUE, ((ColorDrawable) alarm.findViewById(R.id.buttonColorAPP).getBackground()).getColor());

		Intent gone = new Intent().putExtra("APP_PACKAGE", "org.example.gone").putExtra("APP_NAME", "Gone");
		AppSettingsPreference screen = Robolectric.buildActivity(AppSettingsPreference.class, gone).setup().get();
		// For a package that is not installed, the colour falls back to transparent and the screen
		// still opens.
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) screen.findViewById(R.id.buttonColorAPP).getBackground()).getColor());
	}

	/**
	 * The app list as the main screen opens it, once its worker thread has listed the apps and the
	 * main thread has put them on the screen.
	 */
	static AppSettings loadedAppList() {
		AppSettings list = ScreensTest.open(R.id.buttonAPP, AppSettings.class).get();
		// Threads alive now, so the ones started by the list's loading can be told apart
		// afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// only the posted loadApps, so that nothing the worker posts runs before the check below
		shadowOf(Looper.getMainLooper()).runOneTask();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			try {
				if (!before.contains(thread)) {
					// Waits at most 10 seconds for each new thread.
					thread.join(10000);
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The worker has finished, but its results are posted to the main looper, so the screen
		// must still be empty here.
		assertEquals(0, ((PreferenceScreen) list.findPreference("preferenceScreen")).getPreferenceCount());
		ScreensTest.idle();
		// The progress dialog shown during loading is gone once the posted results have run.
		assertFalse(list.progressDialog.isShowing());
		return list;
	}
}

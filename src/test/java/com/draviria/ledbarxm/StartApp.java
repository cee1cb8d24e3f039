/*
 * Launches the app as a start would, then reports on it. MainActivity is set up, and the service
 * Intent it recorded is used to create and start LocalService. The texts shown and a rendered
 * picture of the decor view are then written out. Nothing is asserted, so the test passes unless a
 * step throws.
 */
package com.draviria.ledbarxm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here, Robolectric: launches MainActivity, creates the service that
 * it started (as Android would), prints the texts that the screen shows and writes a picture of it
 * to target/main-screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(activity).getNextStartedService();
		// startCommand(0, 1) calls onStartCommand after onCreate, as the system does for a started
		// service.
		Robolectric.buildService(LocalService.class, started).create().startCommand(0, 1);
		// ma is set in onCreate, so a non-null value shows that the create ran.
		System.out.println("Service running: " + (LocalService.ma != null));
		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getActionBar().getTitle());
		printTexts(screen);
		// The bitmap takes the decor view's laid-out size; the qualifiers set a 360 × 640 dp
		// screen at xhdpi, two pixels per dp.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Native graphics mode makes this draw real pixels into the bitmap.
		screen.draw(new Canvas(bitmap));
		// A relative path, so the file lands under target in the working directory;
		// FileOutputStream throws if that folder does not exist.
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Buttons are TextViews, so their labels print too; a view that is hidden, or whose
		// ancestor is hidden, is skipped.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

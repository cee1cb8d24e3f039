/*
 * Edits the LED settings of one app, whose package name and label arrive as intent extras, and
 * stores them in the shared preferences file under keys APP_<package>_<field>. The toggle and the
 * color picker write their values at once. The on and off times live in two spinners and are
 * written only by savePreferences, which runs on stop, before a test and from a view click.
 * actualiseUI copies stored values back into the widgets. onCreate and onResume refresh all of
 * them, and a one-second timer refreshes the repeat count button. The app icon's average color is
 * the default LED color until one is stored.
 */
package com.draviria.ledbarxm;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class AppSettingsPreference extends FragmentActivity implements OnAmbilWarnaListener {

	public static final String PREFS_NAME = "LEDBARXM_v0.01";
	private String NAME_PACKAGE = "";
	private String NAME_APP = "";
	final Context context = this;
	/**
	 * Set to the current instance in onCreate and cleared in onDestroy only if it still points to
	 * it; the repeat button passes it to MainActivity.promptGetSeekBar.
	 */
	static AppSettingsPreference ma;
	
	/**
	 * Created on the main thread with the activity, so the refresh runnable it runs touches views
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable re-posts itself every 1000 ms until onDestroy and refreshes only the repeat
	 * count button (method 1). That button's text comes only from preferences, so this timer is
	 * what makes a newly stored count show up.
	 */
	private void doTheAutoRefresh() {
	    handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            //Do something after 1000ms
	        	actualiseUI(1);
	        	
	        	// Re-posting from inside run keeps the loop going; only removeCallbacksAndMessages
	        	// in onDestroy ends it.
	        	handler.postDelayed(this, 1000);
	        }
	    }, 1000);
	}
	
	@Override
    public void onCancel(AmbilWarnaDialogFragment dialog){}

    @Override
    public void onOk(AmbilWarnaDialogFragment dialog, int color) {
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// Committed right away, unlike the on and off times, which wait for savePreferences; the
    	// button then takes the picked color so it shows the stored value.
    	editor.putInt("APP_"+NAME_PACKAGE+"_LED_VALUE", color);
    	editor.commit();
    	
    	Button btnAPP = (Button) findViewById(R.id.buttonColorAPP);
    	btnAPP.setBackgroundColor(color);
        
    }
	
    public void appToggle(View view) {
    	// The view is cast without a check, so this handler must only be bound to a ToggleButton;
    	// the new state is written immediately.
    	boolean on = ((ToggleButton) view).isChecked();
    	
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("APP_"+NAME_PACKAGE+"_ACTIVATED", on);
		editor.commit();
    }
    
	private void showColorPicker(int color){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		AmbilWarnaDialogFragment colorPickerDialogFragment = AmbilWarnaDialogFragment.newInstance(
					color,
					android.R.style.Theme_Dialog); 
		colorPickerDialogFragment.setOnAmbilWarnaListener(this); 
			  
		// The tag lets onCreate find this dialog again after the activity is recreated and set the
		// new activity as its listener.
		colorPickerDialogFragment.show(ft, "color_picker_dialog");
	}

	
	/**
	 * An icon that is no bitmap (an adaptive or vector icon) is drawn into one first. With no icon
	 * the bitmap stays null.
	 */
	static int getSumColor(Drawable icon) {
    	Bitmap bmp = null;
    	if (icon instanceof BitmapDrawable) {
    		bmp = ((BitmapDrawable) icon).getBitmap();
    	} else if (icon != null) {
    		// Math.max(1, ...) keeps the bitmap at least 1x1, since a drawable without an
    		// intrinsic size reports -1; a non-empty bitmap also keeps getDominantColor from
    		// dividing by a pixel count of zero.
    		bmp = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
    		icon.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
    		icon.draw(new Canvas(bmp));
    	}
		
		return getDominantColor(bmp);
	}

	/**
	 * Returns the integer mean of each channel over all pixels; for two pixels with red 255 and 0
	 * the red channel is (255 + 0) / 2 = 127. A null bitmap gives Color.TRANSPARENT. hasAlpha
	 * stays false, so the result's alpha is 255.
	 */
	public static int getDominantColor(Bitmap bitmap) {
	    if (null == bitmap) return Color.TRANSPARENT;

	    int redBucket = 0;
	    int greenBucket = 0;
	    int blueBucket = 0;
	    int alphaBucket = 0;

	    boolean hasAlpha = false;
	    int pixelCount = bitmap.getWidth() * bitmap.getHeight();
	    int[] pixels = new int[pixelCount];
	    // Pixels are copied row by row with the width as stride, which is why pixel (x, y) sits at
	    // x + y * w.
	    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

	    for (int y = 0, h = bitmap.getHeight(); y < h; y++)
	    {
	        for (int x = 0, w = bitmap.getWidth(); x < w; x++)
	        {
	            int color = pixels[x + y * w]; // x + y * width
	            redBucket += (color >> 16) & 0xFF; // Color.red
	            greenBucket += (color >> 8) & 0xFF; // Color.green
	            blueBucket += (color & 0xFF); // Color.blue
	            if (hasAlpha) alphaBucket += (color >>> 24); // Color.alpha
	        }
	    }

	    return Color.argb(
	            (hasAlpha) ? (alphaBucket / pixelCount) : 255,
	            redBucket / pixelCount,
	            greenBucket / pixelCount,
	            blueBucket / pixelCount);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		ma=this;
		
		// The first refresh fires after 1000 ms, by which time setContentView below has run on the
		// same thread.
		doTheAutoRefresh();
		
		/* Getting intent values */
		Intent i = getIntent();
		// Both extras come from the row intent built in AppSettings.
		NAME_PACKAGE = i.getStringExtra("APP_PACKAGE");
        NAME_APP = i.getStringExtra("APP_NAME");
        if(NAME_APP=="" || NAME_APP.equals(null)) finish();
        if(NAME_PACKAGE=="" || NAME_PACKAGE.equals(null)) finish();
		
        setContentView(R.layout.app_settings);
        Drawable icon = null;
        try {
			// A package that is not installed leaves icon null, and getSumColor then yields
			// Color.TRANSPARENT as the default color.
			icon = getPackageManager().getApplicationIcon(NAME_PACKAGE);
		} catch (PackageManager.NameNotFoundException e) {
		}

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
       	actionBar.setIcon(icon);
       	actionBar.setTitle("Notification Control");
       	actionBar.setSubtitle("For "+NAME_APP);
       	
		int sumColor = getSumColor(icon);
		
		
		if (savedInstanceState != null) 
	    {
	        // After recreation the fragment manager restores the dialog, but the dialog needs this
	        // new activity set as its listener again.
	        AmbilWarnaDialogFragment fragmentColor = (AmbilWarnaDialogFragment)this.getSupportFragmentManager().findFragmentByTag("color_picker_dialog");
	            
	        if (fragmentColor != null)
	        {
	            fragmentColor.setOnAmbilWarnaListener(this);
	        }
	    }
		
		Button btnAPP = (Button) findViewById(R.id.buttonColorAPP);
		btnAPP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // The stored color is read at click time, so the picker opens on the latest value;
                // sumColor is only the fallback.
                int APP_LED_VALUE = settings.getInt("APP_"+NAME_PACKAGE+"_LED_VALUE", sumColor);
            	showColorPicker(APP_LED_VALUE);
            }
        });
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Button ledNbRepeatAPP = (Button) findViewById(R.id.buttonAPPNbRepeat);
		// Shown as a plain number here; actualiseUI(2) from onResume replaces a 0 with "infinite".
		int APP_LED_NB_REPEAT = settings.getInt("APP_"+NAME_PACKAGE+"_LED_NB_REPEAT", 50);
		ledNbRepeatAPP.setText(Integer.toString(APP_LED_NB_REPEAT));
		ledNbRepeatAPP.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The prompt gets the stored key, the count stored now and an upper limit of 512.
                MainActivity.promptGetSeekBar("Cycle count","APP_"+NAME_PACKAGE+"_LED_NB_REPEAT",getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("APP_"+NAME_PACKAGE+"_LED_NB_REPEAT", 50),512,ma);
            }
        });
        
		actualiseUI(0);
        
    }

	/*
	case 0 -> init
	case 1 -> timer 
	case 2 -> onResume / update all UI
	 */
	public void actualiseUI(int method) {
		
		// Every call reads all stored values and the icon color, whatever method is. Methods 0 and
		// 2 set the toggle, the color and the spinners; methods 2 and 1 set the repeat text, where
		// a count of 0 shows "infinite".
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Drawable icon = null;
		try {
			icon = getPackageManager().getApplicationIcon(NAME_PACKAGE);
		} catch (PackageManager.NameNotFoundException e) {
		}
		int sumColor = getSumColor(icon);
    	
    	boolean APP_ACTIVATED = settings.getBoolean("APP_"+NAME_PACKAGE+"_ACTIVATED", false);
		int APP_LED_TIME_ON = settings.getInt("APP_"+NAME_PACKAGE+"_LED_ON", 2000);
		int APP_LED_TIME_OFF = settings.getInt("APP_"+NAME_PACKAGE+"_LED_OFF", 4000);
		int APP_LED_NB_REPEAT = settings.getInt("APP_"+NAME_PACKAGE+"_LED_NB_REPEAT", 50);
		int APP_LED_VALUE = settings.getInt("APP_"+NAME_PACKAGE+"_LED_VALUE", sumColor);
		
		if(method==0 || method==2) {
			//Toggle
			 ToggleButton toggleAPP = (ToggleButton) findViewById(R.id.toggleButtonAPP);
			 toggleAPP.setChecked(APP_ACTIVATED);
			
			 Button btnAPP = (Button) findViewById(R.id.buttonColorAPP);
			 btnAPP.setBackgroundColor(APP_LED_VALUE);
			
			// The same integer array savePreferences uses, so a stored time maps back to its
			// spinner position.
			int[] times = getResources().getIntArray(R.array.timeOnOff_integer);
			 
			Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerAPPLedOn);
			Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerAPPLedOff);
			
			int spinnerPositionOn = LocalService.indexOf(times,APP_LED_TIME_ON);
			int spinnerPositionOff = LocalService.indexOf(times,APP_LED_TIME_OFF);
			
			if(spinnerPositionOn>times.length) spinnerPositionOn=times.length-1;
			if(spinnerPositionOff>times.length) spinnerPositionOff=times.length-1;
			
			spinnerLedOn.setSelection(spinnerPositionOn);
			spinnerLedOff.setSelection(spinnerPositionOff);
			
			if(method==2) {
				Button ledNbRepeatAPP = (Button) findViewById(R.id.buttonAPPNbRepeat);
				if(APP_LED_NB_REPEAT==0) {
					ledNbRepeatAPP.setText("infinite");
				} else {
					ledNbRepeatAPP.setText(Integer.toString(APP_LED_NB_REPEAT));
				}
			}
		}

		
		if(method==1) {
			Button ledNbRepeatAPP = (Button) findViewById(R.id.buttonAPPNbRepeat);
			
			if(APP_LED_NB_REPEAT==0) {
				ledNbRepeatAPP.setText("infinite");
			} else {
				ledNbRepeatAPP.setText(Integer.toString(APP_LED_NB_REPEAT));
			}
			
		}

	}

	
	@Override
	public void onStop() {
		super.onStop();
        // Saving on stop keeps spinner changes when the user leaves without pressing save.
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
		// Drops the pending refresh so it no longer runs after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		// Another instance may already have replaced ma, so only this instance's own reference is
		// cleared.
		if(ma==this) ma=null;
	}
	
	public void testCurrentConfig(View view) {
		// Saving first makes the spinners' current choice the values read back below.
		savePreferences();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		Drawable icon = null;
        try {
			icon = getPackageManager().getApplicationIcon(NAME_PACKAGE);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		int sumColor = getSumColor(icon);
         
		int APP_LED_VALUE = settings.getInt("APP_"+NAME_PACKAGE+"_LED_VALUE", sumColor);
		int APP_LED_TIME_ON = settings.getInt("APP_"+NAME_PACKAGE+"_LED_ON", 2000);
		int APP_LED_TIME_OFF = settings.getInt("APP_"+NAME_PACKAGE+"_LED_OFF", 4000);
		
		// Uses the stored color and times, but a fixed 3 rather than the stored repeat count, with
		// "TEST" as the last argument.
		LocalService.actionStart(APP_LED_VALUE, APP_LED_TIME_ON, APP_LED_TIME_OFF, 3, "TEST");
	}
	
	/**
	 * Overload taking a View so a layout click can call it.
	 */
	public void savePreferences(View view) {
		savePreferences();
	}
	
	public void savePreferences(){
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	int[] times = getResources().getIntArray(R.array.timeOnOff_integer);
    	
    	Spinner spinnerLedOn = (Spinner) findViewById(R.id.spinnerAPPLedOn);
    	Spinner spinnerLedOff = (Spinner) findViewById(R.id.spinnerAPPLedOff);
    
    	int spinnerLedOn_position = spinnerLedOn.getSelectedItemPosition();
    	int spinnerLedOff_position = spinnerLedOff.getSelectedItemPosition();
    	
    	// The selected position indexes the times array, and the value is stored as is, in the
    	// same millisecond units as the 2000 and 4000 defaults.
    	int APP_LED_TIME_ON = times[spinnerLedOn_position];
    	int APP_LED_TIME_OFF = times[spinnerLedOff_position];
    	
    	editor.putInt("APP_"+NAME_PACKAGE+"_LED_ON", APP_LED_TIME_ON);
    	editor.putInt("APP_"+NAME_PACKAGE+"_LED_OFF", APP_LED_TIME_OFF);
    
    	
    	// commit writes synchronously, so testCurrentConfig reads the new values right after.
    	editor.commit();
        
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
        	finish();
        }
        return super.onOptionsItemSelected(item);
	}

}

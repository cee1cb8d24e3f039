/*
 * Stand-in for the ad service's banner (ads are not served here): a plain grey box where the ad
 * would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Empty here, unlike the real AdView, which fetches and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}

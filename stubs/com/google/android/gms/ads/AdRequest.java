/*
 * Stand-in for the ad service's request (ads are not served here): what AdView.loadAd takes.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

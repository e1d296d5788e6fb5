// Stand-in for the Google Mobile Ads ad size: the ad service can't be had here (see README).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	// Size in dp
	final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

/* Stand-in for the AdMob SDK (com.google.ads), an ad service that is not rebuilt here: the banner is a plain labelled strip and no ad is fetched. */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(50);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}

/* Stand-in for the AdMob SDK (com.google.ads), an ad service that is not rebuilt here: the banner is a plain labelled strip and no ad is fetched. */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

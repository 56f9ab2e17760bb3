/* Stand-in for the AdMob SDK (com.google.ads), an ad service that is not rebuilt here: the banner is a plain labelled strip and no ad is fetched. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 236, 179));
		setTextColor(Color.BLACK);
		setMinHeight(adSize.getHeight());
	}

	public void loadAd(AdRequest request) {
		setText("Advertisement");
	}
}

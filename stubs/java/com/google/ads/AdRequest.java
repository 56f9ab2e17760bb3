/* Stand-in for the AdMob SDK (com.google.ads), an ad service that is not rebuilt here: the banner is a plain labelled strip and no ad is fetched. */
package com.google.ads;

public class AdRequest {
}

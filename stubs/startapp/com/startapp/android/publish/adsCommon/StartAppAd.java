// Stand-in for the StartApp ad SDK, which can't be had here: it shows no ads.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {
	
	public static void disableSplash() {
	}
	
	public static void onBackPressed(Context context) {
	}
}

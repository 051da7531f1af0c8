// Stand-in for the AdMob SDK's banner view: the ad service is not rebuilt here.
// An empty view that takes the banner's place and loads no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}

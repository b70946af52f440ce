/*
 * Keeps a single DfpAdView child and builds it again only when the ad unit changes. Every call to
 * initAd, including a repeat with the same unit, sends a fresh AdRequest. The view is sized by the
 * hosting BaseActivity's getAdSize(false), so the context must be a BaseActivity.
 */
package no.ixvomex.alarmapplication.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;

import no.ixvomex.alarmapplication.activity.AdMobMemLeakWorkaround;
import no.ixvomex.alarmapplication.activity.BaseActivity;

/**
 * Holds the partner screen's half-page ad. initAd builds the ad view once per ad unit and loads a
 * new ad on every call.
 */
public class AdExpander extends LinearLayout {

	private DfpAdView adView;
	private String adUnitId;

	public AdExpander(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null unit returns before any view or request is made. A call with the unit already in use
	 * skips straight to loading a new ad into the existing view.
	 */
	public void initAd(String adUnitId) {
		if (adUnitId == null) {
			return;
		}
		if (adView == null || !adUnitId.equals(this.adUnitId)) {
			// The old view is removed from the layout and destroyed before its replacement is
			// added, so this layout never holds two ad views at once.
			if (adView != null) {
				removeView(adView);
				adView.destroy();
			}
			this.adUnitId = adUnitId;
			// Built on the long-lived AdMobMemLeakWorkaround activity when it exists, as the
			// banners are.
			BaseActivity activity = (BaseActivity) getContext();
			adView = new DfpAdView(AdMobMemLeakWorkaround.getInstance() != null ? AdMobMemLeakWorkaround.getInstance() : activity,
					activity.getAdSize(false), adUnitId);
			addView(adView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		adView.loadAd(new AdRequest());
	}
}

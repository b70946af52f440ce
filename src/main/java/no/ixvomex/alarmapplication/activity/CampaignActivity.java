/*
 * Shows a campaign screen: onCreate inflates the campaign layout into the shared stub with a
 * fade-in, and every onResume builds a fresh banner for the ad unit named in the current intent.
 * onNewIntent stores the new intent so a later resume uses its campaign instead of the launch one.
 */
package no.ixvomex.alarmapplication.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;

import no.ixvomex.alarmapplication.R;

public class CampaignActivity extends BaseActivity implements AdListener {

	private DfpAdView adView;
	private LinearLayout inflatedView;
	private ViewStub stub;
	private String adUnitId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
		stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.campaign_view);
		// The inflated layout is the LinearLayout that later receives the banner.
		inflatedView = (LinearLayout) stub.inflate();
		inflatedView.startAnimation(fadeInAnimation);
	}

	@Override  
	protected void onNewIntent(Intent newIntent) {  
		// Without setIntent, getIntent would keep returning the intent that first started the
		// activity.
		setIntent(newIntent);  
	}

	@Override
	protected void onResume() {
		super.onResume();

		Bundle extras = getIntent().getExtras();
		// Without extras or a campaign_ad_id, no banner is built and any earlier one stays.
		if (extras != null) {
			String streamAdUnitName = extras.getString("campaign_ad_id");
			if (streamAdUnitName != null) {
				// The unit path is a fixed prefix plus the extra with all whitespace removed, e.g.
				// "Summer Sale" becomes the prefix followed by "SummerSale".
				adUnitId = "/YOUR_NETWORK_CODE/" + streamAdUnitName.replaceAll("\\s","");
				if(adUnitId != null){
					// The banner of an earlier resume is taken out and destroyed first.
					if (adView != null) {
						inflatedView.removeView(adView);
						adView.destroy();
					}
					// Create the adView
					adView = new DfpAdView(AdMobMemLeakWorkaround.getInstance(), getAdSize(), adUnitId);
					adView.setAdListener(this);
					// Full width, wrapped height.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					adView.setLayoutParams(params);

					// Add the AdView to the view hierarchy.
					inflatedView.addView(adView);

					// Initiate a generic request to load it with an ad.
					adView.loadAd(new AdRequest());
				}   
			}
		}
	}


	/**
	 * Always returns the fixed 320 × 410 size; the 3:4 width-based value computed first is
	 * replaced before return.
	 */
	public AdSize getAdSize() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();  // deprecated
		float density = getResources().getDisplayMetrics().density;
		float heightRatio = 0.75f; // 3:4
		AdSize adValue;
		adValue = new AdSize(Math.round((screenWidth/density)), 
				Math.round(((screenWidth/density)*heightRatio)));
		adValue = new AdSize(320, 410);
		return adValue;
	}
}

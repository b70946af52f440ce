/*
 * Base screen for the app: onCreate installs the custom title bar chosen by setActionBar around
 * the shared main layout, and subclasses get a bottom navigation bar, one-time view tracking,
 * dialogs and a rotating banner ad. The ad path runs setupBannerAd then startAdTimer, which posts
 * a self-repeating reload on a Handler; onPause and failed loads set pauseTimer to end that chain,
 * and onResume restarts it. Settings for ads and the partner tab are read from the user-info
 * shared preferences.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;
import com.google.analytics.tracking.android.EasyTracker;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.actionbars.DefaultActionBar;
import no.ixvomex.alarmapplication.actionbars.IActionBar;
import no.ixvomex.alarmapplication.utils.AppDialog;

public abstract class BaseActivity extends Activity implements AdListener {
	// Logging
	final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Banner shown by this screen; null until setupBannerAd builds one, which is what onResume
	 * checks before restarting rotation.
	 */
	private DfpAdView adView;
	private IActionBar actionBar;
	private ViewStub bottomBar;
	/**
	 * Set after the first sendView call so each activity instance reports one view.
	 */
	private boolean viewSent;
	/**
	 * Milliseconds between ad reloads, from the stored rotation speed in seconds.
	 */
	private int adRotationSpeed;
	/**
	 * Read by the posted runnable; when true the runnable neither reloads nor reposts, which ends
	 * the chain.
	 */
	private boolean pauseTimer;
	private Handler adHandler;
	private Runnable adRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewSent = false;
		// Subclasses pick the bar by overriding setActionBar; a null result gives a window with no
		// title.
		actionBar = setActionBar();

		if (actionBar != null) {
			// Window features must be requested before setContentView, which is why the bar is
			// chosen first.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.main);

		if (actionBar != null) {
			// The title layout can only be set after the content view exists, and setup looks up
			// views inside it, so it comes last.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, actionBar.getLayoutId());
			actionBar.setup();
		}
	}

	protected IActionBar setActionBar() {
		return new DefaultActionBar(this);
	}

	// -----------------------
	// Tracking, statistics
	// -----------------------
	protected void sendView(String viewName) {
		if (!viewSent) {
			viewSent = true;
			EasyTracker.getInstance().setContext(this);
			EasyTracker.getTracker().sendView(viewName);
		}
	}

	// /Tracking
	// -----------------------

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// -----------------------
	// Ad handlings/updates.
	// -----------------------
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			startAdTimer();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only raises the pause flag; the pending post still runs once and then stops.
		stopAdTimer();
	}

	public void hideActionBarButtons() {
		if (actionBar != null) {
			actionBar.hideActionButtons();
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int colour) {
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	public void setHomeIcon(int iconResId) {
		if (actionBar != null) {
			actionBar.setHomeIcon(iconResId);
		}
	}

	public void setActionBarIcon(int resId) {
		if (actionBar != null) {
			actionBar.setActiveAction(resId);
		}
	}

	private ViewStub getBottomBar() {
		if (bottomBar == null) {
			bottomBar = (ViewStub) findViewById(R.id.actionbar_bottom);
		}
		return bottomBar;
	}

	/**
	 * Making the stub visible inflates it. The partner tab stays only when the stored country code
	 * is "47"; a missing code reads as empty and hides it.
	 */
	public void showBottomBar() {
		getBottomBar().setVisibility(View.VISIBLE);

		SharedPreferences sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info),
				MODE_PRIVATE);
		String countryCode = sharedPreference.getString("country_code", "");

		if (!countryCode.equals("47")) {
			hidePartnerTab();
		}
	}

	protected int getBottomBarHeight() {
		ViewStub vs = getBottomBar();
		int height = 0;

		if (vs == null) {
			height = 0;
		} else {
			height = vs.getHeight();

			if (height <= 0) {
				// A stub always measures 0 x 0, so a copy of the bar it inflates is measured.
				View bar = getLayoutInflater().inflate(vs.getLayoutResource(), null);
				bar.measure(0, 0);
				height = bar.getMeasuredHeight();
			}
		}

		return height;
	}

	/**
	 * The view must be a RadioButton, otherwise the cast throws ClassCastException.
	 */
	public void setBottomBar(View view) {
		if (view != null) {
			((RadioButton) view).setChecked(true);
		}
	}

	public void hidePartnerTab() {
		View v = findViewById(R.id.action_vitus);

		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Each match starts the target over a cleared stack above it and closes this screen; an
	 * unknown id does nothing.
	 */
	public void clickHandlerBottomBar(View view) {
		Intent intent = null;
		int id = view.getId();

		if (id == R.id.action_home) {
			intent = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		} else if (id == R.id.action_guardians) {
			intent = new Intent(this, ListKinsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		} else if (id == R.id.action_pref) {
			intent = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		} else if (id == R.id.action_statuslist) {
			intent = new Intent(this, StatusListAlarmInfo.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		} else if (id == R.id.action_vitus) {
			intent = new Intent(this, VitusActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		if (intent != null) {
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// PROGRESS_DIALOG_ID gives a progress dialog. OK and UPDATED_LOCATION_DATA create no
		// dialog. Every other id goes to AppDialog.
		switch (id) {
		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog(this);
			break;
		case AppDialog.OK:
		case AppDialog.UPDATED_LOCATION_DATA:
			
			break;
		default:
			dialog = AppDialog.showDialog(this, id);
			break;
		}

		return dialog;
	}

	/**
	 * Small banners take the full screen width in dp with a 32:5 height; e.g. 1080 px at density 3
	 * gives 360 dp wide and round(360 × 5/32 = 56.25) = 56 high. Otherwise the size is a fixed 320
	 * × 240.
	 */
	public AdSize getAdSize(boolean smallBanner) {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();
		float density = getResources().getDisplayMetrics().density;
		float heightRatio;

		if (smallBanner) {
			// Width & height ratio 32:5
			heightRatio = 5.0f / 32.0f;
			return new AdSize(Math.round((screenWidth / density)),
					Math.round(((screenWidth / density) * heightRatio)));
		} else {
			return new AdSize(320, 240);
		}
	}

	protected void setupBannerAd(int viewId, String adUnitId) {
		LinearLayout inflatedView = (LinearLayout) findViewById(viewId);
		setupBannerAd(inflatedView, adUnitId);
	}

	protected void setupBannerAd(ViewGroup adContainer, String adUnitId) {
    	SharedPreferences preferences = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
    	
    	// Only the stored value "0" turns ads off; a missing preference reads as "1".
    	String adsShouldDisplay = preferences.getString("ads_should_display", "1");
    	
    	// Ads are shown unless explicitly disabled.
    	if (!adsShouldDisplay.equals("0")) {
    		String adsRotationSpeed = preferences.getString("ads_rotation_speed", "10");
			// Seconds to milliseconds, e.g. the default "10" gives 10000; a non-numeric value
			// makes Integer.valueOf throw NumberFormatException.
			adRotationSpeed =  Integer.valueOf(adsRotationSpeed) * 1000;

			if (adView != null) {
				// Drops the banner of an earlier call, so repeated calls on the same container
				// leave one banner.
				adContainer.removeView(adView);
			}
			
			// The banner is built on the long-lived AdMobMemLeakWorkaround instance rather than
			// this activity; a NullPointerException anywhere in the block leaves the screen
			// without a running rotation.
			try {
				// Create the adView
				adView = new DfpAdView(AdMobMemLeakWorkaround.getInstance(), AdSize.BANNER, adUnitId);
				adView.setAdListener(this);
				
				// Full width, wrapped height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				adView.setLayoutParams(params);

				// Add the AdView to the view hierarchy.
				adContainer.addView(adView);

				// Initiate a generic request to load it with an ad.
				adView.loadAd(new AdRequest());
				
				startAdTimer();
			} catch (NullPointerException e) {
			}
    	}
	}

	protected void startAdTimer() {
		// Each run reloads the banner and reposts itself after adRotationSpeed ms, until
		// pauseTimer is set.
		if (adRotationSpeed >= 0) {
			if (adHandler == null) {
				// Bound to the looper of the thread that first starts the timer.
				adHandler = new Handler();
			}

			if (adRunnable == null) {
				adRunnable = new Runnable() {

					public void run() {
						if (!pauseTimer) {
							adView.loadAd(new AdRequest());
							adHandler.postDelayed(adRunnable, adRotationSpeed);
						}
					}

				};
			}

			// A start after a pause clears the flag and drops a post still waiting, so one chain
			// runs.
			pauseTimer = false;
			adHandler.removeCallbacks(adRunnable);
			adHandler.postDelayed(adRunnable, adRotationSpeed);
		}
	}

	protected void stopAdTimer() {
		// The callback is not removed here; startAdTimer does that when rotation resumes.
		pauseTimer = true;
	}

	public void onDismissScreen(Ad arg0) {
	}

	/**
	 * A failed load pauses rotation until the next onResume restarts it.
	 */
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		stopAdTimer();
	}

	public void onLeaveApplication(Ad arg0) {
	}

	public void onPresentScreen(Ad arg0) {
	}

	public void onReceiveAd(Ad arg0) {
	}
}

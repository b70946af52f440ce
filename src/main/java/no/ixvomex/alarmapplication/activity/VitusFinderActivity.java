/*
 * Shows a web map page in a WebView while it looks up the device location, and links the two
 * through a JavaScript bridge. loadPageContet starts the page load and the location search
 * together. Whichever of the two finishes last makes the page run resetLocation(), and the page
 * reads the position back through getLatitude and getLongitude. The flags isLocationDialogActive,
 * isLocationSearchCompleted and isWebViewLoaded record how far each side has got and decide which
 * progress dialog is shown. Tapping a place in the page calls showApotekInfo, which fills an
 * overlay whose buttons are handled in onClick.
 */
package no.ixvomex.alarmapplication.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.actionbars.IActionBar;
import no.ixvomex.alarmapplication.actionbars.MapViewActionBar;
import no.ixvomex.alarmapplication.location.CurrentLocation;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;

public class VitusFinderActivity extends BaseActivity {

	private WebView webviewMain;
	private SharedPreferences sharedPreference;
	
	/**
	 * Footer panel filled by showApotekInfo and hidden again whenever the map is touched.
	 */
	private LinearLayout infoOverlay;
	private TextView apotekNameTextView;
	
	private boolean isLoadingDialogActive;
	/**
	 * True from showProgressDialog until dismissLocationProgressDialog; while it is true,
	 * updateUserLocation returns without starting a search.
	 */
	private boolean isLocationDialogActive;
	/**
	 * Set by locationSearchCompleted and read when the page finishes loading, to choose between
	 * showing the location dialog and refreshing the map position.
	 */
	private boolean isLocationSearchCompleted;
	private boolean isWebViewLoaded;
	/**
	 * Latest search result; null until a location is found, and after a cancelled or failed
	 * search. While null, the bridge reports "0" for both coordinates.
	 */
	private Location userLocation;
	/** The my location. */
	private CurrentLocation myLocation;
	
	/**
	 * Ignores calls whose context is not this activity type. It posts to the UI thread because
	 * locationSearchCompleted removes and shows dialogs and touches views.
	 */
	private CurrentLocation.LocationResult locationResult = new CurrentLocation.LocationResult() {
		@Override
		public void gotLocation(final Location location, Context c) {
			if (c instanceof VitusFinderActivity) {
				runOnUiThread(new Runnable() {
					public void run() {
						locationSearchCompleted(location, false, false);
					}
				});
				return;
			}
		}
	};
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        showBottomBar();
	        setBottomBar(findViewById(R.id.action_vitus));
	        
	        // The content layout is inflated into the shared stub; this must happen before the
	        // findViewById calls below and the WebView lookup in setupPage.
	        ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
	        stub.setInflatedId(R.id.content_import);
	        stub.setLayoutResource(R.layout.vitusapotekfinder);
	        stub.inflate();
	
	        setTitle(R.string.title_vitus);
			setHomeIcon(R.drawable.ic_home_vitus);
	        sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
	        
	        apotekNameTextView = (TextView)findViewById(R.id.apotek_name);
	        
	        infoOverlay = (LinearLayout) findViewById(R.id.info_overlay);
			// setPadding takes pixels, so the overlay always gets 64 px of bottom padding whatever
			// the screen density.
			infoOverlay.setPadding(0, 0, 0, 64);
	        
	        loadPageContet();
	}

	@Override
	public void onStart() {
		super.onStart();
		sendView("Vitusapotek Find Nearest");
	}
	
	private void loadPageContet() {
		// All flags are reset before the dialog, the search and the page load start, so callbacks
		// from either side see a fresh state.
		isLoadingDialogActive = true;
		isLocationDialogActive = false;
		isLocationSearchCompleted = false;
		isWebViewLoaded = false;
		// Loading progress dialog
		showDialog(AppDialog.PROGRESS_DIALOG_ID);
		// Passing false starts the search without its own dialog while the loading dialog is up;
		// dismissLoadingProgressDialog shows the location dialog later if the search is still
		// running.
		updateUserLocation(false);
		setupPage(AppConfig.URL_VITUS_MAP);		
	}
	
	
	/*
	 * Uses the map view action bar.
	 */
	@Override
	protected IActionBar setActionBar() {
		return new MapViewActionBar(this);
	}
	
	/**
	 * Shows the progress dialog.
	 * 
	 * @param context
	 *            The context.
	 * @return The progress dialog.
	 */
	public Dialog showProgressDialog(Context context) {
		// The flag is set here because this dialog can also be created from
		// dismissLoadingProgressDialog. Setting it lets dismissLocationProgressDialog remove the
		// dialog and blocks a second search while it shows.
		isLocationDialogActive = true;
		Dialog dialog = new Dialog(context, R.style.ProgressBar);

		dialog.setContentView(R.layout.loading);

		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		ImageView image = (ImageView) dialog.findViewById(R.id.progress);

		// Create rotation animation for image
		Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
		rotate.reset();
		image.startAnimation(rotate);

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Medium.ttf"));
		text.setText(R.string.finding_location);

		Button cancelButton = (Button) dialog
				.findViewById(R.id.button_cancel_progress);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling ends the search with no location and noPermission false, so the
				// no-location message follows.
				locationSearchCompleted(null, true, false);
			}
		});
		return dialog;
	}

	/**
	 * Update the user location
	 */
	public void updateUserLocation(boolean showDialog) {
		// A search with a visible dialog is already running; returning avoids starting a second
		// timer.
		if (isLocationDialogActive) 
			return;
		if (showDialog) {
			isLocationDialogActive = true;
			// Location search progress dialog
			showDialog(AppDialog.LOCATION_PROGRESS_DIALOG_ID);
		}
		isLocationSearchCompleted = false;
		// If a timer is already running, we cancel it and start a new one.
		if (myLocation != null) {
			myLocation.cancelTimer();
		}
		myLocation = new CurrentLocation();
		if (!myLocation.getLocation(VitusFinderActivity.this, locationResult, AppConfig.LOCATION_TIMEOUT)) { // If location services are disabled on the device we get a negative reply
			// noPermission true selects the message asking to turn on location services, not the
			// no-location message.
			locationSearchCompleted(null, false, true);
		}
	}
	
	/**
	 * Removes the loading dialog once the page is loaded and shows the location dialog if the search is still running
	 */
	private void dismissLoadingProgressDialog() {
		if (isLoadingDialogActive) {
			removeDialog(AppDialog.PROGRESS_DIALOG_ID);
		}
		// If the page finished first, the location dialog is shown until locationSearchCompleted
		// removes it. Otherwise the search has already ended, so the page is told to read the
		// position again.
		if (!isLocationSearchCompleted) {
			showDialog(AppDialog.LOCATION_PROGRESS_DIALOG_ID);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					runJavaScript("resetLocation()");
				}
			});
		}
	}

	/**
	 * Will dismiss the location dialog if it is active
	 */
	private void dismissLocationProgressDialog() {
		if (isLocationDialogActive) {
			isLocationDialogActive = false;
			removeDialog(AppDialog.LOCATION_PROGRESS_DIALOG_ID);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupPage(String url) {

		webviewMain = (WebView) findViewById(R.id.vitusMapView);
		// Cache clearing and the no-cache settings below make every load fetch the map page fresh.
		webviewMain.clearCache(true);
		webviewMain.getSettings().setJavaScriptEnabled(true);
		webviewMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webviewMain.getSettings().setAppCacheEnabled(false);
		webviewMain.getSettings().setSupportZoom(false);
		webviewMain.getSettings().setBuiltInZoomControls(false);
		// The bridge is visible to page scripts as the global object "Android".
		webviewMain.addJavascriptInterface(new JavaScriptInterface(), "Android");
		webviewMain.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("WEBVIEW", cm.message() + " -- From line " + cm.lineNumber() + " of "
						+ cm.sourceId());
				// Returning true marks the console message as handled once it has been logged.
				return true;
			}
		});
		webviewMain.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
			}
			
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	isWebViewLoaded = true;
				// This is the page half of the rendezvous with locationSearchCompleted.
				dismissLoadingProgressDialog();
		    }
		    
		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error only shows the position_data_missing toast; the page is not
				// reloaded.
				Toast toast = Toast.makeText(getBaseContext(),
						getString(R.string.position_data_missing), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
		    }
		});

		webviewMain.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				infoOverlay.setVisibility(View.GONE);
				// Returning false leaves the touch unconsumed, so the WebView still receives it
				// for panning.
				return false;
				}
			});
		
		webviewMain.loadUrl(url);
	}
	
	// Object exposed to JavaScript code in WebView
	private class JavaScriptInterface {

		/** Will update the footer with apotek name */
		@JavascriptInterface
		public void showApotekInfo(final String info) {
			// Bridge methods run on a WebView background thread, so all view work is posted to the
			// UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					// info is '#'-separated with at least four fields: name, phone, latitude,
					// longitude. For example, "Sentrum#22334455#59.91#10.75" sets the label to the
					// fixed prefix plus "Sentrum" and runs showLocationByLatLon(59.91,10.75);.
					// Fewer than four fields throws an index exception.
					String[] infoFields = info.split("#");
					infoOverlay.setVisibility(View.VISIBLE);
					apotekNameTextView.setText("Vitusapotek " + infoFields[0]);
					// The whole string is kept as the view's tag so onClick can read the phone
					// number and coordinates later.
					apotekNameTextView.setTag(info);
					runJavaScript("showLocationByLatLon(" + infoFields[2] + "," + infoFields[3] + ");");
				}
			});
		}
		
		/** Will get latitude of the current location */
		@JavascriptInterface
		public String getLatitude() {
			return (userLocation != null) ? Double.toString(userLocation.getLatitude()) : "0";
		}
		
		/** Will get longitude of the current location */
		@JavascriptInterface
		public String getLongitude() {
			return (userLocation != null) ? Double.toString(userLocation.getLongitude()) : "0";
		}
	}

	/* Handle onClick for buttons
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_ring_apotek) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			String apotekInfo = (String)apotekNameTextView.getTag();
			// Field 1 of the tag gets the literal prefix "+47"; for example, "22334455" dials
			// tel:+4722334455. The tag is only set by showApotekInfo.
			apotekInfo = "+47" + apotekInfo.split("#")[1];
			callIntent.setData(Uri.parse("tel:" + apotekInfo));
			startActivity(callIntent);
		} else if (id == R.id.button_directions_to_apotek) {
			String[] infoFields = ((String)apotekNameTextView.getTag()).split("#");
			// The start point comes from the coordinates saved in preferences, not from
			// userLocation; the destination is fields 2 and 3 of the tag.
			String startLong = sharedPreference.getString("longitude", null);
			String startLat = sharedPreference.getString("latitude", null);
			String uri = "http://maps.google.com/maps?saddr=" + startLat + "," + startLong + "&daddr=" + infoFields[2] + "," + infoFields[3];
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	}
	
	/** Action to be done when we have found the user location or canceled the search */
	private void locationSearchCompleted(Location location, boolean userCanceled, boolean noPermission) {
		// Marked complete first, so a page that finishes loading afterwards refreshes the position
		// instead of showing the location dialog.
		isLocationSearchCompleted = true;
		if (myLocation != null) {
			myLocation.cancelTimer();
			myLocation = null;
		}
		dismissLocationProgressDialog();
		userLocation = location;
		// Update the map if a location was found, otherwise show an error
		if (location != null) {
			// Ask webview to update position
			if (isWebViewLoaded) {
				runOnUiThread(new Runnable() {
					public void run() {
						runJavaScript("resetLocation()");
					}
				});
			}
		} else {
			// With no location, noPermission separates disabled location services from a timeout
			// or a user cancel.
			if (noPermission) {
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
			} else {
				showDialog(AppDialog.MESSAGE_NO_LOCATION_DEVICE_AVAILABLE);	
			}
		}
	}

	/** Override this to show custom dialog */
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The location progress id uses this class's showProgressDialog with its cancel button;
		// every other id is built by AppDialog.
		switch (id) {
		case AppDialog.LOCATION_PROGRESS_DIALOG_ID:
			dialog = showProgressDialog(this);
			break;
		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog(this);
			break;
		default:
			dialog = AppDialog.showDialog(this, id);
			break;
		}
		return dialog;
	}

	/** Override this to stop location services */
	@Override
	public void onPause() {
		super.onPause();
		// Stops the pending search; onResume does not restart it.
		if (myLocation != null) {
			myLocation.cancelTimer();
			myLocation = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A javascript: URL runs the code in the loaded page; the call does nothing before setupPage
	 * has assigned the WebView.
	 */
	private void runJavaScript(String js) {
		if (webviewMain != null) {
			webviewMain.loadUrl("javascript:" + js); 
		}
	}
	
	
}

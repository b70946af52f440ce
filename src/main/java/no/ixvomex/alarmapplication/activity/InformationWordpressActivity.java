/*
 * Shows a web page picked by the launching intent's "type" and "url" extras, changing the header,
 * title and home icon to suit the page kind. onCreate inflates the layout stub and reads the
 * extras, then setupWordpressPage sets up the header and passes the URL to setupWebViewMain, which
 * loads it with caching turned off. The WebView never follows a tapped link by itself: its client
 * calls setupWordpressPage again and moves mType between FORUM and ARTICLE, and the back key
 * undoes that move. On the EULA page, the accept and reject buttons close the activity with a
 * result.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppDialog;

public class InformationWordpressActivity extends BaseActivity {
	
	private static final String TAG = InformationWordpressActivity.class.getSimpleName();
	/**
	 * Page kinds compared against the "type" extra; any other value skips header setup but still
	 * loads the URL.
	 */
	private static final int ABOUT = 1;
	private static final int EULA = 2;
	private static final int FORUM = 3;
	private static final int ARTICLE = 4;
	private WebView webviewMain;
	private Intent browserIntent = null;
	
	private int mType;
	private String mUrl;
	
	private TextView header_title, header_info;
	private LinearLayout.LayoutParams layoutParams;
	
	/**
	 * Set only from the extras; when true, the EULA page also shows the accept and reject buttons.
	 */
	boolean show_eula_buttons = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewStub stubImport = (ViewStub) findViewById(R.id.stub_import);
		stubImport.setInflatedId(R.id.content_import);
		stubImport.setLayoutResource(R.layout.ixvomex);
		stubImport.inflate();
		
		header_title = (TextView) findViewById(R.id.textview_info_header);
		header_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		header_info = (TextView) findViewById(R.id.textview_info_text);
		header_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		Bundle extras = getIntent().getExtras();
		
	    // With no extras nothing is loaded, so the page stays empty.
	    if(extras != null) {
	    	mType = extras.getInt("type");
	    	mUrl = extras.getString("url");
	    	show_eula_buttons = extras.getBoolean("show_eula_buttons");
	    	setupWordpressPage(mType, mUrl);
	    }
	}	
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("About ExampleCo");
	}
	
	/**
	 * ABOUT, EULA and ARTICLE hide the title, blank the info text and make it invisible, and its
	 * -30 top margin pulls the content up. FORUM leaves the header alone. Every type ends by
	 * loading the URL.
	 */
	public void setupWordpressPage(int type, String url) {
		
		switch(type) {
			case ABOUT:
				header_title.setText(R.string.information_about);
				header_info.setText(R.string.lorem_ipsum);
				setTitle(R.string.ixvomex);
				setHomeIcon(R.drawable.ic_home_ixvomex);
				header_title.setVisibility(View.GONE);
				header_info.setText("");
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, -30, 0, 0);
				header_info.setLayoutParams(layoutParams);
				header_info.setVisibility(View.INVISIBLE);
				break;
			case EULA:
				header_title.setVisibility(View.GONE);
				header_info.setText("");
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, -30, 0, 0);
				header_info.setLayoutParams(layoutParams);
				header_info.setVisibility(View.INVISIBLE);
				setTitle(R.string.information_eula);
				setHomeIcon(R.drawable.ic_home_info);
				if (show_eula_buttons) {
					hideActionBarButtons();
					ViewStub importPanel = (ViewStub) findViewById(R.id.stub_import);
					importPanel.setVisibility(View.VISIBLE);
					Button button_reject = (Button) findViewById(R.id.button_reject);
					button_reject.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
					Button button_accept = (Button) findViewById(R.id.button_accept);
					button_accept.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
				}
				break;
			case FORUM:
				setTitle(R.string.ixvomex);
				setHomeIcon(R.drawable.ic_home_info);
				break;
			case ARTICLE: //A page opened from a link in FORUM
				setHomeIcon(R.drawable.ic_home_info);
				header_title.setVisibility(View.GONE);
				header_info.setText("");
				layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, -30, 0, 0);
				header_info.setLayoutParams(layoutParams);
				header_info.setVisibility(View.INVISIBLE);
				break;
		}
		setupWebViewMain(type, url);
	}
	
	/**
	 * Each call installs a new client that captures the type, so link handling follows the page
	 * now shown.
	 */
	public void setupWebViewMain(final int type, String url) {
			
		webviewMain = (WebView) findViewById(R.id.webview_main);
		
		//This is to hide white background when loading content
		webviewMain.setBackgroundColor(Color.TRANSPARENT);
		
		//Clear the cache to prevent old data from being loaded
		webviewMain.clearCache(true);
		webviewMain.getSettings().setJavaScriptEnabled(true);		
		webviewMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //Not load from cache, but from server
		webviewMain.getSettings().setAppCacheEnabled(false);
		
		webviewMain.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, final String url) {}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Example: on FORUM, tapping a link sets mType to ARTICLE and loads that link. On
				// ARTICLE, tapping the forum page address reloads the first URL, mUrl, and any
				// other link opens outside the app through ACTION_VIEW.
				switch(type) {
					case FORUM: //A link in the forum opens as an article
						mType = ARTICLE;
						setupWordpressPage(mType, url);
						break;
					case ARTICLE: //The forum page link goes back to the forum, other links open in the browser
						if(url.equalsIgnoreCase("http://m.infopage.example/?page_id=4")) {
							mType = FORUM;
							setupWordpressPage(mType, mUrl);
						} else {
							browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
						break;
					// Type 0 matches no header case, so the tapped page loads with the header left
					// as it is, and the next tap lands here again.
					default: setupWordpressPage(0, url); break;
				}
				return true; //The WebView itself does not load the URL
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress dialog stays up and the WebView stays hidden until onPageFinished
				// reverses both, so a half-drawn page is never shown.
				showDialog(AppDialog.PROGRESS_DIALOG_ID);
				webviewMain.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Any exception from the dismissal is ignored, for example when no dialog is
				// showing.
				try {
					dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
				}catch(Exception e){}
				webviewMain.setVisibility(View.VISIBLE);
			}
			
		});
		
		webviewMain.loadUrl(url);
	}
	
	/**
	 * Ends the activity with a result for the caller to read: accept gives RESULT_OK and reject
	 * gives RESULT_CANCELED. overridePendingTransition(0, 0) turns off the closing animation.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_accept:
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(0, 0);
				break;
			case R.id.button_reject:
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(0, 0);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back from an article returns to the first forum URL instead of closing the activity.
		if(mType == ARTICLE) {
			mType = FORUM;
			setupWordpressPage(mType, mUrl);
		} else {
			finish();
		}
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Every dialog id gets the same progress dialog, whatever its value.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return AppDialog.showProgressDialog(this);
    }
}

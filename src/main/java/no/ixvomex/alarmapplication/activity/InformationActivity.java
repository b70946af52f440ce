/*
 * Information menu that sets fonts on four buttons and routes each click. The video button opens a
 * fixed video address, using YouTube's own app when it is installed. Forum, EULA and about each
 * open InformationWordpressActivity with a "type" code and a page address. Back goes to
 * SettingsActivity, clearing activities above it, instead of returning to the previous screen.
 */
package no.ixvomex.alarmapplication.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import java.util.List;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;

/**
 * InformationActivity
 * 
 * Contains various information about the application, such as<br>
 * 	- end user license agreement (EULA) <br>
 * 	- about <br>
 * and other possibly relevant and interesting information
 * 
 *
 */
public class InformationActivity extends BaseActivity {
	private static final String TAG = InformationActivity.class.getSimpleName();
	
	// Page types passed to InformationWordpressActivity
	private static final int ABOUT = 1;
	private static final int EULA = 2;
	private static final int FORUM = 3;
	
	/**
	 * Public and not final, so other classes can read or replace this page address.
	 */
	public static String URL_IXVOMEX_WEB = "http://m.vendor-portal.example/?page_id=4";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.information);
		stub.inflate();
		
		// The bottom bar stays visible on this screen.
		showBottomBar();
		setTitle(R.string.info);
		setHomeIcon(R.drawable.ic_home_info);
		
		// Seting fonts
		Button button_information_video;
		button_information_video=(Button) findViewById(R.id.button_information_video);
		button_information_video.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		Button button_information_forum;
		button_information_forum=(Button) findViewById(R.id.button_information_forum);
		button_information_forum.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		Button button_information_eula;
		button_information_eula = (Button) findViewById(R.id.button_information_eula);
		button_information_eula.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		Button button_information_about;
		button_information_about = (Button) findViewById(R.id.button_information_about);
		button_information_about.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("Information");
	}
	
	public void onClick(View v) {
	
		switch (v.getId()) {


			case R.id.button_information_video:
				// The same address is used again in the fallback intent below.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.youtube.com/watch?v=jqMKRh4Qkcg&feature=youtu.be&hd=1"));
			
				// Open the video in the YouTube app if it is installed
				final PackageManager packageManager = getPackageManager();
				final List<ApplicationInfo> list =
				packageManager.getInstalledApplications(PackageManager.GET_META_DATA);				
				// Scans every installed application. When the YouTube package is present, the
				// intent is aimed straight at its watch activity instead of letting the system
				// choose a handler.
				for (ApplicationInfo appInfo : list) {
				    if(appInfo.packageName.equalsIgnoreCase("com.google.android.youtube")){
						 i.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
				    }
				}

				// If the chosen component cannot be started, the catch retries with a plain view
				// intent. That intent has no class name, so any app that handles the address can
				// open it.
				try {
					startActivity(i);
				}catch( Exception ex){
					Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=jqMKRh4Qkcg&feature=youtu.be&hd=1"));
					
					startActivity(j);
				}
				break;
				
			case R.id.button_information_forum:
				// Reuses the intent variable declared in the video case.
				i = new Intent(InformationActivity.this,InformationWordpressActivity.class);
				i.putExtra("type", FORUM);
				i.putExtra("url", URL_IXVOMEX_WEB);
				startActivity(i);
				overridePendingTransition(0, 0);
				break;
			
			case R.id.button_information_eula:
				i = new Intent(InformationActivity.this,InformationWordpressActivity.class);
				// The "type" code and the "url" extra together choose what
				// InformationWordpressActivity shows.
				i.putExtra("type", EULA);
				i.putExtra("url", AppConfig.URL_EULA);
				startActivity(i);
				overridePendingTransition(0, 0);
				break;
				
			case R.id.button_information_about:
				i = new Intent(InformationActivity.this, InformationWordpressActivity.class);
				i.putExtra("type", ABOUT);
				i.putExtra("url", AppConfig.URL_ABOUT);
				startActivity(i);
				overridePendingTransition(0, 0);
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP closes activities above an existing SettingsActivity. NO_ANIMATION together
		// with overridePendingTransition(0, 0) removes both transitions.
		Intent intent = new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
}

/*
 * Partner home screen with four buttons: three open the e-prescription, information and home-page
 * sites in WebViewActivity, and one opens the store finder in VitusFinderActivity. Its content is
 * inflated into the base layout's stub, and an ad banner is shown unless preferences turn it off.
 * On resume it handles a pending notification from the launching intent: a dialog shows the
 * message and, on OK, opens the named sub view, while a sub view without a message opens at once.
 * The intent is then replaced so the same notification is not handled again on the next resume.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.actionbars.IActionBar;
import no.ixvomex.alarmapplication.controls.AdExpander;
import no.ixvomex.alarmapplication.utils.AppConfig;

public class VitusActivity extends BaseActivity {
	
	private Button btnOrderEResept; 
	private Button btnFindApotek;
	private Button btnInformation;
	private Button vitusHomePage;

	private AdExpander adExpander;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    showBottomBar();
	    setBottomBar(findViewById(R.id.action_vitus));

	    // The stub must be inflated, with id content_import, before the buttons below are looked
	    // up, because they live in vitus_home_screen.
	    ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
	    stub.setInflatedId(R.id.content_import);
	    stub.setLayoutResource(R.layout.vitus_home_screen);
	    stub.inflate();
	    
	    setTitle(R.string.title_vitus);
	    setHomeIcon(R.drawable.ic_home_vitus);
	    
	    btnOrderEResept	= (Button)findViewById(R.id.button_vitus_order_eresept); 
	    btnOrderEResept.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

	    btnFindApotek = (Button)findViewById(R.id.button_vitus_find_apotek);
	    btnFindApotek.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		btnInformation = (Button)findViewById(R.id.button_vitus_information);
		btnInformation.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		vitusHomePage = (Button)findViewById(R.id.button_vitus_homepage);
		vitusHomePage.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		adExpander = (AdExpander) findViewById(R.id.adExpander);
	}
		
	@Override
	protected void onNewIntent(Intent newIntent) {
		// Stores the newer intent so that onResume, which runs next, reads its notification extras
		// instead of the old ones.
		setIntent(newIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
			
		// Runs on every resume, so a changed ads_should_display value takes effect on return.
		setupAd();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)	{
			String notificationTitle = extras.getString("pending_notification_title");
			String pendingNotification = extras.getString("pending_notification");
			final String pendingSubView = extras.getString("pending_subview");	
			// A missing or empty message skips the dialog; sub view names are matched ignoring
			// case, and an unknown name opens nothing.
			if (pendingNotification != null && pendingNotification.length() > 0){
				new AlertDialog.Builder(this)
			    .setTitle(notificationTitle)
			    .setMessage(pendingNotification)
			    .setNegativeButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
			        @Override
					public void onClick(DialogInterface dialog, int which) {
			        	if (pendingSubView != null && pendingSubView.length() > 0){
			        		if (pendingSubView.equalsIgnoreCase("eresept")){
								showEreseptView();
							} else if (pendingSubView.equalsIgnoreCase("information")) {
								showInformationView();
							} else if (pendingSubView.equalsIgnoreCase("homepage")) {
								showHomepageView();
							} else if (pendingSubView.equalsIgnoreCase("finder")) {
								showFinderView();
							}	
			        	}			        	
			        }
			     })
			    .show();		
			} else if (pendingSubView != null && pendingSubView.length() > 0){
				if (pendingSubView.equalsIgnoreCase("eresept")){
					showEreseptView();
				} else if (pendingSubView.equalsIgnoreCase("information")) {
					showInformationView();
				} else if (pendingSubView.equalsIgnoreCase("homepage")) {
					showHomepageView();
				} else if (pendingSubView.equalsIgnoreCase("finder")) {
					showFinderView();
				}
			}
			// A plain intent carries no extras, so later resumes show nothing. This runs right
			// after show() returns, before the user taps OK, which is why the listener keeps
			// pendingSubView as a final local.
			Intent intent = new Intent(this, VitusActivity.class);
			setIntent(intent);
		}	
	}
	
	@Override
	protected IActionBar setActionBar() {
		// Gives BaseActivity no action bar object for this screen.
		return null;
	}
	
	@Override
	public void onStart() {
        super.onStart();
        sendView("Vitusapotek Home");
	}
	
	/**
	 * Button click handler; any other id falls to the default case and does nothing.
	 */
	public void onClick(View v){		
		switch (v.getId()){
		case R.id.button_vitus_find_apotek:
			showFinderView();
			break;
		case R.id.button_vitus_homepage:
			showHomepageView();
			break;
		case R.id.button_vitus_order_eresept:
			showEreseptView();
			break;
		case R.id.button_vitus_information:
			showInformationView();
			break;
		default:			
			break;
		}
	}
	
	@Override
    public void onBackPressed() {
		// Back always goes to HomeActivity, clearing any activities above an existing instance,
		// and finishes this screen.
		Intent intent = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
        overridePendingTransition(0, 0);
        finish(); 
    }
	
	private void setupAd(){
		String showAd = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE).getString("ads_should_display", "1"); // if value 1, nor defined, then show add
		// Only the exact string 0 hides the ad; any other value, including the default 1 when
		// nothing is stored, loads the PartnerHome ad unit.
		if (showAd.equals("0")){
			adExpander.setVisibility(View.GONE);
		} else {
			adExpander.initAd(AppConfig.getAdUnitId("PartnerHome"));
		}	
	}
	
	private void showEreseptView(){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", getString(R.string.url_vitus_eresept));
		// Each web page is logged to analytics under its own screen name before it opens;
		// showFinderView logs nothing.
		EasyTracker.getTracker().sendView("Vitusapotek e-Resept View");
		startActivity(intent);
        overridePendingTransition(0, 0);	
	}
	
	private void showInformationView(){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", getString(R.string.url_vitus_info));
		EasyTracker.getTracker().sendView("Vitusapotek Information View");
		startActivity(intent);
        overridePendingTransition(0, 0);	
	}
	
	private void showFinderView(){
		Intent intent = new Intent(this, VitusFinderActivity.class);
		startActivity(intent);
        overridePendingTransition(0, 0);	
	}
	
	private void showHomepageView(){
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", getString(R.string.url_vitus_home));
		EasyTracker.getTracker().sendView("Vitusapotek Website");
		startActivity(intent);
        overridePendingTransition(0, 0);	
	}
}

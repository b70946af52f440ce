/*
 * Dashboard that opens the SOS, alarm and workout-alarm screens, and on every resume handles what
 * the current intent carries. onResume first cancels the push notification with id NOTIFY_ON_PUSH.
 * When online, it then shows the alarm-triggered dialog once, saves the last known network
 * location for a "home_exit" action if no coordinates are stored, and shows a pending notification
 * message once. onNewIntent replaces the stored intent so these checks read the newest launch. All
 * dialogs except the progress dialog and the location-update case come from AppDialog.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.ads.doubleclick.DfpAdView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.actionbars.IActionBar;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;

/**
 * HomeActivity
 * 
 * Shows the ixvomex dashboard.
 * Contains links to:
 * </p>- SosAlarm <br>
 * </p>- MyAlarm (list of user alarms) <br>
 * </p>- MyWorkoutAlarm (list of workout alarms)
 * 
 *
 */
public class HomeActivity extends BaseActivity {
	/**
	 * Notification id cancelled on every resume; it has to match the id used when that
	 * notification is posted.
	 */
	private static final int NOTIFY_ON_PUSH = 0x1001;
	
	private SharedPreferences sharedPreference;
	private NotificationManager mNotificationManager;
	
	private ViewStub stub;
	
	private LocationManager locationManager;

	private DfpAdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
        // Load the animation like this
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade);
		
		stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.home);
		stub.inflate();
		// The fade is started on the stub right after inflation.
		stub.startAnimation(animation);
		
		showBottomBar();
		setBottomBar(findViewById(R.id.action_home));
		// Disables this screen's own home icon, because it already shows the home screen.
		onHomeClick(findViewById(R.id.actionbar_top_home_icon));
		setActionBarIcon(0);

		sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info),MODE_PRIVATE);
		
		Button button_dashboard_sos_alarm = (Button) findViewById(R.id.button_dashboard_sos_alarm);
		button_dashboard_sos_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		Button button_dashboard_alarm = (Button) findViewById(R.id.button_dashboard_alarm);
		button_dashboard_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		Button button_dashboard_workout = (Button) findViewById(R.id.button_dashboard_workout);
		button_dashboard_workout.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("Application Home");
	}
	
	/**
	 * Without setIntent, getIntent() in onResume would still return the intent that first created
	 * the activity, and new extras would be ignored.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}
	
	@Override
	protected IActionBar setActionBar() {

		return null;
	}
	
	/**
	 * Each dashboard target starts with NEW_TASK and CLEAR_TOP and no transition animation.
	 */
	public void onClick(View v) {
		Intent intent = null;
		
		switch (v.getId()) {
			case R.id.button_dashboard_sos_alarm:
				intent = new Intent(this, SosAlarm.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case R.id.button_dashboard_alarm:
				intent = new Intent(this, MyAlarm.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case R.id.button_dashboard_workout:
				intent = new Intent(this, MyWorkoutAlarm.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
		}
		
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * A null view is ignored; otherwise the view is disabled.
	 */
	public void onHomeClick(View v) {
		
		if (v != null)
			v.setEnabled(false);
		
	}
	
	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of returning to an earlier screen, then
		// finishes this activity.
		moveTaskToBack(true);
		
		finishFromChild(getParent());
		finish();

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Runs before the connectivity check, so the notification is cleared even when offline.
		mNotificationManager.cancel(NOTIFY_ON_PUSH);
		
		if (!ConnectionUtils.isOnline(this)) {
			// If the app is not online when opened
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
		} else {
			// Check if the app was opened by a triggered alarm
			//
			boolean alarmTriggered = false;
			// Extras may be null when the activity was started without any.
			if (getIntent().getExtras() != null) {
				alarmTriggered = getIntent().getExtras().getBoolean("alarmTriggered", false);
			}
			
			if (alarmTriggered) {
				// Shown once: a later resume finds the extra gone.
				getIntent().removeExtra("alarmTriggered");
				showDialog(AppDialog.MESSAGE_ALARM_TRIGGERED);
				// Returning early skips the location and pending-notification steps on this
				// resume; they run on the next resume, after the extra has been removed.
				return;
			}
			
			// Store the last known network location if none is saved yet
			String action = getIntent().getAction();
			if ("home_exit".equals(action)) {
				// Saves only when either coordinate is missing, so an existing pair is never
				// overwritten here.
				if (sharedPreference.getString("longitude", null) == null || sharedPreference.getString("latitude", null) == null) {
					// May return null when the network provider has no earlier fix, which the next
					// check handles.
					Location currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					
					if (currentLocation != null) {
						
						if (String.valueOf(currentLocation.getLatitude()) != null && String.valueOf(currentLocation.getLongitude()) != null) {
							// Coordinates are stored as decimal strings; for example, a latitude
							// of 59.91 is saved as "59.91".
							saveLocationData(String.valueOf(currentLocation.getLatitude()), String.valueOf(currentLocation.getLongitude()));
						}
						
					}
				}
			}
			
			// Show a pending notification passed with the intent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String pending_title = extras.getString("pending_notification_title");
				String pending_message = extras.getString("pending_notification");
				
				// The message must be non-empty, while the title may be null.
				if (pending_message != null && pending_message.length() > 0) {
					// Shown once: a later resume finds the extra gone.
					getIntent().removeExtra("pending_notification");
					new AlertDialog.Builder(this)
						.setTitle(pending_title)
						.setMessage(pending_message)
						.setNegativeButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
							// The button only closes the dialog.
							public void onClick(DialogInterface dialog, int which) {
							
							}
				      }).show();
				}
			}
		}
	}
	
	/**
	 * Opens the same preferences file that sharedPreference uses and commits both coordinates
	 * together.
	 */
	private void saveLocationData(String latitude, String longitude) {
		SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putString("latitude", latitude);
		prefEditor.putString("longitude", longitude);
		prefEditor.commit();
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
        	case AppDialog.PROGRESS_DIALOG_ID:
        		return AppDialog.showProgressDialog(this);
        	
        	case AppDialog.UPDATED_LOCATION_DATA:
        		try {
        			// dismissDialog throws when the progress dialog was never shown; the catch
        			// lets this case still finish.
        			dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        		}
        		catch (Exception ex) {
        			
        		}

        		// Returning null means no dialog is shown for this id.
        		return null;

        	default:
        		return AppDialog.showDialog(this, id);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView!=null){
			 adView.destroy();
		}
		
		// Only a request; the runtime may ignore it.
		System.gc();
	}
}

/*
 * Receives C2DM broadcasts and routes them by action. Registration results update the stored
 * registration id and the forced re-registration flag. Messages either raise a campaign
 * notification or drive the alarm screens. onReceive must run first because it sets the context,
 * preferences and notification manager fields that every handler uses. Messages with a non-empty
 * notification extra follow the campaign path, and only for a logged-in user. All others follow
 * the alarm path, which may start an activity and, for one fixed body text, stop the tracking and
 * motion services.
 */
package no.ixvomex.alarmapplication.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.CampaignActivity;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.activity.StatusListAlarmDetailsUpdate;
import no.ixvomex.alarmapplication.activity.StopAlarmActivity;
import no.ixvomex.alarmapplication.activity.VitusActivity;
import no.ixvomex.alarmapplication.push.Config;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;

public class PushReceiver extends BroadcastReceiver implements Config{
	
	private SharedPreferences settings;
	public static final String TAG = PushReceiver.class.getName();
	private Context context;
	/**
	 * Both notification kinds posted here use this one id, so each new notify replaces whatever
	 * notification is currently shown.
	 */
	private static final int NOTIFY_ON_PUSH = 4097;
	private static final int CAMPAIGN_PUSH_NOTIFICATION = 4098;
	NotificationManager mNotificationManager;
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		// settings is the app-data preference file holding the registration id and force flag;
		// login state and service flags live in the separate user-info file read later.
		settings = this.context.getSharedPreferences(
				context.getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);
		handlePush(intent);
	}
	protected void handlePush(Intent intent) {
		String action = intent.getAction();

		// Actions other than the two C2DM ones are ignored; the broadcast must carry an action,
		// since a null one throws here.
		if ( action.equals("com.google.android.c2dm.intent.REGISTRATION") ) {
			handlePushRegistration(intent);
		} else if ( action.equals("com.google.android.c2dm.intent.RECEIVE") ) {
			handlePushMessage(intent);
		}
	}
	
	protected void handlePushRegistration(Intent intent) {
		String registration_id = intent.getStringExtra("registration_id");
		String error = null;
		SharedPreferences.Editor editor = null;
		
		// The error extra takes precedence over any registration id. For the five account or
		// sender errors the possibly null id extra is stored and forced re-registration is set;
		// SERVICE_NOT_AVAILABLE and unknown errors only log.
		if ( (error = intent.getStringExtra("error")) != null ) {

			Log.d("c2dm", "registration failed");

			// some kind of error occurred
			if ( error.equalsIgnoreCase("SERVICE_NOT_AVAILABLE") ) {
				Log.e("c2dm", "SERVICE_NOT_AVAILABLE");
			} else if( error.equalsIgnoreCase("ACCOUNT_MISSING") ){
				editor = settings.edit();
				editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
				editor.putBoolean(Config.FORCE_REGISTRATION, true);
				editor.commit();
				Log.e("c2dm", "ACCOUNT_MISSING");
			} else if( error.equalsIgnoreCase("AUTHENTICATION_FAILED") ){
				editor = settings.edit();
				editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
				editor.putBoolean(Config.FORCE_REGISTRATION, true);
				editor.commit();
				Log.e("c2dm", "AUTHENTICATION_FAILED");
			} else if( error.equalsIgnoreCase("TOO_MANY_REGISTRATIONS") ){
				editor = settings.edit();
				editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
				editor.putBoolean(Config.FORCE_REGISTRATION, true);
				editor.commit();
				Log.e("c2dm", "TOO_MANY_REGISTRATIONS");
			} else if( error.equalsIgnoreCase("INVALID_SENDER") ){
				editor = settings.edit();
				editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
				editor.putBoolean(Config.FORCE_REGISTRATION, true);
				editor.commit();
				Log.e("c2dm", "INVALID_SENDER");
			} else if( error.equalsIgnoreCase("PHONE_REGISTRATION_ERROR") ){
				editor = settings.edit();
				editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
				editor.putBoolean(Config.FORCE_REGISTRATION, true);
				editor.commit();
				Log.e("c2dm", "PHONE_REGISTRATION_ERROR");
			} else {
				// this is not normal
				Log.e("c2dm", error);
			}

		} else if ( intent.getStringExtra("unregistered") == null ) {
			if ( registration_id != null ) {
				// Compares against the stored id, using "non" when none is stored, so a first id
				// counts as changed. For example, nothing stored and abc received sets the force
				// flag true, while abc stored and abc received sets it false.
				if ( !settings.getString(Config.C2DM_REGISTRATION_ID, "non").equals(registration_id) ) {
					editor = settings.edit();
					editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
					editor.putBoolean(Config.FORCE_REGISTRATION, true);
					editor.commit();
					Log.d(TAG, "Registration ID changed. Forced re-registration invoked.");
				}
				else{
					editor = settings.edit();
					editor.putString(Config.C2DM_REGISTRATION_ID, registration_id);
					editor.putBoolean(Config.FORCE_REGISTRATION, false);
					editor.commit();
					Log.d(TAG, "Registration ID unchanged.");
				}
			}
			
		}
	}
	protected void handlePushMessage(Intent intent) {
		SharedPreferences sharedPreference;
		String notificationType;
		Log.d("PUSH", "Push message received.");
		String id = intent.getStringExtra("alarm_id");
		String is_triggered = intent.getStringExtra("alarm_is_triggered");
		String body = intent.getStringExtra("body");
		notificationType = intent.getStringExtra("notification");

		// A non-empty notification extra marks a campaign push; null or empty falls through to the
		// alarm handling.
		if(notificationType != null && !notificationType.equals("")){
			
			sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
   			boolean isLoggedIn = sharedPreference.getBoolean("login_user", false);
   			/*
   			 * Imlement only campaign notification.
   			 */
   			if(isLoggedIn && notificationType.equalsIgnoreCase("campaign_notification")){
   				
   				String clickAction = intent.getStringExtra("action");   				
   				if(clickAction != null){

   					String notificationSummary = intent.getStringExtra("notification_summary");
   					PendingIntent contentIntent = null;

   					// Each known action picks the activity the notification opens; any other
   					// action leaves contentIntent null, so nothing is posted.
   					if(clickAction.equalsIgnoreCase("campaign_partner")){
   						Intent notificationIntent = new Intent(context,VitusActivity.class);
   						notificationIntent.putExtra("pending_notification", body);
   						notificationIntent.putExtra("pending_notification_title", notificationSummary);
   						String sub_view = intent.getStringExtra("sub_view");
   						if(sub_view != null && sub_view.length() > 0){
   							notificationIntent.putExtra("pending_subview", sub_view);
   						}
   						// PendingIntents are matched by intent and request code, not by extras. A
   						// time-based code (millis truncated to int) therefore keeps an earlier
   						// notification's PendingIntent, created with flag 0, from being reused
   						// with its old extras.
   						int requestID = (int) System.currentTimeMillis();
   						contentIntent = PendingIntent.getActivity(context, requestID , notificationIntent, 0);
   					}
   					else if(clickAction.equalsIgnoreCase("campaign_advert")){

   						// Read from the push as campain_ad_id but passed on as campaign_ad_id; a
   						// missing key yields a null extra.
   						String campaignAddID = intent.getStringExtra("campain_ad_id");
   						Intent notificationIntent = new Intent(context,CampaignActivity.class);
   						notificationIntent.putExtra("campaign_ad_id", campaignAddID);
   						int requestID = (int) System.currentTimeMillis();
   						contentIntent = PendingIntent.getActivity(context, requestID , notificationIntent, 0);

   					}
   					else if(clickAction.equalsIgnoreCase("campaign_message")){

   						Intent notificationIntent = new Intent(context,HomeActivity.class);
   						notificationIntent.putExtra("pending_notification", body);
   						notificationIntent.putExtra("pending_notification_title", notificationSummary);
   						int requestID = (int) System.currentTimeMillis();
   						contentIntent = PendingIntent.getActivity(context, requestID , notificationIntent, 0);

   					}
   					if(contentIntent != null){
   						/*
   						 * fire notifications.
   						 */
   						int icon = R.drawable.ic_button_information_forum;        // icon from resources
   						CharSequence tickerText = context.getString(R.string.app_name);              // ticker-text
   						long when = System.currentTimeMillis();         // notification time
   						CharSequence contentTitle = context.getString(R.string.app_name);  // message title
   						CharSequence contentText = notificationSummary;

   						Notification notification = new Notification(icon, tickerText, when);
   						// Assigning defaults outright and adding FLAG_AUTO_CANCEL makes the
   						// notification sound, vibrate and light up, and dismisses it when tapped.
   						notification.defaults = Notification.DEFAULT_SOUND
   								| Notification.DEFAULT_VIBRATE
   								| Notification.DEFAULT_LIGHTS;
   						notification.flags |= Notification.FLAG_AUTO_CANCEL;
   						notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
   						mNotificationManager.notify(NOTIFY_ON_PUSH, notification);
   						/*
   						 * Notification ends.
   						 */

   					}
   				}

   			}



		} else {

			// A missing alarm_is_triggered skips both screens. "1" opens the alarm status details,
			// and any other value opens the stop-alarm screen.
			if(is_triggered!=null){
				if(is_triggered.equals("1")){
					Intent status = new Intent( context, StatusListAlarmDetailsUpdate.class );
					status.putExtra("alarmId", id);
					status.putExtra("stop_status", true);
					status.putExtra("alarmTriggered", true);
					// NEW_TASK is required because a receiver's context has no activity task to
					// launch into.
					status.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(status);
				} else {
					Intent intentAlarm = new Intent(context,StopAlarmActivity.class);
					// All push extras are forwarded, plus the alarm id as an int; id must be a
					// numeric string here, since parseInt throws on null or other text.
					intentAlarm.putExtras(intent.getExtras());
					intentAlarm.putExtra(Config.PUSH_NOTIFY_ALARM_ID, Integer.parseInt(id));


					intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
							Intent.FLAG_ACTIVITY_NO_HISTORY | 
							Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					// Launch the activity from the intent
					context.startActivity(intentAlarm);

				}
			} 
			// Checked after any alarm screen launch and independently of it. The comparison
			// ignores case, and a null body never matches.
			if("Deling av posisjon er avsluttet.".equalsIgnoreCase(body)){
				stopServices();
				int icon = R.drawable.ic_stat_location_disabled;        // icon from resources

				CharSequence tickerText = context.getString(R.string.app_name);              // ticker-text
				long when = System.currentTimeMillis();         // notification time

				CharSequence contentTitle = context.getString(R.string.app_name);  // message title
				CharSequence contentText = body;      // message text

				Intent notificationIntent = new Intent(context, HomeActivity.class);
				// A fixed request code of 0 is enough because this intent carries no extras.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

				Notification notification = new Notification(icon, tickerText, when);
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				mNotificationManager.notify(NOTIFY_ON_PUSH, notification);
				Toast toast = Toast.makeText(context,context.getString(R.string.gps_tracking_is_now_finish), Toast.LENGTH_LONG);
				toast.show();
			}
		}
		
		
	}
	
	/**
	 * Commits the tracking and motion flags as false before stopping both services, so anything
	 * reading user-info preferences afterwards sees them off.
	 */
	private void stopServices(){
		SharedPreferences sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sharedPreference.edit();
		prefEditor.putBoolean("tracking", false);
		prefEditor.putBoolean("motion", false);
		prefEditor.commit();
		Intent trackingServiceIntent = new Intent(context,TrackingService.class);
		context.stopService(trackingServiceIntent);
		Intent motionServiceIntent = new Intent(context,MotionService.class);
		context.stopService(motionServiceIntent);
	}
}

/*
 * Full-screen alarm screen that wakes and unlocks the device, raises the music stream to maximum
 * and loops an alarm sound from the assets until the user acts. The launching intent's extras
 * choose between two layouts: a buzz screen for a motion alarm, which arms a two-minute timer that
 * hands off to TriggerAlarmService, and a plain stop screen. Button clicks and the timer write
 * shared flags such as isBuzzing, motion_alarm_triggered, motion and tracking to the user-info
 * preferences, and they stop or restart the motion and tracking services. Disabling an alarm runs
 * LoadAlarmStates, whose server reply decides between a confirmation dialog leading to
 * HomeActivity and an error dialog.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.alarmapplication.services.TriggerAlarmService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public class StopAlarmActivity extends BaseActivity{
	
	/**
	 * Extras of the intent that started the activity, read again on every onResume, which expects
	 * alarm_id, sound, alarm_is_triggered and buzz in them.
	 */
	private Bundle extras;
	private String alarmId, alarmSound;

	/**
	 * One player reused by every playAlarmSound call: created lazily, reset before each new sound,
	 * and released and nulled in onDestroy.
	 */
	private MediaPlayer player;
	private AudioManager audioManager;
	
	private final static String sTAG = StopAlarmActivity.class.getSimpleName();
	/**
	 * Asset folder holding the alarm sounds; playAlarmSound receives the name with .ogg appended,
	 * so a sound named x opens alarmsounds/x.ogg.
	 */
	private final static String URI_ALARMSOUND_PATH = "alarmsounds/";
	
	private SharedPreferences sharedPreference;
	/**
	 * Field editor used by setAlarmDetails and the timer task; clickHandler, onPause and
	 * stopServices use local editors instead.
	 */
	private SharedPreferences.Editor prefEditor;
	
	private PowerManager.WakeLock wakeLock;
	
	private TextView textview_alarm_activated_info; 
	private Button button_buzz_alarm, button_stop_sheduled_alarm;
	
	/**
	 * Non-null only when the intent carries alarm_is_triggered; when it is null, onResume finishes
	 * the activity before any sound plays.
	 */
	private String alarmIsTriggered;
	/**
	 * True while the buzz screen is waiting for an answer; onPause uses it to mark the motion
	 * alarm as triggered. The two buzz-screen buttons clear it, and so does the timer task when it
	 * hands off.
	 */
	private boolean buzz = false;
	/**
	 * Two-minute timer; null means none is pending, which setAlarmDetails checks so that repeated
	 * resumes do not schedule a second one.
	 */
	private Timer buzzTimer = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);
	    // LoadAlarmStates opens the same preferences file, also named by this string resource.
	    sharedPreference = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.prefs_name_user_info), MODE_PRIVATE);		

	    final Window win= getWindow();
	    // These flags let the alarm window show over the lock screen, dismiss a non-secure
	    // keyguard, turn the screen on and keep it on while the window is visible.
	    win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
	            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
	            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    //Use WakeLock
	    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // With ACQUIRE_CAUSES_WAKEUP, acquiring this lock in onResume turns the screen on, and the
	    // dim lock then keeps the device from sleeping.
	    wakeLock = powerManager.newWakeLock(
	      PowerManager.SCREEN_DIM_WAKE_LOCK
	      | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
	    // Not counted: onResume takes it on every resume and onDestroy releases it once.
	    wakeLock.setReferenceCounted(false);

	    hideActionBarButtons();
	}
	
	@Override
	public void onStart() {
        super.onStart();
        sendView("Alarm Active");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Taken before the sound is set up so the device stays awake; a second acquire on a later
		// resume adds nothing, because the lock is not counted.
		wakeLock.acquire();
		// Re-read on each resume; setAlarmDetails then rebuilds the layout from these values.
		extras = getIntent().getExtras();
	
		setAlarmDetails();

		// Only an intent marked as triggered plays the alarm; any other launch closes the screen
		// at once.
		if(alarmIsTriggered != null){
			// Turns off ringer vibration, switches the ringer to normal and sets the music stream
			// to its maximum volume before playback. Any exception here is swallowed, so playback
			// is still attempted.
			try {
                audioManager = ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,    AudioManager.VIBRATE_SETTING_OFF);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
            }catch (Exception e){
            }

            // Falls back to the first entry of alarm_sounds_array when the chosen sound cannot be
            // opened, for example when the sound extra names no file in the asset folder.
            if(!playAlarmSound(this, (alarmSound+".ogg"), true)){
                String[] alarmSounds = getResources().getStringArray(R.array.alarm_sounds_array);
                playAlarmSound(this, (alarmSounds[0]+".ogg"), true);
            }
		}else
			finish();		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the buzz screen without an answer stores the motion alarm as triggered and not
		// buzzed and clears isBuzzing, so that state is kept after the screen goes away.
		if(buzz){
			SharedPreferences.Editor prefEditor = sharedPreference.edit();
			prefEditor.putBoolean("motion_alarm_triggered", true);
			prefEditor.putBoolean("isLocationChanged",false);
			prefEditor.putBoolean("motion_alarm_not_buzzed",true);
			prefEditor.putBoolean("isBuzzing",false); 
			prefEditor.commit();
		}
		
		// The sound stops whenever the activity leaves the foreground; the player is only reset
		// here and is kept until onDestroy.
		if(player != null && player.isPlaying())
			stopAlarmSound(this, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(wakeLock != null)
			wakeLock.release();
		// Dropped after release, so the two-minute task that may still run finds no player.
		if(player != null){
			player.release();
			player = null;
		}
	}
	
	/**
	 * Handles clicks from both layouts, choosing the action by the id of the clicked button.
	 */
	public void clickHandler(View v){
		SharedPreferences.Editor prefEditor = sharedPreference.edit();
		
		switch (v.getId()){
		// Buzz answered: silences the alarm, cancels the pending timer, resets the motion flags
		// with motion switched on, restarts MotionService and closes the screen.
		case R.id.button_buzz_alarm:
			if(player != null && player.isPlaying())
				stopAlarmSound(this, false);
			this.buzz = false;
			
			if(buzzTimer != null){
				buzzTimer.cancel();
				buzzTimer = null;
			}
			
			prefEditor.putBoolean("isLocationChanged", true);
			prefEditor.putBoolean("isBuzzing", false);
			prefEditor.putBoolean("motion_alarm_triggered", false);
			prefEditor.putBoolean("motion_alarm_not_buzzed", true);
			prefEditor.putBoolean("motion", true);
			prefEditor.commit();
			
			// The flags are committed before this stop-and-start, so the new MotionService run
			// starts after they are stored.
			stopService(new Intent(this, MotionService.class));
			startService(new Intent(this, MotionService.class));
			
			finish();

			break;
		// Stops the scheduled alarm: applies the same flag reset as the buzz button, then asks the
		// server to disable the alarm. The screen stays open, and the result dialog handles what
		// comes next.
		case R.id.button_stop_sheduled_alarm:
			// Cleared so onPause does not mark the motion alarm as triggered again.
			this.buzz = false;
			if(buzzTimer != null){
				buzzTimer.cancel();
				buzzTimer = null;
			}
			prefEditor.putBoolean("isLocationChanged", true);
			prefEditor.putBoolean("isBuzzing", false);
			prefEditor.putBoolean("motion_alarm_triggered", false);
			prefEditor.putBoolean("motion_alarm_not_buzzed", true);
			prefEditor.putBoolean("motion", true);
			prefEditor.commit();
			//deactivate alarm in server
			new LoadAlarmStates(this,sTAG,alarmId,AppConfig.URI_DISABLE_ALARM).execute();
			break;
		// Stop-screen button: sends only the server request; preferences and services change in
		// LoadAlarmStates once the server answers OK.
		case R.id.button_stop_alarm:
			//deactivate alarm in server
			new LoadAlarmStates(this, sTAG, alarmId, AppConfig.URI_DISABLE_ALARM).execute();
			break;
		}	
	}
	
	/**
	 * Reads the alarm extras and builds the matching layout; it runs on every resume, so the
	 * content view and fonts are set again each time.
	 */
	private void setAlarmDetails(){
		alarmId = extras.getString("alarm_id");
		alarmSound = extras.getString("sound");
		alarmIsTriggered = extras.getString("alarm_is_triggered");
		buzz = extras.getBoolean("buzz");
		
		if(buzz){
			setContentView(R.layout.buzz_alarm);
			
			TextView textview_alarm_activated_sheduled, textview_alarm_activated_title;
			
			textview_alarm_activated_title = (TextView)findViewById(R.id.textview_alarm_activated_title);
			textview_alarm_activated_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
			textview_alarm_activated_info = (TextView)findViewById(R.id.textview_alarm_activated_info);
			textview_alarm_activated_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
			
			textview_alarm_activated_sheduled = (TextView)findViewById(R.id.textview_alarm_activated_sheduled);
			textview_alarm_activated_sheduled.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
			
			button_buzz_alarm = (Button)findViewById(R.id.button_buzz_alarm);
			button_buzz_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
			button_stop_sheduled_alarm = (Button)findViewById(R.id.button_stop_sheduled_alarm);
			button_stop_sheduled_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
			
			// Schedules the timer only while none is pending; after 120000 ms, which is two
			// minutes, its task runs on the timer's own thread.
			if(buzzTimer == null){
				buzzTimer = new Timer();
				buzzTimer.schedule(getTimerTask(), 120000L);

			}
			// When isBuzzing is false, this is the first time the buzz is shown, so it marks the
			// motion alarm as triggered and starts the buzz; later resumes leave these flags
			// unchanged.
			boolean isBuzzing = sharedPreference.getBoolean("isBuzzing", false);
			
			if(!isBuzzing){
				prefEditor = sharedPreference.edit();
				prefEditor.putBoolean("motion_alarm_triggered", true);
				prefEditor.putBoolean("isBuzzing",true);
				prefEditor.putBoolean("isLocationChanged",true);
				prefEditor.commit();
			}

		}else{
			setContentView(R.layout.stop_alarm);
			
			// With the empty-string default, the ids match only when a training alarm id is
			// stored; on a match, tracking and motion are switched off.
			String training_alarm_id = sharedPreference.getString("training_alarm_id","");
			if(alarmId.equals(training_alarm_id))
				stopServices();
			
			TextView textView_alarm_stop_info = (TextView)findViewById(R.id.textView_alarm_stop_info);
			textView_alarm_stop_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		}
			
	}
	
	/**
	 * Turns off tracking and motion both in the preferences and by stopping the two services;
	 * LoadAlarmStates has its own copy that works through its context.
	 */
	private void stopServices(){
		SharedPreferences.Editor prefEditor = sharedPreference.edit();
		prefEditor.putBoolean("tracking", false);
		prefEditor.putBoolean("motion", false);
		prefEditor.commit();

		stopService(new Intent(this, TrackingService.class));
		stopService(new Intent(this, MotionService.class));	
	}
	
	/**
	 * The returned task runs on the Timer's background thread, not on the UI thread.
	 */
	private TimerTask getTimerTask(){
		return new TimerTask() {
			@Override
	    	public void run() {

				// If neither button has cleared the flag within two minutes, the task stores the
				// training alarm id as the triggered alarm, starts TriggerAlarmService and stops
				// motion monitoring.
				if (sharedPreference.getBoolean("motion_alarm_triggered", false)){		
					prefEditor = sharedPreference.edit();
					prefEditor.putBoolean("motion_alarm_triggered", true);
					String alarmId = sharedPreference.getString("training_alarm_id","");
					prefEditor.putString("triggered_alarm_id", alarmId);
					prefEditor.commit();
					// Cleared so that onPause, which runs as the screen finishes, does not write
					// the buzz flags again.
					buzz = false;
					startService(new Intent(StopAlarmActivity.this, TriggerAlarmService.class));
					stopService(new Intent(StopAlarmActivity.this, MotionService.class));					
				}
				// Runs in both cases, so the buzz screen always closes once the two minutes pass,
				// even if the flag was already cleared.
				thisFinish();
	    	}
	     };
	}
	
	/**
	 * Silences the sound, then cancels and drops the timer, then finishes; the timer task calls it
	 * from its background thread.
	 */
	protected void thisFinish(){
		if(player != null && player.isPlaying())
			stopAlarmSound(this, false);
		if(buzzTimer != null){
			buzzTimer.cancel();
			buzzTimer = null;
		}
		finish();
	}
	
	@Override
    @Deprecated
	protected Dialog onCreateDialog(int id){
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		Dialog dialog;
		switch(id) {
        case AppDialog.PROGRESS_DIALOG_ID: 
        	dialog = AppDialog.showProgressDialog(this);
            break;
        // Success dialog: the sound stops before the dialog is built, and OK opens HomeActivity
        // with the alarm id and stop_status set to true.
        case AppDialog.MESSAGE_ALARM_DISABLED:
        	if(player != null && player.isPlaying())
    			stopAlarmSound(this, false);
    		
        	alertBox.setTitle(getString(R.string.message));
			alertBox.setMessage(getString(R.string.alarm_deactivated_text));
			alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialogInterface, int which) {
		        	Intent status = new Intent();
		        	status.putExtra("alarmId", alarmId);
		        	status.putExtra("stop_status", true);
		        	status.setClass(StopAlarmActivity.this, HomeActivity.class);
		    		startActivity(status);
		            overridePendingTransition(0, 0);
		        }
		    });
			dialog = alertBox.create();
        	break;
		default:			
			dialog = AppDialog.showDialog(this, id);
		}
        return dialog;
    }

    @Override
    public void onBackPressed() {
   }
	
	/**
	 * Plays an asset sound through the shared player. It returns true only if opening, preparing
	 * and starting all succeed, and false on any IOException, such as a name with no matching
	 * asset.
	 */
	public  boolean playAlarmSound(Context context, String sound, boolean looping){
        if(player == null)
            player = new MediaPlayer();

        boolean soundIsPlaying = false;
        try{
            // The reset comes first so the player can take a new data source even if it is already
            // prepared or playing.
            player.reset();
            AssetFileDescriptor afd = context.getAssets().openFd(URI_ALARMSOUND_PATH+sound);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
            afd.close();
            player.prepare();
            player.setLooping(looping);
            player.start();
            soundIsPlaying = true;
        }catch (IOException e){
            soundIsPlaying = false;
        }
            return soundIsPlaying;
    }

    /**
     * Reset stops playback and keeps the player reusable; release runs only when the release
     * argument is true.
     */
    public void stopAlarmSound(Context context, boolean release){
        if(player != null)
            player.reset();
        if(release)
            player.release();
    }

	/**
	 * Disables the alarm on the server away from the UI thread. It shows a progress dialog, builds
	 * and sends the request URI, and then on the UI thread picks the success or error dialog from
	 * the status code.
	 */
	public class LoadAlarmStates extends AsyncTask<Void, Void, Integer>{

		private String mTAG, mAlarmId, mRequestType;
		private final Context mContext;
		private SharedPreferences sharedPreference;
		
		public LoadAlarmStates(Context context, String TAG,String alarmId, String requestType){
			mContext = context;
			mTAG = TAG;
			mRequestType = requestType;
			mAlarmId = alarmId;
			// Opens the same user-info preferences file as the activity, through the given
			// context.
			sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), MODE_PRIVATE);
		}
		
		@Override
		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		} 
		
		@Override
		protected Integer doInBackground(Void... param) {
			// An encoding failure and bad URI syntax both return URI_EXCEPTION, which
			// onPostExecute turns into an error dialog through AppDialog.getErrorDialog.
			String urlAlarmStatusRequest = null;
			try {
				urlAlarmStatusRequest = AppConfig.getAlarmStatusDataRequest(mContext, mRequestType, mAlarmId, "");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}
			URI uri;
			try {
				uri = AppConfig.getUri(urlAlarmStatusRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}
			// The status code is the first key of the collection the helper returns.
			return ResponsHelper.getStatusRequestArrayList(mContext, uri, mTAG).keyAt(0);
		}	
		
		@Override
		protected void onPostExecute(Integer result){
			// Failures to dismiss are ignored, for example when the progress dialog is not
			// showing.
			try {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {}
				switch (result) {
				// Only OK counts as disabled: the services stop, then the confirmation dialog
				// shows; every other code gets an error dialog.
				case ErrorMessages.OK: //success for disable alarm
					stopServices();
					((Activity) mContext).showDialog(AppDialog.MESSAGE_ALARM_DISABLED);
					break;
				default:
					((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
					break;
				}
		}
		
		private void stopServices(){
			SharedPreferences.Editor prefEditor = sharedPreference.edit();
			prefEditor.putBoolean("tracking", false);
			prefEditor.putBoolean("motion", false);
			prefEditor.commit();

			mContext.stopService(new Intent(mContext, TrackingService.class));
			mContext.stopService(new Intent(mContext, MotionService.class));	
		}
	}
	

}

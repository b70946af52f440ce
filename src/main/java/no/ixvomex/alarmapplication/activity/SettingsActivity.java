/*
 * Runs the settings screen, where the user picks a tracking preset (Battery, High resolution or
 * Custom) or drags seek bars for alarm volume, distance filter, tracking limit and rate limit.
 * setListeners builds the radio and seek bar listeners, setupSettingsView attaches them, and
 * checkAndSetSeekBarValuesInSettings then restores the saved state, which fires those listeners.
 * For each tracking bar, its position indexes an integer resource array, and both the position and
 * the picked value go into one SharedPreferences file. Buttons open an information screen, an
 * email chooser and user-info editing, and an OK result from user-info editing closes this screen.
 */
package no.ixvomex.alarmapplication.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.TimeUtil;

public class SettingsActivity extends BaseActivity {

	/**
	 * Request code for EditUserInfoActivity; onActivityResult closes this screen only when this
	 * request returns RESULT_OK.
	 */
	private static final int LOGOUT = 0;
	/**
	 * Preferences file opened in onCreate; the same prefs_tracking_settings string is also the key
	 * holding the chosen preset code.
	 */
	private SharedPreferences settings;
	/**
	 * Request code for the email chooser; onActivityResult has no case for it, so its result
	 * changes nothing here.
	 */
	private static final int SEND_MAIL = 46;
	
	private TextView textViewDistanceFilter;
	private TextView textViewTrackingLimit;
	private TextView textViewRateLimit;
	private SeekBar seekBarAlarmVolume;
	private SeekBar seekBarDistanceFilter;
	private SeekBar seekBarTrackingLimit;
	private SeekBar seekBarRateLimit;
	
	/**
	 * Battery preset as seek bar positions, not final values: 60 is an alarm volume progress, and
	 * 3, 4 and 8 are indexes into DISTANCE_FILTER, TRACKING_LIMIT and SERVER_RATE_LIMIT. The three
	 * index values also serve as fallbacks when no stored position exists.
	 */
	private static final int DEFAULT_BATTERY_ALARM_VALUE = 60;
	private static final int DEFAULT_BATTERY_DISTANCE_FILTER_VALUE = 3;
	private static final int DEFAULT_BATTERY_TRACKING_LIMIT_VALUE = 4;
	private static final int DEFAULT_BATTERY_RATE_LIMIT_VALUE = 8;
	
	/**
	 * High resolution preset positions: alarm volume progress 100 and index 1 in each of the three
	 * tracking arrays.
	 */
	private static final int DEFAULT_HIGH_RES_ALARM_VALUE = 100;
	private static final int DEFAULT_HIGH_RES_DISTANCE_FILTER_VALUE = 1;
	private static final int DEFAULT_HIGH_RES_TRACKING_LIMIT_VALUE = 1;
	private static final int DEFAULT_HIGH_RES_RATE_LIMIT_VALUE = 1;

	private RadioButton radioBattery;
	private RadioButton radioHighRes;
	private RadioButton radioCustom;
	
	/**
	 * Preset codes saved under the prefs_tracking_settings key and compared again when the screen
	 * restores its state.
	 */
	private static final int BATTERY = 0;
	private static final int HIGH_RES = 1;
	private static final int CUSTOM = 2;
	
	private RadioGroup radioGroupTrackingSettings;
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The base layout holds a ViewStub; inflating the settings layout must come before any
		// findViewById below, because those views exist only after inflate.
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
        stub.setInflatedId(R.id.content_import);
        stub.setLayoutResource(R.layout.settings);
        View rootElement = stub.inflate();
        
		setTitle(R.string.settings);
		showBottomBar();
    	setHomeIcon(R.drawable.ic_home_settings);
		setBottomBar(findViewById(R.id.action_pref));
		
		Button button_change_user_info = (Button) findViewById(R.id.button_change_user_info);
		button_change_user_info.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));

		Button button_see_information = (Button) findViewById(R.id.button_see_information);
		button_see_information.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));

		Button button_send_email = (Button) findViewById(R.id.button_send_email);
		button_send_email.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		TextView textview_tracking_settings = (TextView) findViewById(R.id.textview_tracking_settings);
		textview_tracking_settings.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf"));
		
		TextView textview_distance_filter = (TextView) findViewById(R.id.textview_distance_filter);
		textview_distance_filter.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));	
		
		TextView textview_tracking_limit = (TextView) findViewById(R.id.textview_tracking_limit);
		textview_tracking_limit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));	
		
		TextView textview_rate_limit = (TextView) findViewById(R.id.textview_rate_limit);
		textview_rate_limit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));	
	
		// Get preferences
		settings = getSharedPreferences(getString(R.string.prefs_tracking_settings), MODE_PRIVATE);
		
		// setListeners must run first, or setupSettingsView would attach null listeners. The
		// restore step runs last because checking a radio button calls the listener, which needs
		// the seek bars that setupSettingsView looks up.
		setListeners();
		setupSettingsView();
		checkAndSetSeekBarValuesInSettings();
		setupBannerAd((LinearLayout)rootElement, AppConfig.getAdUnitId("Settings"));
	}

	@Override
	public void onStart() {
		super.onStart();

		sendView("Settings");
	}
	
	/**
	 * Dispatches on the clicked view's id; ids other than the three buttons do nothing.
	 */
	public void onClick(View v){
		switch(v.getId()) {
		case R.id.button_see_information:
			// Replaces this screen with the information screen without animation; CLEAR_TOP
			// removes activities above an existing instance of it in the task.
			Intent intent = new Intent(SettingsActivity.this, InformationActivity.class).
					setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			break;
		case R.id.button_send_email: 
			// Builds an ACTION_SEND message to the app's contact address with a preset subject and
			// shows it through a chooser.
			Intent sendEmail = new Intent(Intent.ACTION_SEND);
			sendEmail.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			sendEmail.setType("plain/text");
			sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { AppConfig.IXVOMEX_EMAIL });
			sendEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ixvomex_tips));
			startActivityForResult(Intent.createChooser(sendEmail, getString(R.string.send_email)), SEND_MAIL);
			break;
		case R.id.button_change_user_info:
			Intent intentToEditUserInfo = new Intent(SettingsActivity.this, EditUserInfoActivity.class);
			// Started for a result under LOGOUT so onActivityResult can close this screen when
			// editing returns RESULT_OK.
			startActivityForResult(intentToEditUserInfo, LOGOUT);
			overridePendingTransition(0, 0);
			break;
		}
	}
	
	/**
	 * Looks up the seek bars, value labels and preset radios, giving all four bars the shared
	 * onSeekBarChangeListener and the group onCheckedChangeListener.
	 */
	private void setupSettingsView() {
		seekBarDistanceFilter = (SeekBar) findViewById(R.id.seekBarDistanceFilter);
		seekBarDistanceFilter.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		seekBarTrackingLimit = (SeekBar) findViewById(R.id.seekBarTrackingLimit);
		seekBarTrackingLimit.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		seekBarRateLimit = (SeekBar) findViewById(R.id.seekBarRateLimit);
		seekBarRateLimit.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		seekBarAlarmVolume = (SeekBar) findViewById(R.id.seekBarAlarmVolume);
		seekBarAlarmVolume.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		textViewDistanceFilter = (TextView) findViewById(R.id.textViewDistanceFilter);
		textViewDistanceFilter.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		textViewTrackingLimit = (TextView) findViewById(R.id.textViewTrackingLimit);
		textViewTrackingLimit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		textViewRateLimit = (TextView) findViewById(R.id.textViewRateLimit);
		textViewRateLimit.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		radioBattery = (RadioButton) findViewById(R.id.radioBattery);
		radioBattery.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		radioHighRes = (RadioButton) findViewById(R.id.radioHighRes);
		radioHighRes.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		radioCustom = (RadioButton) findViewById(R.id.radioCustom);
		radioCustom.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
		
		radioGroupTrackingSettings = (RadioGroup) findViewById(R.id.radioTrackingSettingsGroup);
		radioGroupTrackingSettings.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	@Override
	public void onBackPressed() {
		// Back always returns to HomeActivity with CLEAR_TOP and finishes this screen instead of
		// popping the stack.
		Intent intent = new Intent(SettingsActivity.this, HomeActivity.class).
				setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}
		
	/**
	 * Saves one seek bar as two entries: the array integer at index getProgress() and the raw
	 * position used to restore the bar. Example: distance filter at position 3 stores
	 * DISTANCE_FILTER[3] and 3. The alarm volume bar writes nothing, though the editor is still
	 * committed. Each call opens and commits its own editor.
	 */
	private void storeSeekBarValuesInSettings(SeekBar seekBar) {
		SharedPreferences.Editor editor= settings.edit();
		switch (seekBar.getId()) {
		case R.id.seekBarAlarmVolume: {
			break;
		}
		case R.id.seekBarDistanceFilter: {
			// Progress is used directly as an array index, so the bar's maximum must stay within
			// the array's length.
			editor.putInt(getString(R.string.prefs_tracking_settings_distance_filter), getResources().getIntArray(R.array.DISTANCE_FILTER)[seekBar.getProgress()]);
			editor.putInt(getString(R.string.prefs_tracking_settings_distance_filter_seekbar_value), seekBar.getProgress());
			break;
		}
		case R.id.seekBarTrackingLimit: {
			editor.putInt(getString(R.string.prefs_tracking_settings_tracking_limit), getResources().getIntArray(R.array.TRACKING_LIMIT)[seekBar.getProgress()]);
			editor.putInt(getString(R.string.prefs_tracking_settings_tracking_limit_seekbar_value), seekBar.getProgress());
			break;
		}
		case R.id.seekBarRateLimit: {
			editor.putInt(getString(R.string.prefs_tracking_settings_rate_limit), getResources().getIntArray(R.array.SERVER_RATE_LIMIT)[seekBar.getProgress()]);
			editor.putInt(getString(R.string.prefs_tracking_settings_rate_limit_seekbar_value), seekBar.getProgress());
			break;
		}
		}
		editor.commit();
		
	}
	private void setListeners() {
		// When the checked preset changes, the code is committed, the bars move to that preset,
		// and the three tracking bars are saved so positions and array values match it.
		// setProgress does not call onStopTrackingTouch, so this does not loop back into preset
		// detection.
		onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
			SharedPreferences.Editor editor= settings.edit();
			if (R.id.radioBattery == checkedId) {
				editor.putInt(getString(R.string.prefs_tracking_settings), BATTERY);
				setSeekBarValuesByChoice(BATTERY);
			} else if (R.id.radioHighRes == checkedId) {
				editor.putInt(getString(R.string.prefs_tracking_settings), HIGH_RES);
				setSeekBarValuesByChoice(HIGH_RES);
			} else if (R.id.radioCustom  == checkedId) {
				editor.putInt(getString(R.string.prefs_tracking_settings), CUSTOM);
				setSeekBarValuesByChoice(CUSTOM);
			}
			// Committed before the bars are stored, since each storeSeekBarValuesInSettings call
			// uses a separate editor.
			editor.commit();
			storeSeekBarValuesInSettings(seekBarDistanceFilter);
			storeSeekBarValuesInSettings(seekBarRateLimit);
			storeSeekBarValuesInSettings(seekBarTrackingLimit);
			}
		};
			
			onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved before the preset check so that, if Custom becomes checked,
				// setSeekBarValuesByChoice(CUSTOM) reads back these just-stored positions and
				// leaves the bars where the user dropped them. Alarm volume is not part of the
				// match.
				storeSeekBarValuesInSettings(seekBar);
				// Positions equal to the DEFAULT_BATTERY_* or DEFAULT_HIGH_RES_* seek bar values
				// check that preset; any other positions check Custom.
				if (DEFAULT_BATTERY_DISTANCE_FILTER_VALUE == seekBarDistanceFilter.getProgress()
						&& DEFAULT_BATTERY_RATE_LIMIT_VALUE == seekBarRateLimit.getProgress()
						&& DEFAULT_BATTERY_TRACKING_LIMIT_VALUE == seekBarTrackingLimit.getProgress()) {
					// Checking a different radio runs onCheckedChangeListener, which sets the bars
					// to this preset's positions, already equal here, and saves them again.
					radioBattery.setChecked(true);
				}
				else if	(DEFAULT_HIGH_RES_DISTANCE_FILTER_VALUE == seekBarDistanceFilter.getProgress()
						&& DEFAULT_HIGH_RES_RATE_LIMIT_VALUE == seekBarRateLimit.getProgress()
						&& DEFAULT_HIGH_RES_TRACKING_LIMIT_VALUE == seekBarTrackingLimit.getProgress()) {
					radioHighRes.setChecked(true);
				}
				else {
					radioCustom.setChecked(true);
				}
			}

				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
		
				@Override 
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
					TimeUtil time;
					switch (seekBar.getId()){
					case R.id.seekBarAlarmVolume : {
						break;
					}
					case R.id.seekBarDistanceFilter : {
						// Example: position 2 shows DISTANCE_FILTER[2] followed by " m".
						int distanceFilter = getResources().getIntArray(R.array.DISTANCE_FILTER)[progress];
						textViewDistanceFilter.setText(distanceFilter + " m");
						break;
					}	
					case R.id.seekBarTrackingLimit : {
						// The array value goes through TimeUtil.convertMinutesToMinutesAndHours;
						// the label shows the hour count when it is above zero, otherwise the
						// minute count.
						time = TimeUtil.convertMinutesToMinutesAndHours(getResources().getIntArray(R.array.TRACKING_LIMIT)[progress]);
						String progressBarValue;
						if (time.getHours() > 0) {
							progressBarValue = time.getHours() + " m";
						}
						else {
							progressBarValue = time.getMinutes() + " s";
						}
						textViewTrackingLimit.setText(progressBarValue);
						break;
					}
					case R.id.seekBarRateLimit : {
						// Same conversion and label choice as the tracking limit, using
						// SERVER_RATE_LIMIT.
						time = TimeUtil.convertMinutesToMinutesAndHours(getResources().getIntArray(R.array.SERVER_RATE_LIMIT)[progress]);
						String progressBarValue;
						if (time.getHours() > 0) {
							progressBarValue = time.getHours() + " m";
						}
						else {
							progressBarValue = time.getMinutes() + " s";
						}
						textViewRateLimit.setText(progressBarValue);
						break;
					}
					}
					}
			};
	}
		
	/**
	 * Restores saved state on startup. The preset radio is checked first, which through
	 * onCheckedChangeListener moves and saves the tracking bars; the later steps then set each bar
	 * to its stored position. A bar is restored only when its array value key exists, yet the
	 * position is read from the separate seek bar key, defaulting to the Battery position.
	 */
	private void checkAndSetSeekBarValuesInSettings() {
		if (settings.contains(getString(R.string.prefs_tracking_settings))) {
			// A stored code other than the three presets checks no radio.
			int trackerSettings = settings.getInt(getString(R.string.prefs_tracking_settings), BATTERY);
			if (BATTERY == trackerSettings) {
				radioBattery.setChecked(true);
			} else if (HIGH_RES == trackerSettings) {
				radioHighRes.setChecked(true);
			} else if (CUSTOM == trackerSettings) {
				radioCustom.setChecked(true);
			}
		}
		if (settings.contains(getString(R.string.prefs_settings_alarm_volume))) {	
			// Alarm volume is restored from its own key, with 0 as the fallback.
			seekBarAlarmVolume.setProgress(settings.getInt(getString(R.string.prefs_settings_alarm_volume), 0));
		}
		/* 
		 * The seekbar position for the distance filter is stored in a different preference
		 * than the actual distance filter value that is used.
		 */
		if (settings.contains(getString(R.string.prefs_tracking_settings_distance_filter))) {
			seekBarDistanceFilter.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_distance_filter_seekbar_value), DEFAULT_BATTERY_DISTANCE_FILTER_VALUE));
		}
		/*
		 * Tracking limit value for seekbar is stored in different shared preferences than the actual
		 * value that is used.
		 */
		if (settings.contains(getString(R.string.prefs_tracking_settings_tracking_limit))) {
			seekBarTrackingLimit.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_tracking_limit_seekbar_value), DEFAULT_BATTERY_TRACKING_LIMIT_VALUE));
		}
		/*
		 * Rate limit value for seekbar is stored in different shared preferences than the actual
		 * value that is used. 
		 */
		if (settings.contains(getString(R.string.prefs_tracking_settings_rate_limit))) {
			seekBarRateLimit.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_rate_limit_seekbar_value), DEFAULT_BATTERY_RATE_LIMIT_VALUE));
		}
	}

	/**
	 * Moves all four bars to a preset: Battery and High resolution use the constants, while Custom
	 * reads the saved positions, falling back to Battery positions and volume 0 when a key is
	 * missing. Each position change refreshes its label through onProgressChanged; nothing is
	 * saved here.
	 */
	private void setSeekBarValuesByChoice(int choice) {
	
		switch(choice){
		case BATTERY: {
			seekBarAlarmVolume.setProgress(DEFAULT_BATTERY_ALARM_VALUE);
			seekBarDistanceFilter.setProgress(DEFAULT_BATTERY_DISTANCE_FILTER_VALUE);
			seekBarTrackingLimit.setProgress(DEFAULT_BATTERY_TRACKING_LIMIT_VALUE);
			seekBarRateLimit.setProgress(DEFAULT_BATTERY_RATE_LIMIT_VALUE);
			break;
		}
		case HIGH_RES: {
			seekBarAlarmVolume.setProgress(DEFAULT_HIGH_RES_ALARM_VALUE);
			seekBarDistanceFilter.setProgress(DEFAULT_HIGH_RES_DISTANCE_FILTER_VALUE);
			seekBarTrackingLimit.setProgress(DEFAULT_HIGH_RES_TRACKING_LIMIT_VALUE);
			seekBarRateLimit.setProgress(DEFAULT_HIGH_RES_RATE_LIMIT_VALUE);
			break;
		}
		case CUSTOM: {
			seekBarAlarmVolume.setProgress(settings.getInt(getString(R.string.prefs_settings_alarm_volume), 0));
			seekBarDistanceFilter.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_distance_filter_seekbar_value), DEFAULT_BATTERY_DISTANCE_FILTER_VALUE));
			seekBarTrackingLimit.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_tracking_limit_seekbar_value), DEFAULT_BATTERY_TRACKING_LIMIT_VALUE));
			seekBarRateLimit.setProgress(settings.getInt(getString(R.string.prefs_tracking_settings_rate_limit_seekbar_value), DEFAULT_BATTERY_RATE_LIMIT_VALUE));
			break;
		}
	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only LOGOUT with RESULT_OK is acted on: finishFromChild is called with the parent
		// activity and this screen finishes without a closing animation.
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case LOGOUT:
			if(resultCode == RESULT_OK) {	
				finishFromChild(getParent());
				finish();
				overridePendingTransition(0, 0);
			}
			break;
		}
	}
}

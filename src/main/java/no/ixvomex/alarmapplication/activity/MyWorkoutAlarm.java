/*
 * Lets the user start a workout alarm session and, while one is active, shows it with a map of the
 * current position. Each resume runs GetTrainingAlarm, and its outcome becomes a showDialog id
 * that onCreateDialog acts on. An existing alarm switches the ViewSwitcher to the session view and
 * starts the tracking or motion services. No alarm resets those flags, loads accepted kins through
 * LoadKins and then starts a location search. The send button checks kins, GPS and the message,
 * builds a slash-separated request in getNewTrainingAlarmData and posts it with
 * CreateTrainingAlarm, whose success triggers a fresh GetTrainingAlarm, while a WebView map page
 * reads the position through a JavaScript bridge and gets markers through runJavaScript.
 */
package no.ixvomex.alarmapplication.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadAlarmStates;
import no.ixvomex.alarmapplication.location.CurrentLocation;
import no.ixvomex.alarmapplication.location.CurrentLocation.LocationResult;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.objects.Kin.KinAcceptanceStatus;
import no.ixvomex.alarmapplication.objects.Kin.KinActivatedForAlarmStatus;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.TimeUtil;
import no.ixvomex.alarmapplication.utils.Util;

import org.json.simple.JSONArray;

/**
 * Workout alarm screen. Many showDialog ids here are used as commands. When onCreateDialog returns
 * null for an id, the platform caches nothing, so that case runs again on every showDialog call;
 * ids that build a real dialog are cached, and their case runs only when the dialog is first
 * created.
 */
@SuppressLint("ResourceAsColor")
@SuppressWarnings("deprecation")
public class MyWorkoutAlarm extends BaseActivity {
	private static final String TAG = MyWorkoutAlarm.class.getSimpleName();
	/**
	 * Child indices of the ViewSwitcher: 1 is the active session view, and 0 is the settings form
	 * shown when no alarm exists.
	 */
	private static final int WORKOUT_SESSION = 1;
	private static final int SETTINGS = 0;
	private InputMethodManager inputMethodManager;
	private EditText editCommentText;
	private EditText editLocationText;
	private ListView listViewKins;
	/**
	 * Static so the static nested LoadKins can clear and fill it; it is replaced on every
	 * onCreate.
	 */
	private static KinsActivatedAdapter adapterKinList;
	/**
	 * Count of kins ticked in the list. Row clicks change it, LoadKins resets it to 0 together
	 * with the list, and onClick refuses to send while it is 0.
	 */
	private int numberOfActivatedKins = 0;
	/**
	 * Comment text sent to kins, after newlines become spaces, slashes are removed and the ends
	 * are trimmed.
	 */
	private String infoText = "";
	private SharedPreferences pushSettings;
	private CheckBox checkbox_activate_motion_alarm;
	private CheckBox checkbox_share_your_gps_position;
	/**
	 * Minute values the seek bar can select, indexed by its progress.
	 */
	private ArrayList<Integer> alMinutesInTimeAlarm;
	/**
	 * Duration picked on the seek bar. It is updated only when the user lifts the finger, and it
	 * is read when the request string is built.
	 */
	private TimeUtil alarmDuration;
	private Animation animation;
	private int[] listItemBackground = new int[] {R.drawable.list_background_1, R.drawable.list_background_2};
	private ViewSwitcher viewSwitcher;
	private SharedPreferences sharedPreference;
	ViewStub stub;
	/**
	 * Alarm from the last successful GetTrainingAlarm; static because that task is a static nested
	 * class and writes it directly.
	 */
	private static Alarm trainingAlarm;
	private LocationManager mlocManager;
	/**
	 * Current location search. It is cancelled and replaced whenever a new search starts, so only
	 * one timer runs at a time.
	 */
	private CurrentLocation myLocation;
	/**
	 * Last fix passed to locationSearchCompleted. It stays null until a fix is found and is reset
	 * by the GPS button; sending with GPS sharing or the motion alarm on needs it.
	 */
	private Location userLocation;
	/**
	 * Activity-local ids passed to showDialog, which onCreateDialog treats as commands rather than
	 * dialogs.
	 */
	public final static int
		NO_WORKOUT_ALARM = 100,
		WORKOUT_ALARM_ON = 200;
	
	// Map view
	private boolean isMapLoaded;
	private WebView mWebView;
	private FrameLayout mWebContainer;
	private View mLoadingSpinner;
	private TextView mErrorMessage;
	private ImageView mPositionImage;
	
	// Buttons
	private Button button_message_done;

	/**
	 * Builds the settings form: inflates the stub content, adds a header and footer to the kin
	 * list, applies fonts, installs the empty kin adapter and prepares the duration seek bar. No
	 * data is loaded here; onResume starts that.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stub's layout is set before inflating, and every later findViewById in this method
		// depends on the inflated content.
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.register_workout_alarm);
		stub.inflate(); // Must call inflate!
		
		setTitle(R.string.workout);
		setHomeIcon(R.drawable.ic_home_workout);
		setActionBarIcon(R.id.action_training);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwither_content);
		
		pushSettings = getSharedPreferences(getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
		sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
		
		mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		listViewKins = (ListView) findViewById(R.id.register_alarm_listview_choose_kin);
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.register_workout_alarm_header, null);
		View footer = inflater.inflate(R.layout.training_alarm_set_footer, null);
		// Header and footer are added before setAdapter, which older list views require.
		listViewKins.addHeaderView(header, null, false);
		listViewKins.addFooterView(footer, null, false);
		listViewKins.setDivider(null);
		listViewKins.setDividerHeight(0);

		TextView textview_activity_set_time = (TextView) findViewById(R.id.textview_activity_set_time);
		textview_activity_set_time.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		TextView text_view_training_alarm_seekbar_time = (TextView) findViewById(R.id.text_view_training_alarm_seekbar_time);
		text_view_training_alarm_seekbar_time.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		TextView textview_activity_function = (TextView) findViewById(R.id.textview_activity_function);
		textview_activity_function.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		TextView textview_message_to_kins = (TextView) findViewById(R.id.textview_message_to_kins);
		textview_message_to_kins.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		TextView textview_choose_kins = (TextView) findViewById(R.id.textview_choose_kins);
		textview_choose_kins.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		TextView textview_my_gps_position = (TextView) findViewById(R.id.textview_my_gps_position);
		textview_my_gps_position.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		Button button_gps_postion = (Button) findViewById(R.id.button_gps_postion);
		button_gps_postion.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		button_message_done = (Button) findViewById(R.id.button_message_done);
		button_message_done.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		animation = AnimationUtils.makeInAnimation(this, false);
		animation.setDuration(300);
		
		editCommentText = (EditText) findViewById(R.id.edittext_info_to_kins);
		editCommentText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		// The comment field starts unfocusable, so the keyboard stays hidden until the field's
		// click case in onClick calls setEditTextFocus(true).
		setEditTextFocus(false);
		// The done button is visible only while the comment field holds focus; pressing it clears
		// focus through setEditTextFocus(false).
		editCommentText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					button_message_done.setVisibility(View.VISIBLE);
				} else {
					button_message_done.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		editLocationText = (EditText) findViewById(R.id.edittext_where_am_i);
		editLocationText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));		
		editLocationText.setVisibility(View.GONE);

		TextView textview_activate_vibration_alarm = (TextView) findViewById(R.id.textview_activate_vibration_alarm);
		textview_activate_vibration_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		TextView textview_share_your_gps_position = (TextView) findViewById(R.id.textview_share_your_gps_position);
		textview_share_your_gps_position.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		checkbox_activate_motion_alarm = (CheckBox) findViewById(R.id.checkbox_activate_vibration_alarm);
		checkbox_share_your_gps_position = (CheckBox) findViewById(R.id.checkbox_share_your_gps_position);

		// Starts with an empty list; LoadKins fills it when no alarm is active.
		adapterKinList = new KinsActivatedAdapter(this, R.layout.list_kins_row, new ArrayList<Kin>());
		listViewKins.setAdapter(adapterKinList);

		setUpTimeAlarmSeekBar();
	}

	@Override
	public void onStart() {
		super.onStart();
		sendView("Training Alarm");
	}

	/**
	 * Fetches the workout alarm on every resume, so returning to the screen decides again between
	 * the session view and the settings form. When offline, only the no-connection dialog appears.
	 */
	protected void onResume() {
		super.onResume();
		if (ConnectionUtils.isOnline(this)) {
			GetTrainingAlarm getTrainingAlarmTask = new GetTrainingAlarm(this, TAG);
			getTrainingAlarmTask.execute();
		} else{
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
		}
	}

	/**
	 * Switches to the session view, shows when the alarm was set, loads the map into the session
	 * container and starts the services that the stored "tracking" and "motion" flags ask for. It
	 * runs from the AppDialog.NO_DIALOG case after GetTrainingAlarm succeeds.
	 */
	private void setUpWorkoutSessionView() {
		TextView text_view = ((TextView) findViewById(R.id.textview_workout_text));
		text_view.setText(getText(R.string.workout_function_is_activated) + "\n" + Util.getDateFormat(trainingAlarm.getAlarmTime(), false));
		viewSwitcher.setOutAnimation(MyWorkoutAlarm.this, R.anim.push_left_out);
        viewSwitcher.setInAnimation(MyWorkoutAlarm.this, R.anim.push_left_in);
        viewSwitcher.setDisplayedChild(WORKOUT_SESSION);
		// Each view has its own map container, so the WebView references are bound again here.
		setupWebView(R.id.webview_container2);
		SharedPreferences.Editor prefEditor = this.sharedPreference.edit();
		// Services start only when they are not already running, so a resume during a session does
		// not restart them.
		if (this.sharedPreference.getBoolean("tracking", false)) {
			if (!TrackingService.IsRunning) {
				startService(new Intent(this, TrackingService.class));
			}
		}
		if (this.sharedPreference.getBoolean("motion", false)) {
			if (!MotionService.IsRunning) {
				// The motion state flags are reset only when MotionService starts fresh, so a
				// running session's state is left untouched; all of them go out in the single
				// commit below.
				prefEditor.putBoolean("isLocationChanged", true);
				prefEditor.putBoolean("isBuzzing", false);
				prefEditor.putBoolean("finishingBuzzing", false);
				prefEditor.putBoolean("motion_alarm_triggered", false);
				prefEditor.putBoolean("motion_alarm_not_buzzed", true);
				startService(new Intent(this, MotionService.class));
			}
		}
		prefEditor.commit();
	}

	/**
	 * Fills the duration table and wires the seek bar to it. The table has 40 entries: 5 to 60 in
	 * steps of 5 (indices 0 to 11), 75 to 120 in steps of 15 (12 to 15), 150 to 240 in steps of 30
	 * (16 to 19) and 300 to 1440 in steps of 60 (20 to 39).
	 */
	private void setUpTimeAlarmSeekBar() {
		alarmDuration = new TimeUtil(0, 5);
		alMinutesInTimeAlarm = new ArrayList<Integer>();
		int i;	
		for(i=5;i<=60;i+=5) {
			alMinutesInTimeAlarm.add(i);
		}
		for(i=75;i<=120;i+=15) {
			alMinutesInTimeAlarm.add(i);
		}
		for(i=150;i<=240;i+=30) {
			alMinutesInTimeAlarm.add(i);
		}
		for(i=300;i<=1440;i+=60) {
			alMinutesInTimeAlarm.add(i);
		}

		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar_workout_alarm_time);
		// The maximum is the last index, 39, so every progress value maps to a table entry.
		seekBar.setMax(alMinutesInTimeAlarm.size()-1);
		// Index 11 is 60 minutes, the default. alarmDuration and the label are set by hand here
		// because the listener is not attached yet, so this setProgress fires no callback.
		seekBar.setProgress(11);
		alarmDuration = TimeUtil.convertMinutesToMinutesAndHours(alMinutesInTimeAlarm.get(11));
		String defaultText = "1" + getString(R.string.time_hour);
		((TextView) findViewById(R.id.text_view_training_alarm_seekbar_time)).setText(defaultText);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The duration is stored only when the drag ends; the label below follows every
				// change.
				alarmDuration = TimeUtil.convertMinutesToMinutesAndHours(alMinutesInTimeAlarm.get(seekBar.getProgress()));
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				TimeUtil time = TimeUtil.convertMinutesToMinutesAndHours(alMinutesInTimeAlarm.get(progress));
				String text;
				// The label format depends on the table layout. Indices 0 to 10 are whole minutes
				// (5 to 55), 11 is one hour, and 15, 17 and 19 upward are whole hours (120, 180,
				// 240 and more). Indices 12 to 14, 16 and 18 mix hours and minutes; for example,
				// index 12 is 75 minutes, shown as hours and minutes. Changing the table means
				// changing these indices.
				if (progress <= 10) {
					text = (time.getMinutes() + " " + getString(R.string.time_minute));
				} else if (progress==11) {
					text = (time.getHours() + " " + getString(R.string.time_hour));
				} else if (progress==15 || progress==17 || progress>=19) {
					text = (time.getHours() + " " + getString(R.string.time_hours));
				} else {
					text = (time.getHours() + getString(R.string.time_hour_short) + ", " + time.getMinutes() + getString(R.string.time_minute_short));
				}
				((TextView) findViewById(R.id.text_view_training_alarm_seekbar_time)).setText(text);
			}
		});
	}

	/**
	 * Dispatches clicks by view id for the form buttons, the checkboxes and the comment field.
	 */
	public void onClick(View v) {
		
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		switch (v.getId()) {

		case R.id.button_send_request:
			// Sending checks in this order: at least one kin ticked, the GPS provider on when
			// sharing position, and a found location when sharing or the motion alarm is on. With
			// both boxes off, no location fix is needed.
			if (numberOfActivatedKins == 0) {
				showDialog(AppDialog.MESSAGE_DIALOG_SET_ALARM);
			} else if (checkbox_share_your_gps_position.isChecked() && !mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
			}
			else if ((!checkbox_activate_motion_alarm.isChecked() && !checkbox_share_your_gps_position.isChecked()) || userLocation != null) {
				infoText = editCommentText.getText().toString();
				// Slashes are stripped because the message becomes one slash-separated segment of
				// the request built in getNewTrainingAlarmData, and newlines become spaces.
				// Example: "run/5k\nnow" becomes "run5k now".
				infoText = Util.replace(infoText, "\n", " ");
				infoText = Util.replace(infoText, "/", "");
				infoText = infoText.trim();
				// A message that is blank after cleanup is rejected and the field is cleared.
				if (infoText.equals("") || infoText.matches("\\s*")) {
					Toast.makeText(getBaseContext(), R.string.training_message_empy, Toast.LENGTH_LONG).show();
					editCommentText.setText("");
				} else {
					// The request uses the coordinates stored in the user-info preferences, not
					// userLocation. When they are missing, a new location search starts and
					// nothing is sent until send is pressed again.
					String longitude = sharedPreference.getString("longitude", null);
					String latitude = sharedPreference.getString("latitude", null);	
					if ((longitude!=null)&&(latitude!=null)) {
						if (ConnectionUtils.isOnline(getApplicationContext())) {
							// The push registration key must exist, since it is one of the
							// request's segments.
							String puchId = pushSettings.getString("no.redrock.ixvomex.registration_key", null);
							if (puchId == null) {
								showDialog(AppDialog.getErrorDialog(ErrorMessages.NO_TOKEN_ID));
							} else {
								CreateTrainingAlarm createTrainingAlarm = new CreateTrainingAlarm(this, TAG, getNewTrainingAlarmData());
								createTrainingAlarm.execute();
							}
						} else {
							showDialog(AppDialog.MESSAGE_NO_CONNECTION);
						}
					} else {
						Toast.makeText(getBaseContext(), R.string.location_data_contains_error, Toast.LENGTH_LONG).show();
						if (myLocation != null) {
							myLocation.cancelTimer();
						}
						myLocation = new CurrentLocation();
						mLoadingSpinner.setVisibility(View.VISIBLE);
						if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
							mLoadingSpinner.setVisibility(View.GONE);
							showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
						}
					}
				}
			} else {
				showDialog(AppDialog.MESSAGE_NO_LOCATION_DEVICE_AVAILABLE);
			}
			
			break;
		
		case R.id.button_alarm_off:
			// Asks the server to disable the current alarm, identified by trainingAlarm's id.
			new LoadAlarmStates(this, TAG + "no_extra", trainingAlarm.getAlarmId(), AppConfig.URI_DISABLE_ALARM).execute();
			break;
			
		case R.id.checkbox_activate_vibration_alarm:
			// Ticking either option while the GPS provider is off shows the GPS dialog and unticks
			// the box again.
			if (checkbox_activate_motion_alarm.isChecked() && !mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				checkbox_activate_motion_alarm.setChecked(false);
			}else {
				checkbox_activate_motion_alarm.setChecked(checkbox_activate_motion_alarm.isChecked());
			}
			break;
			
		case R.id.checkbox_share_your_gps_position:
			if (checkbox_share_your_gps_position.isChecked() && !mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				checkbox_share_your_gps_position.setChecked(false);
			}else {
				checkbox_share_your_gps_position.setChecked(checkbox_share_your_gps_position.isChecked());
			}
			
			break;
			
		case R.id.button_info_about_activate_motion_alarm:
			alertBox.setIcon(R.drawable.ic_home).setTitle(R.string.title_motion).setMessage(R.string.info_message_about_motion_tracking)
			.setPositiveButton(android.R.string.ok, null).create().show();

			break;
			
		case R.id.button_info_about_share_your_gps_position:
			alertBox.setIcon(R.drawable.ic_home).setTitle(R.string.title_gps_sharing).setMessage(R.string.info_message_about_gps_sharing)
			.setPositiveButton(android.R.string.ok, null).create().show();

			break;
			
		// Restarts the location search: any pending timer is cancelled, the old fix is dropped and
		// only the spinner shows. If the search cannot start, only the error message remains; on
		// success, locationResult passes the fix to locationSearchCompleted.
		case R.id.button_gps_postion:
			if (myLocation != null) {
				myLocation.cancelTimer();
			}
			userLocation = null;
			myLocation = new CurrentLocation();
			setMapViewComponents(true, false, false, false);
			if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				setMapViewComponents(false, false, true, false);
			}
			break;
			
		case R.id.button_message_done:
			setEditTextFocus(false);
			break;
			
		case R.id.edittext_info_to_kins:
			setEditTextFocus(true);
			break;
		}
	}
	
	/**
	 * Switches the comment field between editable and inert. The focusable flags change together
	 * with the keyboard, so the field cannot take focus again by itself once editing ends, and the
	 * focus listener then hides the done button.
	 */
	public void setEditTextFocus(boolean isFocused) {

		editCommentText.setCursorVisible(isFocused);
		editCommentText.setFocusable(isFocused);
		editCommentText.setFocusableInTouchMode(isFocused);

		if (isFocused) {
			editCommentText.requestFocus();
			inputMethodManager.showSoftInput(editCommentText, InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.hideSoftInputFromWindow(editCommentText.getWindowToken(), 0);
		}
	}

	/**
	 * Builds the slash-separated request path. It holds the account fields and country code from
	 * preferences, the duration as hours:minutes, the push key, the stored longitude and latitude,
	 * the message, a fixed alarm name and the JSON array of ticked kin ids. It ends with flags for
	 * alarm, position sharing, platform and motion sensor. CreateTrainingAlarm passes the result
	 * through AppConfig.getAddAlarmRequest before sending.
	 */
	private String getNewTrainingAlarmData() {

		JSONArray jsonAlarmKins = new JSONArray();
		Kin kin;
		
		// Only kins marked ACTIVATED by a row click are included, and their ids are serialised as
		// one JSON array segment.
		for (int i = 0; i < adapterKinList.getCount(); i++) {
			kin = adapterKinList.getItem(i);
			if (kin.getActivatedStatus() == KinActivatedForAlarmStatus.ACTIVATED) {
				jsonAlarmKins.add(kin.getKinId());
			}
		}
		// Hours and minutes are joined without padding: a TimeUtil of 1 hour and 15 minutes gives
		// "1:15", and one of 2 hours and 0 minutes gives "2:0".
		String durationTime = Integer.toString(alarmDuration.getHours()) + ":" + Integer.toString(alarmDuration.getMinutes());
		String isAlarm = "1";
		String isMotionSensor;
		
		if (checkbox_activate_motion_alarm.isChecked()) {
			
			isMotionSensor = "1";
		}
		else {
			
			isMotionSensor = "0";
		}
		String sharePositionFlag;
		
		if (checkbox_share_your_gps_position.isChecked()) {
			

			sharePositionFlag = "1";
		}
		else {
			
			sharePositionFlag = "0";
		}
		String SLASH = "/";
		
		// Segments are identified only by position, so adding or removing one shifts every later
		// segment.
		StringBuilder uriTrainingALarmRequest = new StringBuilder().append(AppConfig.URI_ADD_TRAINING_ALARM)
		.append(sharedPreference.getString("username", "")).append(SLASH)
		.append(sharedPreference.getString("password", "")).append(SLASH)
		.append(sharedPreference.getString("country_code", "")).append(SLASH)
		.append(durationTime).append(SLASH)
		.append(pushSettings.getString("no.redrock.ixvomex.registration_key", " ")).append(SLASH)
		.append(sharedPreference.getString("longitude", "")).append(SLASH)
		.append(sharedPreference.getString("latitude", "")).append(SLASH)
		.append(infoText + " ").append(SLASH)
		// Alarm name
		.append("Alarm 1").append(SLASH)
		.append(jsonAlarmKins.toString())
		.append(SLASH).append(isAlarm)
		.append(SLASH).append(sharePositionFlag)
		.append(SLASH).append(AppConfig.PLATFORM)
		.append(SLASH).append(isMotionSensor);
		
		return uriTrainingALarmRequest.toString();
	}

	/**
	 * List adapter for kins whose rows toggle selection. Rows reuse a view holder, and the clicked
	 * Kin is read from the view's tag, so a recycled row's listener acts on the item currently
	 * bound to it.
	 */
	class KinsActivatedAdapter extends ArrayAdapter<Kin> {
		public KinsActivatedAdapter(Context context, int textViewResourceId, ArrayList<Kin> objects) {
			super(context, R.layout.list_item_register_alarm_activate_kin, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflator = getLayoutInflater();
				convertView = inflator.inflate(R.layout.list_item_register_workout_alarm_activate_kin, null);
				holder = new ViewHolder();
				holder.kin = ((CheckedTextView) convertView.findViewById(R.id.list_text_name));
				holder.kin.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A toggle updates the Kin's selected flag, its activated status and the activity
			// counter together. getNewTrainingAlarmData reads the status, and onClick reads the
			// counter.
			holder.kin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Kin kin = (Kin) v.getTag();

					if (kin.isSelected()) {
						kin.setActivatedStatus(KinActivatedForAlarmStatus.DEACTIVATED);
						numberOfActivatedKins--;
						((CheckedTextView) v).setChecked(false);
						kin.setSelected(false);
					} else {
						kin.setSelected(true);
						((CheckedTextView) v).setChecked(true);
						kin.setActivatedStatus(KinActivatedForAlarmStatus.ACTIVATED);
						numberOfActivatedKins++;
					}
				}
			});
			// Tag, text and checked state are bound again on every call, since a recycled row
			// still carries the previous item.
			holder.kin.setTag(getItem(position));
			holder.kin.setText(getItem(position).getName());
			holder.kin.setChecked(getItem(position).isSelected());

			// Odd positions use the second background and even positions the first, giving
			// alternating rows.
			if ((position & 1) == 1) {
				convertView.setBackgroundDrawable(getResources().getDrawable(listItemBackground[1]));
			} else {
				convertView.setBackgroundDrawable(getResources().getDrawable(listItemBackground[0]));
			}
			return convertView;
		}

		class ViewHolder {
			CheckedTextView kin;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back while editing only ends the edit and hides the keyboard; the event is consumed, so
		// the screen is not left.
		if (keyCode == KeyEvent.KEYCODE_BACK && editCommentText.hasFocus()) {
			setEditTextFocus(false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back always returns to HomeActivity, clearing the activities above it, without a
		// transition animation, and finishes this screen.
		Intent intent = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * Sends the create request off the UI thread. The context must be an Activity, since the
	 * progress dialog is shown and removed through it. Encoding and URI failures both end as
	 * ErrorMessages.URI_EXCEPTION without any network call.
	 */
	static class CreateTrainingAlarm extends AsyncTask<Void, Void, Integer> {
		private Context mContext;
		private String mTAG;
		String mAddAlarmRequest;

		public CreateTrainingAlarm(Context context, String TAG, String addAlarmRequest) {
			mContext = context;
			mTAG = TAG;
			mAddAlarmRequest = addAlarmRequest;
		}

		@Override
		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			String uriRegisterRequest;
			try {
				uriRegisterRequest = AppConfig.getAddAlarmRequest(mAddAlarmRequest);
			} catch (UnsupportedEncodingException e) {
				return ErrorMessages.URI_EXCEPTION;
			}
			URI uri;
			try {
				uri = AppConfig.getUri(uriRegisterRequest);
			} catch (URISyntaxException e) {
				return ErrorMessages.URI_EXCEPTION;
			}
			return ResponsHelper.getStatusRequest(mContext, uri, mTAG);
		}

		@Override
		protected void onPostExecute(Integer result) {
			((Activity) mContext).removeDialog(AppDialog.PROGRESS_DIALOG_ID);
			// Success shows SHOW_WORKOUT_ALARM, whose onCreateDialog case stores the chosen
			// options and fetches the alarm again; other codes go to AppDialog.getErrorDialog.
			if (result == ErrorMessages.OK) {
				((Activity) mContext).showDialog(AppDialog.SHOW_WORKOUT_ALARM);
			} else {
				((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
			}
		}
	}

	/**
	 * Fetches the user's workout alarm. The response is a SparseArray keyed by status: key 2 holds
	 * the alarm list; otherwise the first key is the status, and 3 (no alarm) and 4 (missing JSON
	 * tag) are translated to ErrorMessages codes. publishProgress stores the first alarm on the UI
	 * thread before onPostExecute runs.
	 */
	static class GetTrainingAlarm extends AsyncTask<Void, ArrayList<?>, Integer> {
		private String mTAG;
		private Context mContext;
		private static final Integer ALARMS_FROM_JSON_ARRAY = 2;
		private static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY = 3;
		private static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;

		public GetTrainingAlarm(Context context, String TAG) {
			mTAG = TAG;
			mContext = context;
		}

		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		protected Integer doInBackground(Void... params) {

			String urlGetAlarmList;
			Integer resultStatus = 0;

			try {
				urlGetAlarmList = AppConfig.getLoadRequest(mContext, AppConfig.URI_GET_WORKOUT_ALARM);
			} catch (UnsupportedEncodingException e) {
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}
			URI uri;
			try {
				uri = AppConfig.getUri(urlGetAlarmList);
			} catch (URISyntaxException e) {
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}
			SparseArray<ArrayList<?>> returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList(mContext, uri, mTAG + " update");
			ArrayList<?> alarmList = returnStatusAlarmList.get(ALARMS_FROM_JSON_ARRAY, null);

			if (alarmList != null) {
				publishProgress(alarmList);
				resultStatus = ErrorMessages.OK;
			} else {
				// With no list present, this relies on the array holding at least one entry.
				resultStatus = returnStatusAlarmList.keyAt(0);
				if (resultStatus == ALARMS_FROM_JSON_ARRAY_EMPTY) {
					resultStatus = ErrorMessages.NO_WORKOUT_ALARM; // No Alarms.
				} else if (resultStatus == ALARMS_FROM_JSON_ARRAY_MISSING_TAG) {
					resultStatus = ErrorMessages.MISSING_JSON_TAG;
				}
			}
			return resultStatus;
		}

		@SuppressWarnings("unchecked")
		protected void onProgressUpdate(ArrayList<?>... values) {
			// Only the first alarm is kept, and the list is cleared afterwards.
			ArrayList<Alarm> alarms = (ArrayList<Alarm>) values[0];

			if (!alarms.isEmpty()) {
				trainingAlarm = alarms.get(0);
			}
			if (alarms != null) {
				alarms.clear();
			}
		}

		/**
		 * Maps the outcome to a showDialog id. OK shows NO_DIALOG, which saves the alarm id and
		 * opens the session view; a missing alarm shows the activity's own NO_WORKOUT_ALARM, which
		 * brings up the settings form. The instanceof check keeps a non-activity context from
		 * being cast.
		 */
		protected void onPostExecute(Integer result) {
			if (mContext instanceof Activity) {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
				// Result: 1 if trainingAlarm exist and -11 if one hasn't been
				// created.
				if (result == ErrorMessages.OK) {
					((Activity) mContext).showDialog(AppDialog.NO_DIALOG);
				} else if (result == ErrorMessages.NO_WORKOUT_ALARM) {
					((Activity) mContext).showDialog(NO_WORKOUT_ALARM);
				} else {
					((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
				}
			}
		}
	}

	/**
	 * Loads kins for the settings form. onPreExecute empties the adapter and the counter on the UI
	 * thread, so counting starts from zero, and only ACCEPTED kins are added. Success shows
	 * WORKOUT_ALARM_ON, which starts a location search for the map.
	 */
	static class LoadKins extends AsyncTask<Void, ArrayList<?>, Integer> {
		private Context mContext;
		String mTAG;
		private static final Integer KINS_JSON_ARRAY_ = 0;

		public LoadKins(Context context, String TAG) {
			mContext = context;
			mTAG = TAG;
		}

		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
			if (adapterKinList != null) {
				adapterKinList.clear();
			}
			((MyWorkoutAlarm) mContext).numberOfActivatedKins = 0;
		}

		@SuppressWarnings("unchecked")
		protected void onProgressUpdate(ArrayList<?>... values) {
			ArrayList<Kin> kins = (ArrayList<Kin>) values[0];
			for (Kin kin : kins) {
				if (kin.getAcceptanceStatus() == KinAcceptanceStatus.ACCEPTED) {
					if (adapterKinList != null) {
						adapterKinList.add(kin);
					}
				}
			}
		}

		protected Integer doInBackground(Void... params) {
			String urlLoadKinsRequest;
			Integer resultStatus = 0;
			try {
				urlLoadKinsRequest = AppConfig.getLoadRequest(mContext, AppConfig.URI_GET_KINS_PATH);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}

			URI uri;
			try {
				uri = AppConfig.getUri(urlLoadKinsRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}
			SparseArray<ArrayList<?>> returnStatusKinList = ResponsHelper.getStatusRequestArrayList(mContext, uri, mTAG);

			// Key 0 holds the kin list; otherwise the first key is the status code.
			ArrayList<?> kinList = returnStatusKinList.get(KINS_JSON_ARRAY_, null);

			if (kinList != null) {
				publishProgress(kinList);
				resultStatus = ErrorMessages.OK;
			} else {
				resultStatus = returnStatusKinList.keyAt(0);
			}
			return resultStatus;
		}

		protected void onPostExecute(Integer result) {
			// Every dialog call is wrapped, so exceptions, such as dismissing a progress dialog
			// that was never shown, are ignored instead of ending the task.
			try{
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			}catch(Exception e){}
			if (result == ErrorMessages.OK) {
				try{
					((Activity) mContext).showDialog(WORKOUT_ALARM_ON);
				}catch(Exception e){}
			} else {
				try{
					((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
				}catch(Exception e){}
			}
		}
	}

	/**
	 * Cancels a pending location search when the screen leaves the foreground. When no alarm
	 * exists, the chain started in onResume runs a new search.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (myLocation != null) {
			myLocation.cancelTimer();
		}
	}

	/**
	 * Builds dialogs and runs command ids. Only PROGRESS_DIALOG_ID, MESSAGE_DIALOG_SET_ALARM,
	 * MESSAGE_ALARM_DISABLED and the default case return a dialog; the other cases do their work
	 * and return null, so they run again on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		switch (id) {

		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog(this);
			break;

		case AppDialog.MESSAGE_DIALOG_SET_ALARM:

			alertBox.setTitle(getString(R.string.error_message));
			alertBox.setMessage(getString(R.string.error_message_set_alarm_at_least_one_kin));
			// OK opens the kin list screen only when the adapter holds no kins at all; otherwise
			// it just closes.
			alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					if (adapterKinList.getCount() == 0) {
						Intent intent = new Intent(MyWorkoutAlarm.this, ListKinsActivity.class);
						startActivity(intent);
						overridePendingTransition(0, 0);
						dialogInterface.dismiss();
					} else {
						dialogInterface.dismiss();
					}
				}
			});
			dialog = alertBox.create();
			break;

		// Saves the tracking and motion flags for setUpWorkoutSessionView to read, then fetches
		// the alarm again. An unticked option leaves its stored flag as it was, which
		// NO_WORKOUT_ALARM sets to false.
		case AppDialog.SHOW_WORKOUT_ALARM:

			boolean useTracking = checkbox_share_your_gps_position.isChecked();
			boolean useMotion = checkbox_activate_motion_alarm.isChecked();
			if (useTracking || useMotion) {
				SharedPreferences.Editor prefEditor = this.sharedPreference.edit();
				if (useTracking) {
					prefEditor.putBoolean("tracking", true);
				}
				if (useMotion) {
					prefEditor.putBoolean("motion", true);
				}
				prefEditor.commit();
			}

			GetTrainingAlarm newAlarms = new GetTrainingAlarm(this, TAG);
			newAlarms.execute();
			break;

		// This case returns a real dialog that is cached by id, so the LoadKins start here runs
		// when the dialog is first created. OK fetches the alarm again.
		case AppDialog.MESSAGE_ALARM_DISABLED:

			new LoadKins(this, TAG).execute();
			alertBox.setTitle(getString(R.string.message));
			alertBox.setMessage(getString(R.string.alarm_deactivated_text));
			alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					GetTrainingAlarm newAlarm = new GetTrainingAlarm(MyWorkoutAlarm.this, TAG);
					newAlarm.execute();
				}
			});
			dialog = alertBox.create();
			break;

		// No active alarm: clears both service flags, loads kins and shows the settings form with
		// its own map container.
		case NO_WORKOUT_ALARM:
			SharedPreferences.Editor prefEditor = this.sharedPreference.edit();
			prefEditor.putBoolean("tracking", false);
			prefEditor.putBoolean("motion", false);
			prefEditor.commit();
			
			new LoadKins(this, TAG).execute();
			viewSwitcher.setDisplayedChild(SETTINGS);
			setupWebView(R.id.webview_container);
			break;

		// Starts a location search once kins have loaded, cancelling any pending one; if the
		// search cannot start, the GPS dialog shows.
		case WORKOUT_ALARM_ON:
			if (myLocation != null) {
				myLocation.cancelTimer();
			}
			myLocation = new CurrentLocation();
			mLoadingSpinner.setVisibility(View.VISIBLE);
			if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
				mLoadingSpinner.setVisibility(View.GONE);
				showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
			}
			break;
			
		// Stores the alarm id in preferences and opens the session view; reached through
		// GetTrainingAlarm's OK result.
		case AppDialog.NO_DIALOG:		
			SharedPreferences.Editor prefEditor2 = sharedPreference.edit();
			prefEditor2.putString("training_alarm_id", trainingAlarm.getAlarmId());
			prefEditor2.commit();
			setUpWorkoutSessionView();
			break;

		case AppDialog.OK:

			break;
			
		// Places a marker at the coordinates stored in preferences; a value of "0" counts as no
		// fix and prompts for GPS.
		case AppDialog.UPDATED_LOCATION_DATA:
			mLoadingSpinner.setVisibility(View.GONE);
			String longitude = sharedPreference.getString("longitude", null);
			String latitude = sharedPreference.getString("latitude", null);
			if ((longitude != null) && (latitude != null)) {
				if (longitude.equals("0") || latitude.equals("0")) {
					showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				} else {
					runJavaScript("showLocationByLatLon(" + latitude + "," + longitude + ");");
				}
			} else {
				Toast toast = Toast.makeText(getBaseContext(), getString(R.string.position_data_missing), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;

		// Any other id is built by AppDialog.
		default:
			dialog = AppDialog.showDialog(this, id);
			break;
			
		}
		return dialog;
	}
	
	/**
	 * Setup and initiate web view.
	 * 
	 * @param resourceId the resource ID for the container that holds the web view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(int resourceId) {
	
		// Cleared first, so the new page's onPageFinished decides whether the map shows.
		isMapLoaded = false;
	
		// Find views by id
		mWebContainer = (FrameLayout) findViewById(resourceId);
		// Spinner, map, image and message are looked up inside the given container, since the
		// session and settings views each hold their own copies.
		mLoadingSpinner = mWebContainer.findViewById(R.id.loading_spinner);
		mWebView = (WebView) mWebContainer.findViewById(R.id.mapview);
		mPositionImage = (ImageView) mWebContainer.findViewById(R.id.imageView1);
		mErrorMessage = (TextView) mWebContainer.findViewById(R.id.error_message);
	
		// Set web view clients
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
	
		// Configure and load the map once the current UI work is done
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				// Enable JavaScript for the map page
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
				mWebView.getSettings().setAppCacheEnabled(true);
	
				// Add a JavaScriptInterface to communicate with the map
				mWebView.addJavascriptInterface(new JavaScriptInterface(), "ixvomex");
	
				// Load map URL
				mWebView.loadUrl(AppConfig.MAP_URL);
			}
		});
	}
	
	/**
	 * Methods that page script calls, which run on a WebView thread rather than the UI thread.
	 * Both read userLocation and return "0" until a fix exists.
	 */
	public class JavaScriptInterface {
	
		/**
		 * Get latitude of users current location.
		 * 
		 * @return latitude as a string, returns "0" if location data is missing
		 */
		public String getLatitude() {
			return (userLocation==null) ? "0" : Double.toString(userLocation.getLatitude());
		}
	
		/**
		 * Get longitude of users current location.
		 * 
		 * @return longitude as a string, returns "0" if location data is missing
		 */
		public String getLongitude() {
			return (userLocation==null) ? "0" : Double.toString(userLocation.getLongitude());
		}	
	}
	
	/**
	 * Run java script code in WebView.
	 * 
	 * @param code java script code to run
	 */
	private void runJavaScript(String code) {
		// Runs the code by loading a javascript: URL into the current page.
		mWebView.loadUrl("javascript:" + code);
	}
	
	/**
	 * Set map view child views, their states and visibility.
	 * 
	 * @param progressVisible visibility of progress spinner
	 * @param mapVisible visibility of map view
	 * @param messageVisible visibility of message field
	 * @param imageVisible visibility of position image
	 */
	private void setMapViewComponents(boolean progressVisible, boolean mapVisible, boolean messageVisible, boolean imageVisible) {
		// Example: after a successful search with the page loaded, (false, true, false, true)
		// shows only the map and the position image.
		mLoadingSpinner.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
		mWebView.setVisibility(mapVisible ? View.VISIBLE : View.GONE);
		mErrorMessage.setVisibility(messageVisible ? View.VISIBLE : View.GONE);
		mPositionImage.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
	}
	
	// Web View client
	private WebViewClient mWebViewClient = new WebViewClient() {
	
		// The map becomes visible whichever finishes first. If the page finishes first,
		// onPageFinished waits, and locationSearchCompleted later shows the map because
		// isMapLoaded is true. If the fix comes first, onPageFinished shows the map because
		// userLocation is set.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Start loading spinner
			setMapViewComponents(true, false, false, false);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Tell the app that the map has finished loading
			isMapLoaded = true;
	
			// If location already has been found set location on map
			if (userLocation != null) {
				setMapViewComponents(false, true, false, true);
			}
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Inform user about error
			Toast toast = Toast.makeText(getBaseContext(), getString(R.string.position_data_missing), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};
	
	// Web Chrome client
	private WebChromeClient mWebChromeClient = new WebChromeClient() {
	
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			// Useful for debugging JavaScript
		}
	};
	
	/**
	 * Method for when location search completes.
	 * 
	 * @param location location found, null if not found
	 * @param cancelled true if location search was cancelled, false if not
	 * @param locationServicesDisabled true if location services are disabled, false if not
	 */
	private void locationSearchCompleted(Location location, boolean cancelled, boolean locationServicesDisabled) {
		// Cancel timer and remove object
		if (myLocation != null) {
			// The timer is cancelled before the reference is dropped, so no timer keeps running
			// for a finished search.
			myLocation.cancelTimer();
			myLocation = null;
		}
	
		// Update current location object
		userLocation = location;
	
		// Update view
		setMapViewComponents(false, isMapLoaded, (location == null), location != null);
	
		// Set marker on location if found
		if (location != null) {
			// Example: a fix at 59.9, 10.7 runs showLocationByLatLon(59.9,10.7) in the page.
			runJavaScript("showLocationByLatLon(" + location.getLatitude() + "," + location.getLongitude() + ");");
		}
		// Show dialog prompting user to start GPS if needed
		else if (locationServicesDisabled) {
			// Via locationResult both flags are always false, so a null location from there always
			// ends in the no-location-device dialog.
			showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
		} else {
			showDialog(AppDialog.MESSAGE_NO_LOCATION_DEVICE_AVAILABLE);
		}
	}
	
	// Location result
	private LocationResult locationResult = new LocationResult() {
	
		@Override
		public void gotLocation(final Location location, final Context context) {
			// Results for other contexts are ignored. Handling is posted to the UI thread because
			// it changes views and shows dialogs.
			if (context instanceof MyWorkoutAlarm) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						locationSearchCompleted(location, false, false);
					}
				});
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Drops references that tie the location callback, WebView and clients to this activity.
		// It destroys the WebView after detaching it from its container and empties the
		// ViewSwitcher.
		super.onDestroy();
		
		// Break up loops for garbage collector
		locationResult = null;
		myLocation = null;
	
		// Remove all views from web container
		if (mWebContainer != null) {
			mWebContainer.removeAllViews();
		}
		
		// Destroy all web view components
		if (mWebView != null) {
			mWebView.destroy();
		}
		mWebView = null;
		mWebContainer = null;
		mWebViewClient = null;
		mWebChromeClient = null;
	
		viewSwitcher.removeAllViews();
		viewSwitcher = null;
		// Ask Garbage Collector to pick up trash
		System.gc();
	}

}

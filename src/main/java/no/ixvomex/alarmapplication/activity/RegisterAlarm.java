/*
 * Lets the user create a new time alarm or edit an existing one by choosing a time, a sound, which
 * accepted kins to notify, a location text and a message, then sends it to the server through
 * LoadCreateAlarm. onResume picks the mode from the intent: edit mode first loads the alarm list
 * with GetAlarms, and both modes then load kins with LoadKins. The background tasks report back by
 * calling showDialog with ids whose onCreateDialog cases return no dialog, so those cases act as
 * event handlers that fill the views, list the kins and start the location search. A WebView map
 * page shows the position found by CurrentLocation and can read the stored coordinates through a
 * JavaScript interface. The static mTimeAlarm, mAlarmId, mKinList and mWebView are shared between
 * the activity, its static task classes and the static runJavaScript.
 */
package no.ixvomex.alarmapplication.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadCreateAlarm;
import no.ixvomex.alarmapplication.location.CurrentLocation;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.Util;

/**
 * View fields are looked up in onCreate, so every method that touches them assumes onCreate has
 * run; the map views are set at its end by setupWebView.
 */
public class RegisterAlarm extends BaseActivity {

	/* ============================================================== */
	/* ============= Variables and constants ======================== */
	/* ============================================================== */

	private static final String TAG = RegisterAlarm.class.getSimpleName();

	private ListView listViewKins;
	private EditText editLocationText;
	private EditText editCommentText;
	private Button button_message_done;
	private TextView textview_alarm_title_time;
	private TextView textview_alarm_title;
	private Button button_choose_sound;
	private Button button_choose_time;
	private ImageView mPositionImage;
	private SharedPreferences sharedPreference;
	private SharedPreferences pushSettings;
	private KinsActivatedAdapter adapterListKins;
	InputMethodManager inputMethodManager;

	/**
	 * Number of kins selected for the alarm. The row click listener and the edit-mode marking in
	 * the AppDialog.OK case raise and lower it, and sending needs it above zero.
	 */
	private int numberOfActivatedKins = 0;
	/**
	 * Counts ACCEPTED kins added to the adapter in the AppDialog.OK case; if it is zero there, the
	 * at-least-one-kin dialog is shown.
	 */
	private int numberAcceptedKins = 0;
	/**
	 * Kept by setEditTextFocus. While it is false, the comment field's focus listener keeps the
	 * Done button hidden.
	 */
	private boolean isKeyboardVisible = false;
	/**
	 * Index into alarmSounds of the chosen sound, used as the checked row when the sound chooser
	 * opens.
	 */
	private int selectedAlarmSound = 0;
	private String alarmSoundName;
	/**
	 * True when the intent asks to edit. It makes the send button use the update request instead
	 * of the add request, and it makes the kin loading mark the alarm's existing kins.
	 */
	private boolean editAlarm = false;
	/**
	 * Cleaned message text from the comment field, taken when sending; setTimeAlarmData copies it
	 * into the alarm.
	 */
	private String infoText = "";
	private String locationText = "";
	/**
	 * Set only by the GPS button. While it is true, the next position found is turned into an
	 * address for the location field, and then it is cleared.
	 */
	private boolean getAddresse = false;
	private Calendar calendar;

	private CheckBox checkBox_WarnKinsWhenSettingAlarm;
	private CheckBox checkbox_WarnKinsWhenTurningOffAlarm;

	// Static
	private static Alarm mTimeAlarm;
	/**
	 * Id of the alarm to edit, read from the intent; GetAlarms compares it case-insensitively with
	 * the ids of the loaded alarms.
	 */
	private static String mAlarmId;
	/**
	 * Filled by LoadKins and read by the AppDialog.OK case of onCreateDialog; onDestroy clears it
	 * and sets it to null.
	 */
	private static ArrayList<Kin> mKinList;
	Animation animation;

	/**
	 * Result that GetAlarms returns when the alarm list arrived or was empty; onPostExecute then
	 * shows GOT_ALARM.
	 */
	private static final Integer ALARMS_LOADED = 1;

	/* Webview */
	private Location userLocation;
	/**
	 * Set when the map page finishes loading. The map is made visible only once this is true and a
	 * position is known.
	 */
	private boolean isMapLoaded;
	/**
	 * The running location search, if any. Each new search cancels the timer of the previous one
	 * first, and onPause cancels it as well.
	 */
	private CurrentLocation myLocation;
	/**
	 * Static so that the static runJavaScript can reach the view.
	 */
	private static WebView mWebView;
	private FrameLayout mWebContainer;
	private View mLoadingSpinner;
	private TextView mErrorMessage;

	/**
	 * Sound names from resources. Index 0 is the default, and previews play the name with ".ogg"
	 * appended.
	 */
	private String[] alarmSounds;

	/**
	 * Writes the picked time as zero-padded, underlined HH:mm into the time view; for example, 7
	 * and 5 give "07:05". That text is what getAlarmDate reads when the alarm is sent.
	 */
	private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener () {

		// action when the time is set in the dialog
		@Override
		public void onTimeSet (TimePicker view, int hourOfDay, int minute)
		{
			SpannableString content = new SpannableString (Util
			        .addZeroIfBelowTen (hourOfDay)
			        + ":" + Util.addZeroIfBelowTen (minute));
			content.setSpan (new UnderlineSpan (), 0, content.length (), 0);
			textview_alarm_title_time.setText (content);

		}
	};

	/* ============================================================== */
	/* ============= Activity override functions ==================== */
	/* ============================================================== */

	@Override
	public void onStart ()
	{
		super.onStart ();
		this.sendView ("New Alarm");
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// To use include layout in content (list_items with a listview)
		// use view stub
		ViewStub stub = (ViewStub) findViewById (R.id.stub_import);
		// The inflated layout replaces the stub under the id content_import. Every later
		// findViewById for the alarm form depends on this inflate having run first.
		stub.setInflatedId (R.id.content_import);
		stub.setLayoutResource (R.layout.time_alarm_register);
		stub.inflate ();

		this.setTitle (R.string.title_alarm);

		// Assign action bar icons
		setHomeIcon (R.drawable.ic_home_alarm);
		setActionBarIcon (R.id.action_findposition);

		// Set the sharedPreference from getSharedPreferences
		this.sharedPreference = getSharedPreferences (getString (R.string.prefs_name_user_info), MODE_PRIVATE);
		this.pushSettings = this.getSharedPreferences (getString (R.string.prefs_app_data), MODE_PRIVATE);

		listViewKins = (ListView) findViewById (R.id.register_alarm_listview_choose_kin);

		// Header and footer are added before setAdapter, which older platform versions of ListView
		// require; passing false makes them not selectable.
		View header = getLayoutInflater ().inflate (R.layout.time_alarm_set_header, null);
		View footer = getLayoutInflater ().inflate (R.layout.time_alarm_set_footer, null);
		listViewKins.addHeaderView (header, null, false);
		listViewKins.addFooterView (footer, null, false);
		listViewKins.setDivider (null);
		listViewKins.setDividerHeight (0);

		editLocationText = (EditText) findViewById (R.id.edittext_where_am_i);
		// Light and Regular Roboto faces from assets are applied to the labels, fields and buttons
		// of the form below.
		editLocationText.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		button_message_done = (Button) findViewById (R.id.button_message_done);
		button_message_done.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		editCommentText = (EditText) findViewById (R.id.edittext_info_to_kins);
		inputMethodManager = (InputMethodManager) this.getSystemService (INPUT_METHOD_SERVICE);
		animation = AnimationUtils.makeInAnimation (this, false);
		animation.setDuration (300);

		editCommentText.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		// The Done button follows the focus of the comment field but stays hidden while
		// isKeyboardVisible is false, so focus gained without setEditTextFocus(true) does not show
		// it.
		editCommentText.setOnFocusChangeListener (new View.OnFocusChangeListener () {

			public void onFocusChange (View v, boolean hasFocus)
			{
				if (hasFocus)
					button_message_done.setVisibility (View.VISIBLE);
				else
					button_message_done.setVisibility (View.INVISIBLE);

				if (!isKeyboardVisible) {
					button_message_done.setVisibility (View.INVISIBLE);
				}

			}
		});

		// Loaded before onResume runs, because createNewAlarm and setAlarmDataFromAlarm both index
		// into it.
		alarmSounds = getResources ().getStringArray (R.array.alarm_sounds_array);

		button_choose_sound = (Button) findViewById (R.id.button_choose_sound);
		button_choose_sound.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		button_choose_time = (Button) findViewById (R.id.button_choose_time);
		button_choose_time.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		textview_alarm_title = (TextView) findViewById (R.id.textview_alarm_title);
		textview_alarm_title.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Regular.ttf"));

		textview_alarm_title_time = (TextView) findViewById (R.id.textview_alarm_title_time);
		textview_alarm_title_time.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Regular.ttf"));

		TextView textview_sound = (TextView) findViewById (R.id.textview_sound);
		textview_sound.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		TextView textview_choose_kins = (TextView) findViewById (R.id.textview_choose_kins);
		textview_choose_kins.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		TextView textview_warn_kin_when_alarm_sets_on_and_off = (TextView) findViewById (R.id.textview_warn_kin_when_alarm_sets_on_and_off);
		textview_warn_kin_when_alarm_sets_on_and_off.setTypeface (Typeface.createFromAsset (getAssets (),
		        "fonts/Roboto-Light.ttf"));

		TextView textview_info_to_kins = (TextView) findViewById (R.id.textview_info_to_kins);
		textview_info_to_kins.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		TextView textview_my_gps_position = (TextView) findViewById (R.id.textview_my_gps_position);
		textview_my_gps_position.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		Button button_gps_postion = (Button) findViewById (R.id.button_gps_postion);
		button_gps_postion.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		this.checkBox_WarnKinsWhenSettingAlarm = (CheckBox) findViewById (R.id.checkBox_WarnKinsWhenSettingAlarm);
		TextView textview_warn_kins_on = (TextView) findViewById (R.id.textview_warn_kins_on);
		textview_warn_kins_on.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		this.checkbox_WarnKinsWhenTurningOffAlarm = (CheckBox) findViewById (R.id.checkbox_WarnKinsWhenTurningOffAlarm);
		TextView textview_warn_kins_off = (TextView) findViewById (R.id.textview_warn_kins_off);
		textview_warn_kins_off.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

		// Captured once. The default time uses this instant.
		calendar = Calendar.getInstance ();

		// Starts loading the map page now; the location search that feeds the map starts later,
		// once the kins are loaded.
		setupWebView ();
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();

		// Runs on every resume, so coming back from another screen starts the load again: edit
		// mode fetches the alarm again, and new mode builds a fresh alarm and reopens the time
		// picker.
		if (ConnectionUtils.isOnline (this)) {

			if (getIntent ().getBooleanExtra ("edit_alarm", false)) {
				editAlarm = true;
				mAlarmId = getIntent ().getStringExtra ("alarmId");
				new GetAlarms (this, TAG).execute ();

			} else {
				// The time picker (id 45) is shown after createNewAlarm has written the default
				// time, because the picker's start values are parsed from that text.
				createNewAlarm ();
				showDialog (45);
			}

		} else {
			showDialog (AppDialog.MESSAGE_NO_CONNECTION);
		}

	}

	@Override
	protected void onPause ()
	{
		super.onPause ();

		// Stops the pending location timeout so that it does not fire while the activity is in the
		// background.
		if (myLocation != null) {
			myLocation.cancelTimer ();
		}

	}

	@SuppressWarnings ("deprecation")
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();

		locationResult = null;
		myLocation = null;

		// Detaches the WebView from its container before destroying it, then drops the callbacks
		// and the static view and kin list so they do not keep this activity alive.
		mWebContainer.removeAllViews ();
		mWebView.destroy ();
		mWebViewClient = null;
		mWebChromeClient = null;
		mWebView = null;
		mWebContainer = null;

		if (mKinList != null)
			mKinList.clear ();

		mKinList = null;

		System.gc ();

	}

	/* Create a new alarm */
	private void createNewAlarm ()
	{

		// Starts from an empty Alarm; setTimeAlarmData fills it when the user sends.
		mTimeAlarm = new Alarm ();

		// The adapter starts empty, with no kin selected. Dialog 0 fills it once the kins are loaded.
		adapterListKins = new KinsActivatedAdapter (this, R.layout.list_kins_row, new ArrayList<Kin> ());
		numberOfActivatedKins = 0;
		listViewKins.setAdapter (adapterListKins);
		// Kins load in the background, and the result reaches onCreateDialog through showDialog.
		new LoadKins (this, TAG).execute ();

		// Calculate alarm time
		int NowTimeMinute = calendar.get (Calendar.MINUTE);
		// The default time is one hour after the instant captured in onCreate, keeping the minute:
		// 14:07 gives 15:07, and 23:40 wraps to 00:40. getAlarmDate chooses the day later.
		int NowTimeHour = calendar.get (Calendar.HOUR_OF_DAY);

		if (NowTimeHour == 23)
			NowTimeHour = 0;
		else
			NowTimeHour = NowTimeHour + 1;

		SpannableString content = new SpannableString (Util.addZeroIfBelowTen (NowTimeHour) + ":"
		        + Util.addZeroIfBelowTen (NowTimeMinute));
		content.setSpan (new UnderlineSpan (), 0, content.length (), 0);
		textview_alarm_title_time.setText (content);

		// The first sound is the default for a new alarm, with index 0 in the chooser.
		alarmSoundName = alarmSounds[0];
		button_choose_sound.setText (alarmSounds[0]);
		selectedAlarmSound = 0;
		button_choose_sound.setText (alarmSoundName);
	}

	/* Fill the views with the data of the loaded alarm */
	private void setAlarmDataFromAlarm ()
	{

		// set alarm data
		String alarmSound = mTimeAlarm.getAlarmSoundName ();
		// A stored name equal to the first sound plus ".m4a" is mapped back to the bare name, so
		// that it matches an entry of the chooser list.
		if (alarmSound.equalsIgnoreCase (alarmSounds[0] + ".m4a")) {
			alarmSound = alarmSounds[0];
			mTimeAlarm.setAlarmSoundName (alarmSound);
		}

		button_choose_sound.setText (alarmSound);
		alarmSoundName = alarmSound;

		// Set selected sound
		for (int i = 0; i < alarmSounds.length; i++) {
			// Case-insensitive search for the index of the loaded sound. If no name matches,
			// selectedAlarmSound keeps its earlier value; if several match, the last one wins.
			if (alarmSounds[i].equalsIgnoreCase (alarmSound))
				selectedAlarmSound = i;
		}

		mTimeAlarm.setIsOn ("1");

		// If the stored time has the form that getAlarmDate produces, characters 10 to 15 are a
		// space followed by HH:mm. Dialog 45 trims that space before splitting the text.
		SpannableString content = new SpannableString (mTimeAlarm.getAlarmTime ().replace ("-", ":").subSequence (10,
		        16));
		content.setSpan (new UnderlineSpan (), 0, content.length (), 0);
		textview_alarm_title_time.setText (content);

		editLocationText.setText (mTimeAlarm.getLocationText ());
		editCommentText.setText (mTimeAlarm.getCommentText ());

		// The warning flags are stored as the strings "1" and "0"; only "1" checks a box.
		checkBox_WarnKinsWhenSettingAlarm.setChecked (mTimeAlarm.getWarnKinsWhenAlarmIsSet ().equalsIgnoreCase ("1"));
		checkbox_WarnKinsWhenTurningOffAlarm.setChecked((mTimeAlarm.getWarnKinsWhenAlarmIsTurnedOff ().equalsIgnoreCase ("1")));

	}

	/* Set temp alarm object with new data */
	private boolean setTimeAlarmData ()
	{
		// Returns true only when the push id and both coordinates are present and all fields have
		// been copied into mTimeAlarm.
		boolean isAlarmDataSat = false;
		mTimeAlarm.setAlarmType ("standard");

		// The push registration key comes from the app-data preferences, not from the user-info
		// ones. Without it the alarm is not built and an error dialog is shown.
		String puchId = pushSettings.getString ("no.redrock.ixvomex.registration_key", null);
		if (puchId == null) {
			showDialog (AppDialog.getErrorDialog (ErrorMessages.NO_TOKEN_ID));
		} else {
			mTimeAlarm.setAlarmPushId (puchId);

			// Stored coordinates are required and go into the alarm. If they are missing, a location
			// search starts and false is returned, so the caller shows its error toast and the user
			// has to send again.
			String latitude = sharedPreference.getString ("latitude", null);
			String longitude = sharedPreference.getString ("longitude", null);

			// check location
			if (longitude != null && latitude != null) {

				mTimeAlarm.setLatitude (latitude);
				mTimeAlarm.setLongitude (longitude);
				mTimeAlarm.setAlarmTime (getAlarmDate (textview_alarm_title_time.getText ().toString ()));
				// A space is appended to both texts after onClick has trimmed them.
				mTimeAlarm.setLocationText (locationText + " ");
				mTimeAlarm.setCommentText (infoText + " ");
				mTimeAlarm.setAlarmSoundName (alarmSoundName);
				// Passes the adapter's whole backing list, unselected kins included; each kin
				// carries the activated status set by the row clicks.
				mTimeAlarm.setKins (adapterListKins.kins);
				// Checkbox states are sent as "1" or "0".
				mTimeAlarm.setWarnKinsWhenAlarmIsSet (checkBox_WarnKinsWhenSettingAlarm.isChecked () ? "1" : "0");
				mTimeAlarm.setWarnKinsWhenAlarmIsTurnedOff (checkbox_WarnKinsWhenTurningOffAlarm.isChecked () ? "1" : "0");
				isAlarmDataSat = true;

			} else {
				if (myLocation != null) {
					myLocation.cancelTimer ();
				}
				myLocation = new CurrentLocation ();

				// getLocation returns false when the search cannot start; that case shows the GPS
				// dialog instead of the spinner.
				if (myLocation.getLocation (this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
					mLoadingSpinner.setVisibility (View.VISIBLE);
				} else
					showDialog (AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);

			}
		}
		return isAlarmDataSat;
	}

	/* ============================================================== */
	/* ============= Listen to view click =========================== */
	/* ============================================================== */

	public void onClick (View v)
	{

		AlertDialog.Builder alertBox = new AlertDialog.Builder (this);

		switch (v.getId ())
		{
		case R.id.button_choose_sound:

			// Tapping a sound selects it at once and plays a preview. OK and cancel both stop the
			// preview, and because there is no separate confirm step, the tapped choice stays even
			// when the dialog is cancelled.
			alertBox.setIcon (R.drawable.ic_home)
			        .setTitle (R.string.choose_alarm_sound)
			        .setSingleChoiceItems (alarmSounds, selectedAlarmSound, new DialogInterface.OnClickListener () {
				        public void onClick (DialogInterface dialog, int which)
				        {
					        selectedAlarmSound = which;
					        alarmSoundName = alarmSounds[which];
					        button_choose_sound.setText (alarmSoundName);

					        Util.playAlarm (getBaseContext (), alarmSounds[which] + ".ogg", false);

				        }
			        }).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener () {
				        public void onClick (DialogInterface dialog, int whichButton)
				        {
					        Util.stopAlarm (getBaseContext (), false);
					        dialog.dismiss ();
				        }
			        }).setOnCancelListener (new DialogInterface.OnCancelListener () {

				        @Override
				        public void onCancel (DialogInterface dialog)
				        {
					        Util.stopAlarm (getBaseContext (), false);
					        dialog.dismiss ();
				        }
			        }).create ().show ();

			break;

		case R.id.button_choose_time:
			// Reopens the time picker through the managed dialog id 45.
			showDialog (45);
			break;

		case R.id.button_gps_postion:

			if (myLocation != null) {
				myLocation.cancelTimer ();
			}
			// Asks for an address for the next position found, and shows only the spinner while
			// searching. If the search cannot start, the address request is dropped again.
			myLocation = new CurrentLocation ();
			getAddresse = true;
			setMapViewComponents (true, false, false, false);
			if (!myLocation.getLocation (this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
				showDialog (AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				getAddresse = false;
			}

			break;

		case R.id.button_message_done:

			setEditTextFocus (false);
			break;

		case R.id.edittext_info_to_kins:

			// The comment field is made focusable again here, because setEditTextFocus(false)
			// turns focusability off.
			setEditTextFocus (true);
			break;

		case R.id.button_send_request:

			// Checks run in this order: at least one selected kin, a non-blank message, a
			// non-blank location, a connection, then complete alarm data. Each failure stops with
			// its own message.
			if (numberOfActivatedKins > 0) {
				infoText = editCommentText.getText ().toString ();
				// Newlines become spaces and slashes are removed before trimming; for example, "
				// Home\n/door " becomes "Home door".
				infoText = Util.replace (infoText, "\n", " ");
				infoText = Util.replace (infoText, "/", "");
				infoText = infoText.trim ();

				if (!(infoText.equals ("")) && !(infoText.matches ("\\s*"))) {

					locationText = editLocationText.getText ().toString ();
					locationText = Util.replace (locationText, "\n", " ");
					locationText = Util.replace (locationText, "/", "");
					locationText = locationText.trim ();

					if (!(locationText.equals ("")) && !(locationText.matches ("\\s*"))) {

						if (ConnectionUtils.isOnline (getApplicationContext ())) {

							if (setTimeAlarmData ()) {

								// A new alarm is sent with the add request and an edited one with
								// the update request; both requests are built with the user-info
								// preferences.
								if (!editAlarm) {
									new LoadCreateAlarm (this, TAG, mTimeAlarm.getAddTimeAlarmToUriRequest (sharedPreference))
									        .execute ();
								} else {
									new LoadCreateAlarm (this, TAG, mTimeAlarm.getUpdateAlarmToUriRequest (sharedPreference))
											.execute ();
								}

							} else {
								Toast.makeText (getBaseContext (), "Det oppstod en feil ved oppretting av alarm data, pr\u00afv igjen...", Toast.LENGTH_SHORT).show ();
							}
						} else {
							showDialog (AppDialog.MESSAGE_NO_CONNECTION);
						}
					} else {
						Toast.makeText (getBaseContext (), R.string.time_alarm_location_empty, Toast.LENGTH_LONG).show ();
						// The field is emptied so that blank input does not remain in it.
						editLocationText.setText ("");
					}
				} else {
					Toast.makeText (getBaseContext (), R.string.time_alarm_message_empty, Toast.LENGTH_LONG).show ();
					editCommentText.setText ("");
				}
			} else
				showDialog (AppDialog.MESSAGE_DIALOG_SET_ALARM);

			break;

		// Select if a kin will be warned if the alarm is turned on
		case R.id.checkBox_WarnKinsWhenSettingAlarm:
			((CheckBox) v).setChecked (((CheckBox) v).isChecked ());
			break;

		// Select if a kin will be warned if the alarm is turned off
		case R.id.checkbox_WarnKinsWhenTurningOffAlarm:
			((CheckBox) v).setChecked (((CheckBox) v).isChecked ());
			break;

		// Info dialog for warn Kin when alarm is activated
		case R.id.imagebutton_warn_kins_when_activated:
			// These info buttons only explain the two warning checkboxes; they change no state.
			alertBox.setTitle (R.string.title_warn_kin_when_alarm_is_set)
			        .setMessage (R.string.info_message_warn_kins_when_alarm_is_set)
			        .setPositiveButton (android.R.string.ok, null).create ().show ();

			break;

		// Info dialog for warn Kin when alarm is turned off
		case R.id.imagebutton_warn_kins_when_deactivated:
			alertBox.setTitle (R.string.title_warn_kin_when_alarm_is_turned_off)
			        .setMessage (R.string.info_message_warn_kins_when_alarm_is_turned_off)
			        .setPositiveButton (android.R.string.ok, null).create ().show ();

			break;
		}
	}

	/**
	 * Switching focus off also makes the comment field unfocusable, so the user gets back into it
	 * through its click case in onClick, which switches focus on again.
	 */
	public void setEditTextFocus (boolean isFocused)
	{
		editCommentText.setCursorVisible (isFocused);
		editCommentText.setFocusable (isFocused);
		editCommentText.setFocusableInTouchMode (isFocused);

		if (isFocused) {
			// Set before requestFocus, whose focus listener reads it to show the Done button.
			isKeyboardVisible = true;
			editCommentText.requestFocus ();
			// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which the other
			// branch and the Done button do.
			inputMethodManager.showSoftInput (editCommentText, InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.hideSoftInputFromWindow (editCommentText.getWindowToken (), 0);
			isKeyboardVisible = false;
		}
	}

	// Set correct date data
	private String getAlarmDate (String time)
	{
		// Calendar.MONTH is zero-based, hence the + 1. Month index 0, day 5 and time "07:30" give
		// "…-01-05 07:30:00". The date is today's, or tomorrow's when the time is not after now.
		Calendar alarmDay = Calendar.getInstance ();
		// Both sides are zero-padded HH:mm:ss strings of equal width, so comparing the text orders
		// them by time. Against a current "14:07:30", the time "14:07:00" is not later and moves
		// to tomorrow, while "14:08:00" stays today.
		if ((time.trim () + ":00").compareTo (String.format (Locale.US, "%tT", alarmDay)) <= 0)
			alarmDay.add (Calendar.DAY_OF_MONTH, 1);
		String month = Util.addZeroIfBelowTen (alarmDay.get (Calendar.MONTH) + 1);
		String year = Integer.toString (alarmDay.get (Calendar.YEAR));
		String day = Util.addZeroIfBelowTen (alarmDay.get (Calendar.DAY_OF_MONTH));
		time = time.trim () + ":00";
		String date = year + "-" + month + "-" + day + " " + time;

		return date;
	}

	// Listen to hard key back pressed
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// Back while the comment field has focus only closes the keyboard and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (editCommentText.hasFocus ()) {
				setEditTextFocus (false);
				return true;
			} else
				onBackPressed ();
		}
		return super.onKeyDown (keyCode, event);
	}

	@Override
	public void onBackPressed ()
	{
		this.finish ();
		// Zero animations make the screen close without a transition.
		overridePendingTransition (0, 0);
	}

	// ################# ~ Map ~ ##########################//

	private void locationSearchCompleted (Location location, boolean cancelled, boolean locationServicesDisabled)
	{

		// Release references
		if (myLocation != null) {
			// The search is over, so its timer is stopped and the reference dropped; a later
			// search creates a new CurrentLocation.
			myLocation.cancelTimer ();
			myLocation = null;
		}

		userLocation = location;
		// Spinner off. The map shows only if the page has loaded and a position exists, the error
		// text only when there is no position, and the marker image only when there is one. If the
		// page is still loading, onPageFinished shows the map later.
		setMapViewComponents (false, isMapLoaded && location != null, location == null, location != null);

		if (location != null) {

			// get the address of the position
			if (getAddresse) {
				// An empty address leaves the field empty, and a lookup exception leaves it
				// unchanged; both cases show the same centred toast.
				try {
					editLocationText.setText (getAddressFromLocation (location.getLatitude (), location.getLongitude ()));

					if (editLocationText.getText ().toString ().equals ("")) {
						Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
						        Toast.LENGTH_LONG);
						toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show ();
					}

				} catch (NumberFormatException e) {
					Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
					        Toast.LENGTH_LONG);
					toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show ();
					e.printStackTrace ();
				} catch (IllegalArgumentException e) {
					Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
					        Toast.LENGTH_LONG);
					toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show ();
					e.printStackTrace ();
				} catch (IOException e) {
					Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
					        Toast.LENGTH_LONG);
					toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					toast.show ();
					e.printStackTrace ();
				}

				// Cleared whether or not the lookup worked, so each button press fetches at most
				// one address.
				getAddresse = false;
			}

			// Run java script in web view to show map
			runJavaScript ("showLocationByLatLon(" + location.getLatitude () + "," +
			        location.getLongitude () + ");");

		} else if (locationServicesDisabled) {
			showDialog (AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
		} else {
			// This method is called only from locationResult, which passes false for both flags,
			// so a missing position ends here in the no-device dialog.
			showDialog (AppDialog.MESSAGE_NO_LOCATION_DEVICE_AVAILABLE);
		}
	}

	/**
	 * Managed dialogs call onCreateDialog for an id only while no dialog is cached for it. Cases
	 * that leave dialog as null are never cached, so they run again as event handlers each time
	 * their id is shown.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder alertBox = new AlertDialog.Builder (this);

		switch (id) {

		case -1:
			// Id -1 closes the screen instead of showing a dialog.
			finish ();
			break;

		// Kins loaded: show the accepted kins and look up the position
		case AppDialog.OK:

			// Only accepted kins are listed. The adapter holds the same Kin objects as mKinList,
			// so a later selection changes those objects.
			for (Kin kin : mKinList) {
				if (kin.getAcceptanceStatus () == Kin.KinAcceptanceStatus.ACCEPTED) {
					adapterListKins.add (kin);
					numberAcceptedKins++;

					/* Show activated kins if edit existing alarm */
					if (editAlarm) {
						// In edit mode, kins that are on the loaded alarm are marked selected and
						// activated and counted, once as they are added; the rows show the selection.
						for (Kin alarmKin : mTimeAlarm.getKins ()) {

							// In edit mode, kin ids are compared case-insensitively with the kins
							// stored on the loaded alarm.
							if (kin.getKinId ().equalsIgnoreCase (alarmKin.getKinId ())) {
								kin.setSelected (true);
								kin.setActivatedStatus (Kin.KinActivatedForAlarmStatus.ACTIVATED);
								numberOfActivatedKins++;
							}
						}
					}
				}
			}

			if (myLocation != null) {
				myLocation.cancelTimer ();
			}

			// The location search starts only after the kins have been listed, in both new and
			// edit mode.
			myLocation = new CurrentLocation ();
			if (myLocation.getLocation (this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
				mLoadingSpinner.setVisibility (View.VISIBLE);
			} else
				showDialog (AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);

			if (numberAcceptedKins == 0)
				showDialog (AppDialog.MESSAGE_DIALOG_SET_ALARM);

			break;

		// At least one kin has to be selected
		case AppDialog.MESSAGE_DIALOG_SET_ALARM:
			alertBox.setTitle (getString (R.string.error_message));
			alertBox.setMessage (getString (R.string.error_message_set_alarm_at_least_one_kin));
			alertBox.setNeutralButton (R.string.error_message_ok, new DialogInterface.OnClickListener () {
				public void onClick (DialogInterface dialog, int which)
				{
					// With no kins at all, OK opens the kin list screen so the user can add one;
					// otherwise it just closes the dialog.
					if (adapterListKins.getCount () == 0) {
						Intent intent = new Intent (RegisterAlarm.this, ListKinsActivity.class);
						startActivity (intent);
						overridePendingTransition (0, 0);
						dialog.dismiss ();
					} else {
						dialog.dismiss ();
					}
				}
			});

			dialog = alertBox.create ();
			break;

		// Loading data
		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog (this);
			break;

		// Select the alarm time
		case 45:

			// Parses the current HH:mm of the time view, trimmed of the leading space that edit
			// mode leaves, into a 24-hour picker. This dialog is cached after it is first created.
			String time = textview_alarm_title_time.getText ().toString ().trim ();
			String[] time_values = time.split (":");

			TimePickerDialog timeDialog = new TimePickerDialog (this, timeListener, Integer
			        .valueOf (time_values[0]),
			        Integer.valueOf (time_values[1]), true);

			dialog = timeDialog;
			timeDialog.setIcon (R.drawable.ic_action_alarm_selected);
			timeDialog.setTitle (getString (R.string.releases));

			break;

		// Alarm loaded for editing
		case AppDialog.GOT_ALARM:
			// The views are filled from the loaded alarm before the kins load, because the
			// AppDialog.OK case reads mTimeAlarm's kins to mark them.
			setAlarmDataFromAlarm ();
			adapterListKins = new KinsActivatedAdapter (this, R.layout.list_kins_row, new ArrayList<Kin> ());
			numberOfActivatedKins = 0;
			listViewKins.setAdapter (adapterListKins);
			new LoadKins (this, TAG).execute ();

			break;

		// Use the stored position
		case AppDialog.UPDATED_LOCATION_DATA:

			mLoadingSpinner.setVisibility (View.GONE);

			// Uses the coordinates stored in the user-info preferences; "0" for either of them
			// counts as no position and asks for GPS.
			String longitude = sharedPreference.getString ("longitude", null);
			String latitude = sharedPreference.getString ("latitude", null);

			if (longitude != null && latitude != null) {

				if (longitude.equals ("0") || latitude.equals ("0")) {
					showDialog (AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
				} else {

					// Run java script in web view to show map
					runJavaScript ("showLocationByLatLon(" + latitude + "," + longitude + ");");
				}

				// get the address of the position
				if (getAddresse) {
					try {
						// Double.valueOf throws NumberFormatException for a stored value that is
						// not numeric; the catch below handles it.
						editLocationText.setText (getAddressFromLocation (Double.valueOf (latitude), Double.valueOf (longitude)));

						if (editLocationText.getText ().toString ().equals ("")) {
							Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
							        Toast.LENGTH_LONG);
							toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
							toast.show ();
						}

					} catch (NumberFormatException e) {
						Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
						        Toast.LENGTH_LONG);
						toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show ();
						e.printStackTrace ();
					} catch (IllegalArgumentException e) {
						Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
						        Toast.LENGTH_LONG);
						toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show ();
						e.printStackTrace ();
					} catch (IOException e) {
						Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
						        Toast.LENGTH_LONG);
						toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show ();
						e.printStackTrace ();
					}

					getAddresse = false;
				}

			} else {
				// Notify the user that Application could not find my location
				Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_address_missing),
				        Toast.LENGTH_LONG);
				toast.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
				toast.show ();
			}

			break;
		default:
			// Any other id is built by AppDialog.
			dialog = AppDialog.showDialog (this, id);
			break;

		}

		return dialog;
	}

	/* Get address from selected position */

	private String getAddressFromLocation (Double _latitude, Double _longitude) throws IOException, IllegalArgumentException
	{
		// Asks the platform Geocoder for at most one result and returns its first address line, or
		// "" when there is none. Geocoder throws IOException when its service or network is
		// unavailable and IllegalArgumentException for coordinates out of range; the callers catch
		// both.
		String address = "";

		Geocoder geoCoder = new Geocoder (this);
		List<Address> alAdress = geoCoder.getFromLocation (_latitude, _longitude, 1);

		if (alAdress.size () > 0) {
			Address oAddress = alAdress.get (0);
			address = oAddress.getAddressLine (0);
		}

		return address;
	}

	/**
	 * Shows/hides the loading spinner, map, error message, and/or position
	 * image.
	 * 
	 * @param showLoadingSpinner
	 *            {@code true} if the loading spinner should be show, or
	 *            {@code false} if it should be hidden.
	 * @param showMap
	 *            {@code true} if the map should be displayed, or {@code false}
	 *            if it should be hidden.
	 * @param showErrorMessage
	 *            {@code true} if the error message should be displayed, or
	 *            {@code false} if it should be hidden.
	 * @param showPositionImage
	 *            {@code true} if the position image should be show, or
	 *            {@code false} if it should be hidden.
	 */
	private void setMapViewComponents (boolean showLoadingSpinner, boolean showMap, boolean showErrorMessage,
	        boolean showPositionImage)
	{
		// Hidden parts are set to GONE, so they take no room in the container.
		mLoadingSpinner.setVisibility (showLoadingSpinner ? View.VISIBLE : View.GONE);
		mWebView.setVisibility (showMap ? View.VISIBLE : View.GONE);
		mErrorMessage.setVisibility (showErrorMessage ? View.VISIBLE : View.GONE);
		mPositionImage.setVisibility (!showPositionImage ? View.GONE : View.VISIBLE);
	}

	/**
	 * Looks up the map views, sets the WebChromeClient and WebViewClient
	 * callbacks and loads the map page.
	 */
	private void setupWebView ()
	{
		isMapLoaded = false;
		mWebContainer = (FrameLayout) findViewById (R.id.webview_container);
		mLoadingSpinner = findViewById (R.id.loading_spinner);
		mLoadingSpinner.setVisibility (View.VISIBLE);
		mWebView = (WebView) findViewById (R.id.mapview);
		// The marker image and the error text are looked up inside the web container.
		mPositionImage = (ImageView) mWebContainer.findViewById (R.id.imageView1);
		mErrorMessage = (TextView) mWebContainer.findViewById (R.id.error_message);

		// WebView settups
		mWebView.setBackgroundColor (Color.TRANSPARENT);
		mWebView.setWebChromeClient (mWebChromeClient);
		mWebView.setWebViewClient (mWebViewClient);
		// Every touch is consumed, so the map cannot be moved or zoomed.
		mWebView.setOnTouchListener (new View.OnTouchListener () {

			@Override
			public boolean onTouch (View v, MotionEvent event)
			{
				return true; // disable the touch events
			}
		});

		// The settings and the page load are posted to the view's message queue, so they run on
		// the UI thread after onCreate returns.
		mWebView.post (new Runnable () {

			@SuppressLint ("SetJavaScriptEnabled")
			@Override
			public void run ()
			{
				mWebView.getSettings ().setJavaScriptEnabled (true);
				// The map page is fetched from the network each time.
				mWebView.getSettings ().setCacheMode (WebSettings.LOAD_NO_CACHE);
				mWebView.getSettings ().setAppCacheEnabled (true);
				// The page sees the methods of JavaScriptInterface under the name "ixvomex".
				mWebView.addJavascriptInterface (new JavaScriptInterface (), "ixvomex");
				// The map page is loaded from the address set in AppConfig.
				mWebView.loadUrl (AppConfig.MAP_URL);
			}
		});

	}

	/**
	 * Field initializers run when the activity is constructed, so this client and mWebChromeClient
	 * exist before setupWebView installs them in onCreate.
	 */
	private WebViewClient mWebViewClient = new WebViewClient () {
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted (view, url, favicon);
			// Each page load shows the spinner and hides the map, error text and marker until the
			// load finishes.
			setMapViewComponents (true, false, false, false);
		}

		@Override
		public void onPageFinished (WebView view, String url)
		{
			super.onPageFinished (view, url);
			isMapLoaded = true;
			// If the position arrived first, the map is revealed here; otherwise
			// locationSearchCompleted reveals it once a position arrives.
			if (userLocation != null) {
				setMapViewComponents (false, true, false, true);
			}
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError (view, errorCode, description, failingUrl);
			// A failed page load only shows a toast; the spinner stays as onPageStarted left it.
			Toast toast = Toast.makeText (getBaseContext (), getString (R.string.position_data_missing),
			        Toast.LENGTH_SHORT);
			toast.setGravity (Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show ();
		}
	};

	/**
	 * Console messages from the page are dropped.
	 */
	private WebChromeClient mWebChromeClient = new WebChromeClient () {
		@Override
		public void onConsoleMessage (String message, int lineNumber, String sourceID)
		{}
	};

	/* Run JavaScript in webView to show location when its found */
	private static void runJavaScript (String js)
	{
		// Runs script in the loaded page through a javascript: URL; for example, coordinates 1.5
		// and 2.25 give "javascript:showLocationByLatLon(1.5,2.25);".
		mWebView.loadUrl ("javascript:" + js);
	}

	/**
	 * This class provides an interface for javascript to use.
	 */
	private class JavaScriptInterface {
		public JavaScriptInterface ()
		{}

		/**
		 * Gets the latitude of the current location. 0 is returned if it
		 * can't get the current latitude.
		 * @return {@code String} latitude coordinates if was found, else 0.
		 */
		public String getLatitude ()
		{
			String latitude = sharedPreference.getString ("latitude", null);
			if (latitude == null) {
				latitude = "0";
			}
			return latitude;
		}

		/**
		 * Gets the longitude of the current location. 0 is returned if it
		 * can't get the current longitude.
		 * @return {@code String} longitude coordinates if was found, else 0.
		 */
		public String getLongitude ()
		{
			String longitude = sharedPreference.getString ("longitude", null);
			if (longitude == null) {
				longitude = "0";
			}
			return longitude;
		}
	}

	/* ============================================================== */
	/* ================ Location helper functions =================== */
	/* ============================================================== */

	/* Callback for findings location */

	private CurrentLocation.LocationResult locationResult = new CurrentLocation.LocationResult () {
		@Override
		public void gotLocation (final Location location, Context context)
		{

			// The callback may arrive off the UI thread, so the handling is posted with
			// runOnUiThread. Results for a context that is not a RegisterAlarm are ignored.
			if (context instanceof RegisterAlarm)
				runOnUiThread (new Runnable () {

					@Override
					public void run ()
					{
						// Handle the result of the location search
						locationSearchCompleted (location, false, false);
					}
				});
		}
	};

	/* ============================================================== */
	/* ============= KinsActivatedAdapter =========================== */
	/* ============================================================== */
	class KinsActivatedAdapter extends ArrayAdapter<Kin> {

		/**
		 * This is the same list object that the ArrayAdapter holds, so add() on the adapter also
		 * grows it; setTimeAlarmData sends it as the alarm's kins.
		 */
		ArrayList<Kin> kins;
		Context context;

		public KinsActivatedAdapter (Context context, int textViewResourceId, ArrayList<Kin> objects)
		{
			super (context, textViewResourceId, objects);
			this.context = context;
			this.kins = objects;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{

			ViewHolder holder;

			// Rows are recycled: a new row is inflated only when none is passed in, and its holder
			// is kept as the view's tag.
			if (convertView == null) {

				convertView = getLayoutInflater ().inflate (R.layout.list_item_register_alarm_activate_kin, null);
				holder = new ViewHolder ();

				holder.kin = (CheckedTextView) convertView.findViewById (R.id.list_text_name);
				holder.kin.setTypeface (Typeface.createFromAsset (getAssets (), "fonts/Roboto-Light.ttf"));

				convertView.setTag (holder);

			} else {
				holder = (ViewHolder) convertView.getTag ();
			}

			// A listener is attached on every bind. It reads the kin from the view's tag, which is
			// set again below, so a recycled row always toggles the kin it currently shows.
			holder.kin.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v)
				{
					Kin kin = (Kin) v.getTag ();

					// Toggling keeps numberOfActivatedKins in step with the selected flag:
					// deselecting lowers it by one, and selecting raises it by one.
					if (kin.isSelected ()) {
						kin.setActivatedStatus (Kin.KinActivatedForAlarmStatus.DEACTIVATED);
						numberOfActivatedKins--;
						((CheckedTextView) v).setChecked (false);
						kin.setSelected (false);
					} else {
						kin.setSelected (true);
						((CheckedTextView) v).setChecked (true);
						kin.setActivatedStatus (Kin.KinActivatedForAlarmStatus.ACTIVATED);
						numberOfActivatedKins++;
					}
				}
			});
			holder.kin.setTag (kins.get (position));

			// Set kin name
			holder.kin.setText (kins.get (position).getName ());

			// Show persons selected
			holder.kin.setChecked (getItem (position).isSelected ());

			// Listview strip background
			if ((position & 1) == 1) {
				// Odd positions use listItemBackground[1] and even ones [0], so rows 0, 1 and 2
				// get 0, 1 and 0. Positions count from the first kin, not from the list header.
				convertView.setBackgroundDrawable (getResources ().getDrawable (Util.listItemBackground[1]));
			} else {
				convertView.setBackgroundDrawable (getResources ().getDrawable (Util.listItemBackground[0]));
			}

			return convertView;
		}

		/**
		 * Keeps the row's text view so that recycled rows skip findViewById.
		 */
		class ViewHolder {

			CheckedTextView kin;
		}
	}

	/* ============================================================== */
	/* ================= GetAlarms ================================== */
	/* ============================================================== */

	// For getting alarm from server
	static class GetAlarms extends AsyncTask<Void, ArrayList<?>, Integer> {

		private String mTAG;
		private Context mContext;

		/**
		 * Keys in the SparseArray that ResponsHelper returns: 2 holds the alarm list, and 3 and 4
		 * mark an empty list and a missing JSON array.
		 */
		private static final Integer ALARMS_FROM_JSON_ARRAY = 2;
		private static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY = 3;
		private static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;

		/**
		 * The context is cast to Activity for dialogs, so it must be an Activity.
		 */
		public GetAlarms (Context context, String tag)
		{
			this.mTAG = tag;
			this.mContext = context;
		}

		@Override
		protected void onPreExecute ()
		{
			((Activity) this.mContext).showDialog (AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground (Void... params)
		{
			Integer resultStatus = 0;
			String uriGetAlarmList = null;

			// Get uri request to get alarms
			try {
				// A failure to build the request ends the task with URI_EXCEPTION before any
				// network call.
				uriGetAlarmList = AppConfig.getLoadRequest (mContext, AppConfig.URI_GET_ALARMS);
			} catch (UnsupportedEncodingException e1) {
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}

			// Get uri
			URI uri = null;
			try {
				uri = AppConfig.getUri (uriGetAlarmList);
			} catch (URISyntaxException e) {
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}

			SparseArray<ArrayList<?>> returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList (mContext,
			        uri, mTAG + " update");

			// The list is handed to the UI thread, where onProgressUpdate picks the alarm to edit.
			ArrayList<?> alarmList = returnStatusAlarmList.get (ALARMS_FROM_JSON_ARRAY, null);

			if (alarmList != null) {
				publishProgress (alarmList);
				resultStatus = ALARMS_LOADED;
			} else {
				// Without a list, the smallest key (SparseArray keeps its keys sorted) is taken as
				// the status. An empty alarm list still counts as loaded, a missing array becomes
				// MISSING_JSON_TAG, and any other key is passed on as the error code.
				resultStatus = returnStatusAlarmList.keyAt (0);

				if (resultStatus == ALARMS_FROM_JSON_ARRAY_EMPTY) {
					// NO alarms -> up-to-date
					resultStatus = ALARMS_LOADED;
				} else if (resultStatus == ALARMS_FROM_JSON_ARRAY_MISSING_TAG) {
					// JSONArray was missing from JSON data.
					resultStatus = ErrorMessages.MISSING_JSON_TAG;
				}

			}

			return resultStatus;
		}

		@Override
		protected void onProgressUpdate (ArrayList<?>... values)
		{
			// Runs on the UI thread. The last alarm whose id matches mAlarmId wins; if none
			// matches, mTimeAlarm keeps its earlier value.
			ArrayList<Alarm> alarms = (ArrayList<Alarm>) values[0];
			for (Alarm alarm : alarms) {
				if (alarm.getAlarmId ().equalsIgnoreCase (mAlarmId)) {
					mTimeAlarm = alarm;
				}

			}

			// Empty memory
			if (alarms != null) {
				alarms.clear ();
			}
		}

		@Override
		protected void onPostExecute (Integer result)
		{
			// dismissDialog throws when no dialog was shown for the id, so that failure is
			// ignored.
			try {
				((Activity) this.mContext).dismissDialog (AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}

			if (result.intValue () == ALARMS_LOADED) {
				((Activity) this.mContext).showDialog (AppDialog.GOT_ALARM);

			} else {
				((Activity) this.mContext).showDialog (AppDialog.getErrorDialog (result));

			}

		}
	}

	/* ============================================================== */
	/* ================= LoadKins =================================== */
	/* ============================================================== */
	// Get all kin the user has
	static class LoadKins extends AsyncTask<Void, ArrayList<?>, Integer> {

		/**
		 * Key in the ResponsHelper result that holds the kin list.
		 */
		private static final Integer KINS_JSON_ARRAY_ = 0;

		private String mTAG;
		private Context mContext;

		public LoadKins (Context context, String TAG)
		{
			this.mContext = context;
			this.mTAG = TAG;
		}

		@Override
		protected void onPreExecute ()
		{
			((Activity) this.mContext).showDialog (AppDialog.PROGRESS_DIALOG_ID);

			// Runs on the UI thread before the fetch, so the shared list is empty when the new
			// kins arrive.
			if (mKinList == null)
				mKinList = new ArrayList<Kin> ();
			else
				mKinList.clear ();
		}

		@Override
		protected void onProgressUpdate (ArrayList<?>... values)
		{
			ArrayList<Kin> kins = (ArrayList<Kin>) values[0];

			if (mKinList == null)
				mKinList = new ArrayList<Kin> ();

			// Kins are copied into the shared list, and the published list is emptied.
			for (Kin kin : kins) {
				mKinList.add (kin);
			}

			// Empty memory
			if (kins != null) {
				kins.clear ();
			}

		}

		@Override
		protected Integer doInBackground (Void... params)
		{
			Integer resultStatus = 0;

			String urlLoadKinsRequest = null;

			// Get uri request to get kins
			try {
				// A failure to build the request ends the task with URI_EXCEPTION before any
				// network call.
				urlLoadKinsRequest = AppConfig.getLoadRequest (mContext, AppConfig.URI_GET_KINS_PATH);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace ();
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}

			// Get uri
			URI uri = null;
			try {
				uri = AppConfig.getUri (urlLoadKinsRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace ();
				resultStatus = ErrorMessages.URI_EXCEPTION;
				return resultStatus;
			}

			SparseArray<ArrayList<?>> returnStatusKinList = ResponsHelper.getStatusRequestArrayList (mContext,
			        uri, mTAG);

			ArrayList<?> kinList = returnStatusKinList.get (KINS_JSON_ARRAY_, null);

			// OK when the list came back; otherwise the smallest key in the response is the
			// status.
			if (kinList != null) {
				publishProgress (kinList);
				resultStatus = ErrorMessages.OK;
			} else
				resultStatus = returnStatusKinList.keyAt (0);

			return resultStatus;
		}

		@Override
		protected void onPostExecute (Integer result)
		{
			try {
				((Activity) this.mContext).dismissDialog (AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}

			// An OK result with no kins shows the at-least-one-kin dialog; every other result is
			// passed to AppDialog.getErrorDialog and that dialog is shown.
			if (result.intValue () == ErrorMessages.OK && (mKinList == null || mKinList.size () == 0))
				((Activity) this.mContext).showDialog (AppDialog.MESSAGE_DIALOG_SET_ALARM);
			else {
				((Activity) this.mContext).showDialog (AppDialog.getErrorDialog (result));
			}
		}
	}
}

/*
 * Runs the SOS alarm screen, which has two tabs: one where a press starts a ten-second countdown
 * that triggers the alarm, and one where the user picks kins, writes a message and sees the
 * current position on a web map. Server state comes in through GetSosAlarm, whose success is
 * turned into showDialog(-1), so onCreateDialog case -1 applies the loaded alarm to the UI, the
 * kin lists and the preferences; LoadKins fills the static mKinList in the same way. The user-info
 * preferences hold the triggered flag, the alarm id, a "settings saved" flag and the chosen kin
 * names and ids as comma-joined strings. Location searches report back through locationResult on
 * the UI thread and move the map marker by injecting JavaScript. setupSosSettings must run before
 * any code that touches the saved kin lists, the adapter or the comment field.
 */
package no.ixvomex.alarmapplication.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadAlarmStates;
import no.ixvomex.alarmapplication.async.LoadCreateAlarm;
import no.ixvomex.alarmapplication.async.UpdateAlarmPosition;
import no.ixvomex.alarmapplication.location.CurrentLocation;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.objects.Kin.KinAcceptanceStatus;
import no.ixvomex.alarmapplication.services.TriggerAlarmService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.Util;

import org.json.simple.JSONArray;

/**
 * Implements OnTabChangeListener so that every tab switch goes through onTabChanged, which decides
 * whether the alarm tab may be shown at all.
 */
public class SosAlarm extends BaseActivity implements OnTabChangeListener {

    /**
     * Passed to the async tasks as their tag; GetSosAlarm appends " update" to it and the reset
     * request appends " no_extra".
     */
    static final String TAG = SosAlarm.class.getSimpleName();

    // Tab tags
    private static final String TAB_SOS_ALARM = "sos_alarm";
    /**
     * Also used as a preference key: true means the kin selection has been saved to the server and
     * the alarm tab may be used, and any local kin edit sets it back to false.
     */
    private static final String TAB_SOS_SETTINGS = "sos_settings";

    // Preference keys
    private static final String SOS_ALARM_TRIGGED = "sos_alarm_trigged";
    /**
     * Preference key for the server id of the SOS alarm, written in onCreateDialog case -1 and
     * read by the reset request, the status screen and the countdown's final tick.
     */
    private static final String SOS_ALARM_ID = "sos_alarm_id";

    /**
     * Static so that the static nested GetSosAlarm can assign it; startStopSosAlarm refuses to
     * start a countdown while it is null.
     */
    private static Alarm sosAlarm = null;

    // Preference SharedPreferences and Editor
    private SharedPreferences sharedPreference;
    /**
     * Holds the push registration key that getNewSosAlarmDataRequest requires before it builds a
     * request.
     */
    private SharedPreferences pushSettings;
    /**
     * Reassigned by many methods; each one takes a fresh editor from sharedPreference and commits
     * it before returning.
     */
    private Editor prefEditor;

    // Array lists for selected kins
    private static final int SOS_ALARM_KIN_LIST = R.string.register_kin;
    /**
     * Both constants are string resource ids: loadNewListSelections resolves them with getString
     * into the preference keys kept in listTitle and listKinsId, and getSavedKinsList compares its
     * argument with them to choose between names and ids.
     */
    private static final int SOS_ALARM_KIN_LIST_ID = R.string.register_kin_id;
    /**
     * Parallel lists of the selected kins' names and ids, created in loadNewListSelections; names
     * are matched against arrayListActiveKins when the list view is redrawn.
     */
    private ArrayList<String> savedKinsNames;
    private ArrayList<String> savedKinsIds;
    /**
     * Built each time the add-kins dialog opens; the multi-choice listener reads both arrays at
     * the same index, so they must stay in the same order.
     */
    private String[] stringArrayDialogList = null;
    private String[] stringArrayIdList = null;
    private String listTitle = "";
    private String listKinsId = "";
    /**
     * Counts the kins shown in the adapter; showAddedSosKins sets it from scratch, while dialog
     * toggles and row deletes adjust it, and a value of zero or less makes the code clear the
     * saved selection.
     */
    int numberOfKinsAdded = 0;

    // Alternating list row backgrounds
    private int[] listItemBackground = {R.drawable.list_background_1, R.drawable.list_background_2};

    // EditText
    private EditText editCommentText;

    // Buttons
    private Button button_message_done;
    private Button button_sos_reset_alarm;
    private Button button_sos_go_to_alarm_kins;

    // Input and animation
    private Animation animation;
    private InputMethodManager inputMethodManager;

    // Frame animation
    private AnimationDrawable frameAnimation;

    // Listview
    private ListView listViewKins;

    // Kin adapter and lists
    private KinsActivatedAdapter adapterKinList;
    /**
     * Kins offered in the add-kins dialog: replaced with the server alarm's kins in case -1, or
     * rebuilt from the ACCEPTED entries of mKinList in case OK.
     */
    private ArrayList<Kin> arrayListActiveKins;
    /**
     * Static so that the static LoadKins task can fill it; LoadKins empties it in onPreExecute
     * before each load.
     */
    private static ArrayList<Kin> mKinList;

    // Text fields
    private TextView textview_sos_stop_alarm;
    private TextView text_sos_alarm_triggered;
    private TextView textView_alarm_stop_info;

    // FrameLayout
    private FrameLayout frameLayout_sos_alarm;
    private FrameLayout mWebContainer;

    // Vibrate object
    private Vibrator vibrate;

    // Boolean
    private boolean isAlarmTriggered;
    /**
     * Set once the map page has finished loading and passed as the map-visibility flag when a
     * location result arrives, so the map is never shown half-loaded.
     */
    private boolean isMapLoaded;

    // Web and progress view
    private View mLoadingSpinner;
    private TextView mErrorMessage;
    /**
     * Static, and destroyed and set to null in onDestroy, so it must not be used after the
     * activity is gone.
     */
    private static WebView mWebView;
    private ImageView mPositionImage;

    // Current location
    private CurrentLocation myLocation;
    /**
     * Last fix received from a location search; JavaScriptInterface reports "0" coordinates while
     * it is null.
     */
    private Location userLocation;
    
    // Current tab
    private String mCurrentTab = TAB_SOS_ALARM;
    /**
     * Kept in a field because the tab is changed from dialogs, listeners and the tab callback
     * itself.
     */
    private TabHost mTabHost;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: the layout must be inflated before any findViewById,
        // setupSosSettings creates the lists and views that later steps use, and the tab listener
        // is attached only after both tabs exist.
        super.onCreate(savedInstanceState);

        // Set up layout
        ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
        stub.setInflatedId(R.id.content_import);
        stub.setLayoutResource(R.layout.sos_alarm);
        stub.inflate();

        setTitle(R.string.title_sos);
        setHomeIcon(R.drawable.ic_home_sos);

        // Instance of Vibrator object
        vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Retrieve user data from preferences
        sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        pushSettings = getSharedPreferences(getString(R.string.prefs_app_data), Context.MODE_PRIVATE);

        // Reset alarm button
        button_sos_reset_alarm = (Button) findViewById(R.id.button_sos_reset_alarm);
        button_sos_reset_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        // Alarm Settings button
        button_sos_go_to_alarm_kins = (Button) findViewById(R.id.button_sos_go_to_alarm_kins);
        button_sos_go_to_alarm_kins.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        // SOS button
        textview_sos_stop_alarm = (TextView) findViewById(R.id.button_sos_stop_alarm);
        textview_sos_stop_alarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf"));
        textview_sos_stop_alarm.setText(R.string.sos);

        // Image frame layout
        frameLayout_sos_alarm = (FrameLayout) findViewById(R.id.frameLayout_sos_alarm);

        text_sos_alarm_triggered = (TextView) findViewById(R.id.text_sos_alarm_triggered);
        text_sos_alarm_triggered.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));

        textView_alarm_stop_info = (TextView) findViewById(R.id.textView_alarm_stop_info);
        textView_alarm_stop_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // Setup tabs
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each of the two tabs gets half of the screen width.
        int tabWidth = metrics.widthPixels / 2;

        setupTabs(tabWidth);
        setupSosSettings();
        setupWebView();

        // Tab change listener
        mTabHost.setOnTabChangedListener(this);

        // Initiate Tab view
        mTabHost.setCurrentTabByTag(mCurrentTab);

        // Check if alarm is triggered
        if (sharedPreference.getBoolean(SOS_ALARM_TRIGGED, false)) {
            textView_alarm_stop_info.setText(R.string.info_triggered_sos_alarm);
            setAlarmTrigged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume fetches the SOS alarm from the server again; on success the result is
        // applied by onCreateDialog case -1.
        if (!ConnectionUtils.isOnline(SosAlarm.this)) {
            showDialog(AppDialog.MESSAGE_NO_CONNECTION);
        } else {
            new GetSosAlarm(SosAlarm.this, TAG).execute();
        }
    }

    @Override
    protected void onPause() {
        // A running countdown that has not yet triggered is cancelled by a simulated press on the
        // SOS frame, which takes the stop branch of startStopSosAlarm.
        super.onPause();
        // Stop frame animation
        if (frameAnimation != null) {
            if ((frameAnimation.isRunning()) && (!sharedPreference.getBoolean(SOS_ALARM_TRIGGED, false))) {
                onClick(findViewById(R.id.frameLayout_sos_alarm));
            }
            if (myLocation != null) {
                myLocation.cancelTimer();
            }
            // Once the alarm screen has created an animation, leaving the activity also finishes
            // it, so the next visit starts from onCreate.
            finish();
        }

        // The location timer is cancelled on every pause, whether or not an animation exists.
        if (myLocation != null) {
            myLocation.cancelTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // dismissDialog throws IllegalArgumentException when the progress dialog was never
            // shown; that case is ignored here.
            dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (IllegalArgumentException e) {
            // Do nothing, we just want to make sure the progress dialog is gone.
        }

        // Clearing the callback and the handler queue keeps pending countdown ticks and the
        // delayed server check from running against a destroyed activity.
        locationResult = null;
        mHandler.removeCallbacksAndMessages(null);
        if (myLocation != null) {
            myLocation.cancelTimer();
        }
        myLocation = null;

        // Shutdown WebView
        mWebContainer.removeAllViews();
        mWebView.destroy();

        // Clear up instances and references
        mWebViewClient = null;
        mWebChromeClient = null;
        mWebView = null;
        mWebContainer = null;
        System.gc();
    }

    /**
     * Builds the settings tab: a list of chosen kins framed by a header and footer that hold the
     * message field and buttons. It also restores the saved kin selection from preferences and
     * creates the empty adapter that showAddedSosKins fills later.
     */
    private void setupSosSettings() {

        // Inflate and set up header
        View header = getLayoutInflater().inflate(R.layout.sos_alarm_settings_header, null);

        // Inflate and set up footer
        View footer = getLayoutInflater().inflate(R.layout.sos_alarm_settings_footer, null);

        // Set up the listview
        listViewKins = (ListView) findViewById(R.id.tab_sos_settings);

        // Non-selectable header and footer, no dividers
        listViewKins.addHeaderView(header, null, false);
        // Both the header and the footer are added as non-selectable so that only kin rows react
        // to list selection.
        listViewKins.addFooterView(footer, null, false);
        listViewKins.setDivider(null);
        listViewKins.setDividerHeight(0);

        // Button Done
        button_message_done = (Button) findViewById(R.id.button_message_done);
        button_message_done.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // EditText
        editCommentText = (EditText) findViewById(R.id.edittext_info_to_kins);
        editCommentText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // InputMethodManager
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Animation
        animation = AnimationUtils.makeInAnimation(this, false);
        animation.setDuration(300);

        // EditText with custom font.
        editCommentText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // The comment field starts out unfocusable, so a tap does not open the keyboard; focus is
        // granted only through setEditTextFocus(true).
        setEditTextFocus(false);
        // The Done button is visible only while the comment field has focus.
        editCommentText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    button_message_done.setVisibility(Button.VISIBLE);
                } else {
                    button_message_done.setVisibility(Button.INVISIBLE);
                }
            }
        });

        //Restore preference
        listKinsId = loadNewListSelections(SOS_ALARM_KIN_LIST_ID);
        listTitle  = loadNewListSelections(SOS_ALARM_KIN_LIST);

        // Text field for adding Kins
        TextView textview_sos_alarm_kins = (TextView) findViewById(R.id.textview_sos_alarm_kins);
        textview_sos_alarm_kins.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        Button button_sos_alarm_add_kins = (Button) findViewById(R.id.button_sos_alarm_add_kins);
        button_sos_alarm_add_kins.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        TextView textview_sos_alarm_kins_info = (TextView) findViewById(R.id.textview_sos_alarm_kins_info);
        textview_sos_alarm_kins_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // GPS position
        TextView textview_sos_alarm_my_gps_position = (TextView) findViewById(R.id.textview_sos_alarm_my_gps_position);
        textview_sos_alarm_my_gps_position.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        Button button_gps_postion = (Button) findViewById(R.id.button_gps_postion);
        button_gps_postion.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

        // Save button
        Button button_save_sos_settings = (Button) findViewById(R.id.button_save_sos_settings);
        button_save_sos_settings.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        // Get active Kins
        arrayListActiveKins = new ArrayList<Kin>();

        // Chosen Kins
        adapterKinList = new KinsActivatedAdapter(this, R.layout.list_kins_row, new ArrayList<Kin>());
        // The adapter starts with its own empty list; showAddedSosKins later clears and refills
        // it.
        listViewKins.setAdapter(adapterKinList);

    }

    /**
     * Runs whenever the settings tab is selected, so the kin list is reloaded on every visit while
     * the device is online.
     */
    private void loadSosSettings() {
        sendView("SOS Alarm Confirmation");
        if (ConnectionUtils.isOnline(SosAlarm.this)) {
            new LoadKins(SosAlarm.this, TAG).execute();
        } else {
            showDialog(AppDialog.MESSAGE_NO_CONNECTION);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first Back press only leaves the comment field and hides the keyboard; a Back press
        // without focus returns to the home screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editCommentText.hasFocus()) {
                setEditTextFocus(false);
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels a countdown that has not yet triggered, then returns to HomeActivity with CLEAR_TOP
     * and NEW_TASK so that the activities above it are removed, with no transition animation.
     */
    @Override
    public void onBackPressed() {

        // Stop frame animation
        if ((frameAnimation != null) && frameAnimation.isRunning() && (!sharedPreference.getBoolean(SOS_ALARM_TRIGGED, false))) {
            onClick(findViewById(R.id.frameLayout_sos_alarm));
        }

        Intent intent = new Intent(SosAlarm.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Puts the screen into the triggered state: the pulsing animation, hidden countdown text,
     * visible reset and status buttons, and a disabled SOS frame. It also starts a new location
     * search; while isAlarmTriggered is true, every result sends a position update for the alarm.
     */
    private void setAlarmTrigged() {

        // Set flag
        isAlarmTriggered = true;
        
        setupTriggedAnimation();

        // setupTriggedAnimation has already started the animation; this check keeps it from being
        // started twice.
        if (!frameAnimation.isRunning()) {
            frameAnimation.start();
        }

        textview_sos_stop_alarm.setText("");
        text_sos_alarm_triggered.setVisibility(ImageView.VISIBLE);
        text_sos_alarm_triggered.setText(R.string.sos_alarm_triggered);
        button_sos_go_to_alarm_kins.setVisibility(ImageView.VISIBLE);
        button_sos_reset_alarm.setVisibility(ImageView.VISIBLE);
        // With the frame and the text disabled, no new countdown can begin until the alarm is
        // reset.
        frameLayout_sos_alarm.setEnabled(false);
        textview_sos_stop_alarm.setEnabled(false);

        // Any earlier search is cancelled before a new CurrentLocation replaces it, so only one
        // timer runs.
        if (myLocation != null) {
            myLocation.cancelTimer();
            myLocation = null;
        }
        myLocation = new CurrentLocation();
        // A false return means the search could not start; the GPS dialog is shown and the map
        // area switches to its error message.
        if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
            showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
            setMapViewComponents(false, false, true, false);
        }
    }

    /**
     * Reverses setAlarmTrigged: stops the animation, ends location tracking, restores the idle
     * screen and clears the persisted triggered flag. It is reached from the reset button, which
     * is only visible once setAlarmTrigged has installed frameAnimation.
     */
    private void setAlarmNotTriggered() {

        // Stop frame animation
        frameAnimation.stop();
        isAlarmTriggered = false;

        if (myLocation != null) {
            myLocation.cancelTimer();
            myLocation = null;
        }

        // The count image goes back to its first frame so that the next countdown starts from the
        // same picture.
        ImageView img = (ImageView) findViewById(R.id.count_animation);
        img.setBackgroundResource(R.drawable.count_10);

        textview_sos_stop_alarm.setText(R.string.sos);
        textView_alarm_stop_info.setText(R.string.info_start_sos_alarm);
        text_sos_alarm_triggered.setVisibility(ImageView.GONE);
        button_sos_go_to_alarm_kins.setVisibility(ImageView.GONE);
        button_sos_reset_alarm.setVisibility(ImageView.GONE);
        frameLayout_sos_alarm.setEnabled(true);
        textview_sos_stop_alarm.setEnabled(true);

        // Set preference boolean
        prefEditor = sharedPreference.edit();
        prefEditor.putBoolean(SOS_ALARM_TRIGGED, false);
        prefEditor.commit();

    }

    /**
     * OnCLick metode
     *
     * @param v
     */
    public void onClick(View v) {

        // Stop SOS alarm (button)
        if (v.getId() == R.id.button_sos_stop_alarm) {
            onClick(findViewById(R.id.frameLayout_sos_alarm));
        }
        // Start or stop SOS alarm
        else if (v.getId() == R.id.frameLayout_sos_alarm) {
            startStopSosAlarm();
        }
        // Leave the comment field
        else if (v.getId() == R.id.button_message_done) {

            setEditTextFocus(false);
        }
        // Edit the comment field
        else if (v.getId() == R.id.edittext_info_to_kins) {

            setEditTextFocus(true);
        }
        // GPS position setting
        else if (v.getId() == R.id.button_gps_postion) {

            // Restarts the location search from scratch: the old timer is cancelled and
            // userLocation is cleared, so the map area shows only the spinner until a new result
            // arrives.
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

        }
        // Reset SOS alarm button
        else if (v.getId() == R.id.button_sos_reset_alarm) {
            // The local state and the preference are reset first; then the server is asked to
            // disable the alarm with the stored id, or an empty id if none was ever stored.
            setAlarmNotTriggered();
            new LoadAlarmStates(SosAlarm.this, TAG + " no_extra", sharedPreference.getString(SOS_ALARM_ID, ""),
                    AppConfig.URI_DISABLE_ALARM).execute();

        } else if (v.getId() == R.id.button_sos_go_to_alarm_kins) {

            // Opens the status details of the current alarm, passing its stored id as the
            // "alarmId" extra.
            Intent status = new Intent();
            status.putExtra("alarmId", sharedPreference.getString(SOS_ALARM_ID, ""));
            status.setClass(this, StatusListAlarmDetailsUpdate.class);
            startActivity(status);

            overridePendingTransition(0, 0);

        } else if (v.getId() == R.id.button_save_sos_settings) {

            // Saving needs at least one kin in the adapter; otherwise the set-alarm dialog asks
            // the user to add one.
            if (adapterKinList.kins.size() > 0) {

                // Returns either the full request URI or one of three marker strings, which are
                // checked below case-insensitively.
                String sosAlarmRequest = getNewSosAlarmDataRequest();

                // Missing coordinates: getNewSosAlarmDataRequest has already started a new
                // location search, so pressing save again may succeed once a fix is stored.
                if (sosAlarmRequest.equalsIgnoreCase("loacation_missing")) {

                    Toast.makeText(getBaseContext(), R.string.location_data_contains_error, Toast.LENGTH_LONG).show();

                } else if (sosAlarmRequest.equalsIgnoreCase("textfield_empty")) {

                    Toast.makeText(getBaseContext(), R.string.sos_message_empty, Toast.LENGTH_LONG).show();

                } else if (sosAlarmRequest.equalsIgnoreCase("no_pushID")) {

                    showDialog(AppDialog.getErrorDialog(ErrorMessages.NO_TOKEN_ID));

                } else {

                    // Only a real request URI gets this far, and it is handed to LoadCreateAlarm
                    // to send.
                    new LoadCreateAlarm(SosAlarm.this, TAG, sosAlarmRequest).execute();

                }

            } else {
                showDialog(AppDialog.MESSAGE_DIALOG_SET_ALARM);
            }

        } else if (v.getId() == R.id.button_sos_alarm_add_kins) {

            // Builds a multi-choice dialog over the active kins, with the kins already in
            // savedKinsNames checked in advance.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SosAlarm.this);

            ArrayList<String> kinListNames = new ArrayList<String>();
            ArrayList<String> kinListIds = new ArrayList<String>();

            for (Kin kin : arrayListActiveKins) {
                kinListNames.add(kin.getName());
                kinListIds.add(kin.getKinId());
            }

            // Convert to array data
            int size = kinListNames.size();
            // Names and ids are converted from lists filled in the same loop, so index i names the
            // same kin in both arrays.
            stringArrayDialogList = kinListNames.toArray(new String[size]);
            stringArrayIdList = kinListIds.toArray(new String[size]);

            kinListNames.clear();
            kinListIds.clear();

            boolean[] isSelected = new boolean[stringArrayDialogList.length];
            for (int i = 0; i < isSelected.length; i++) {
                // Checked state is matched by name only, so two kins with the same name are
                // checked together.
                isSelected[i] = savedKinsNames.contains(stringArrayDialogList[i]);
            }

            dialogBuilder
                    .setIcon(R.drawable.ic_home)
                    .setTitle(listTitle)
                    .setMultiChoiceItems(stringArrayDialogList, isSelected, new DialogInterface.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
                            // whichButton is the row index in the dialog, used to look up both the
                            // name and the id.
                            String itemText = stringArrayDialogList[whichButton];
                            String itemId = stringArrayIdList[whichButton];

                            if (isChecked) {

                                // The contains check keeps a kin from being added twice if the
                                // same row reports the same change again.
                                if (!savedKinsNames.contains(itemText)) {
                                    savedKinsNames.add(itemText);
                                    savedKinsIds.add(itemId);
                                    numberOfKinsAdded++;
                                    // Any change to the selection clears the saved-settings flag,
                                    // which blocks the alarm tab until the server save succeeds
                                    // and MESSAGE_SOS_ALARM_DATA_SAVED sets it back to true.
                                    prefEditor = sharedPreference.edit();
                                    prefEditor.putBoolean(TAB_SOS_SETTINGS, false);
                                    prefEditor.commit();
                                }

                            } else {
                                if (savedKinsNames.contains(itemText)) {
                                    savedKinsNames.remove(itemText);
                                    savedKinsIds.remove(itemId);
                                    numberOfKinsAdded--;
                                    prefEditor = sharedPreference.edit();
                                    prefEditor.putBoolean(TAB_SOS_SETTINGS, false);
                                    prefEditor.commit();// Set to false since user has changed the list.
                                }
                            }

                            // If no Kins has been added, remove stored Kinns, since
                            // user has removed all.
                            if (numberOfKinsAdded <= 0) {

                                ClearSelections(listTitle, listKinsId);
                            }

                            // Save changes
                            saveListSelections(listTitle, listKinsId);
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // OK and cancel do the same thing: persist the selection and redraw
                            // the list, so there is no way to discard the edits made in the
                            // dialog.
                            if (numberOfKinsAdded <= 0) {
                                ClearSelections(listTitle, listKinsId);
                            }

                            saveListSelections(listTitle, listKinsId);
                            showAddedSosKins();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            if (numberOfKinsAdded <= 0) {
                                ClearSelections(listTitle, listKinsId);
                            }

                            saveListSelections(listTitle, listKinsId);
                            showAddedSosKins();
                        }
                    }).create().show();

        }
    }

    /**
     * Chooses one of three outcomes: cancel a countdown that is running, start a new countdown
     * when the settings are saved, a server alarm exists and at least one kin is chosen, or
     * otherwise explain what is missing and switch to the settings tab.
     */
    private void startStopSosAlarm() {

        setupAnimation();

        if (frameAnimation.isRunning()) {

            frameAnimation.stop();
            ImageView img = (ImageView) findViewById(R.id.count_animation);
            img.setBackgroundResource(R.drawable.count_10);

            // Removing the pending tick stops the countdown; without it, the runnable would keep
            // counting and trigger the alarm.
            mHandler.removeCallbacks(countdownRunnable);

            textView_alarm_stop_info.setText(R.string.info_start_sos_alarm);
            textview_sos_stop_alarm.setText(R.string.sos);

        } else if (sharedPreference.getBoolean(TAB_SOS_SETTINGS, false) && (sosAlarm != null) && (numberOfKinsAdded > 0)) {
            TextView textView_alarm_stop_info = (TextView) findViewById(R.id.textView_alarm_stop_info);
            textView_alarm_stop_info.setText(R.string.info_stop_sos_alarm);

            // count is reset to 10 before the runnable runs at once, so "10" is shown immediately
            // and a tick follows each second after that.
            count = 10;
            frameAnimation.start();
            countdownRunnable.run();

        } else {
            ImageView img = (ImageView) findViewById(R.id.count_animation);
            img.setBackgroundResource(R.drawable.count_10);
            // The count image is reset even here, because setupAnimation has just replaced the
            // background with the countdown animation.
            showDialog(AppDialog.MESSAGE_DIALOG_SET_SOS_ALARM);
            mTabHost.setCurrentTabByTag(TAB_SOS_SETTINGS);
        }
    }

    /**
     * Set editText comment focus.
     *
     * @param isFocused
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
     * Draw selected Kins from Kin list as a list in the view
     */
    private void showAddedSosKins() {

        adapterKinList.clear();
        numberOfKinsAdded = 0;
        String[] kinNames = getSavedKinsList(SOS_ALARM_KIN_LIST).split(",");

        for (String kinName : kinNames) {

            for (Kin kin : arrayListActiveKins) {

                if (kin.getName().equalsIgnoreCase(kinName) && (!adapterKinList.kins.contains(kin))) {
                    adapterKinList.add(kin);
                    numberOfKinsAdded++;
                }
            }
        }
    }

    /**
     * Checks in a fixed order: the registration key first, then stored coordinates, then a
     * non-empty message. The first missing item decides which marker string is returned; only when
     * all three are present is the request URI built.
     */
    private String getNewSosAlarmDataRequest() {

        String puchId = pushSettings.getString("no.redrock.ixvomex.registration_key", null);
        if (puchId != null) {

            JSONArray jsonAlarmKins = new JSONArray();
            // The chosen kins' ids are sent as a JSON array string inside one path segment.
            for (Kin kin : adapterKinList.kins) {
                jsonAlarmKins.add(kin.getKinId());
            }

            String longitude = sharedPreference.getString("longitude", null);
            String latitude = sharedPreference.getString("latitude", null);

            if ((longitude != null) && (latitude != null)) {

                // Newlines and slashes go through Util.replace before the text is placed in a
                // slash-separated path, and the result is trimmed, so a message of only spaces
                // counts as empty.
                String infoText = Util.replace(Util.replace(editCommentText.getText().toString(), "\n", " "), "/", "");
                infoText = infoText.trim();

                if ((!infoText.equalsIgnoreCase("")) && (!infoText.matches("\\s*"))) {
                    String SLASH = "/";

                    // The path is built from fixed positions after the add-alarm base: credentials
                    // and country code from preferences, a single-space segment, the push key,
                    // longitude, latitude, the stored location name, the message, a fixed alarm
                    // name, the kin ids, the platform, the type "sos" and two constant flags.
                    StringBuilder uriSosALarmRequest = new StringBuilder(AppConfig.URI_ADD_ALARM)
                            .append(sharedPreference.getString("username", "")).append(SLASH)
                            .append(sharedPreference.getString("password", "")).append(SLASH)
                            .append(sharedPreference.getString("country_code", "")).append(SLASH)
                            .append(" ").append(SLASH)
                            .append(puchId).append(SLASH)									 // Push key
                            .append(longitude).append(SLASH)
                            .append(latitude).append(SLASH)
                            .append(sharedPreference.getString("location", " ")).append(SLASH)
                            .append(infoText).append(SLASH)
                            .append("Alarm 1").append(SLASH)
                            .append(jsonAlarmKins.toString()).append(SLASH)
                            .append(AppConfig.PLATFORM).append(SLASH)
                            .append("sos").append(SLASH) 			// Type
                            .append("0").append(SLASH)
                            .append("1");
                    return uriSosALarmRequest.toString();

                } else {
                    // The field is cleared so that the whitespace left by the replacement does not
                    // stay in the field.
                    editCommentText.setText("");
                    return "textfield_empty";
                }

            } else {

                // With no stored coordinates a new location search starts, and the spinner is
                // hidden again if the search cannot begin.
                if (myLocation != null) {
                    myLocation.cancelTimer();
                }
                myLocation = new CurrentLocation();
                mLoadingSpinner.setVisibility(View.VISIBLE);
                if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
                    mLoadingSpinner.setVisibility(View.GONE);
                    showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
                }

                return "loacation_missing";
            }

        } else {
            return "no_pushID";
        }
    }

    /**
     * Applies a finished location search. Without a triggered alarm the search is ended; with one,
     * the position update is sent to the server and the search is kept. The map and marker follow
     * the result. The only caller passes false for both flags, so a null location leads to the
     * no-device dialog.
     */
    private void locationSearchCompleted(Location location, boolean cancelled, boolean locationServicesDisabled) {
        // Remove location service if SOS alarm is NOT triggered. Or if triggered update the position after each location update (and stop when the alarm is resolved). 	
        if (!isAlarmTriggered) {
            if (myLocation != null) {
                myLocation.cancelTimer();
            }
            myLocation = null;
        }
        if (isAlarmTriggered && sosAlarm != null) {
            new UpdateAlarmPosition(SosAlarm.this, TAG, sosAlarm.getAlarmId()).execute();
        }

        userLocation = location;
        // The map is shown only if the page has already loaded; the message view is shown when
        // there is no location and the marker image when there is one.
        setMapViewComponents(false, isMapLoaded, location == null, location != null);

        if (location != null) {
            
            // The coordinates are passed to the page's own function by loading a javascript: URL
            // in the WebView.
            runJavaScript("showLocationByLatLon(" + location.getLatitude() + "," + location.getLongitude() + ");");

        } else if (locationServicesDisabled) {
            showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
        } else {
            showDialog(AppDialog.MESSAGE_NO_LOCATION_DEVICE_AVAILABLE);
        }
    }

    /**
     * Setup components for displaying web (map) view
     */
    private void setMapViewComponents(boolean showSpinner, boolean showMapView, boolean showMessageView, boolean showPositionView) {
        mLoadingSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(showMapView ? View.VISIBLE : View.GONE);
        mErrorMessage.setVisibility(showMessageView ? View.VISIBLE : View.GONE);
        mPositionImage.setVisibility(showPositionView ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        Dialog dialog;

        switch (id) {

            // SOS alarm loaded from server.
            case -1:
                // Reached when GetSosAlarm finishes with an OK result. A single editor is opened
                // here and committed at the end of the case.
                prefEditor = sharedPreference.edit();

                if (sosAlarm != null) {

                    sendView("SOS Alarm");
                    // An alarm whose getIsOn equals "0" is treated as triggered: the flag is
                    // persisted and the triggered screen is restored.
                    if (sosAlarm.getIsOn().equals("0")) {

                        Editor prefEditor = sharedPreference.edit();
                        prefEditor.putBoolean(SOS_ALARM_TRIGGED, true);
                        prefEditor.commit();

                        textView_alarm_stop_info.setText(R.string.info_triggered_sos_alarm);
                        setAlarmTrigged();

                    }

                    // The server's kins replace both the active list and the saved selection, and
                    // the settings count as saved; the save runs on each pass, so after the last
                    // kin all of them are stored.
                    if (sosAlarm.getKins().size() > 0) {

                        arrayListActiveKins = sosAlarm.getKins();

                        ClearSelections(listTitle, listKinsId);

                        for (Kin kin : arrayListActiveKins) {

                            savedKinsNames.add(kin.getName());
                            savedKinsIds.add(kin.getAlarmKinId());
                            saveListSelections(listTitle, listKinsId);
                        }

                        prefEditor.putBoolean(TAB_SOS_SETTINGS, true);
                    }

                    // The alarm id is stored even when the alarm has no kins, so reset and status
                    // still have an id to use.
                    prefEditor.putString(SOS_ALARM_ID, sosAlarm.getAlarmId());
                    editCommentText.setText(sosAlarm.getCommentText());
                    mCurrentTab = TAB_SOS_ALARM;
                    mTabHost.setCurrentTabByTag(mCurrentTab);

                    // Redraws the settings list from the saved names just written, matched against
                    // the server kins.
                    showAddedSosKins();

                    //Get users current location.
                    if (myLocation != null) {
                        myLocation.cancelTimer();
                    }
                    myLocation = new CurrentLocation();
                    mLoadingSpinner.setVisibility(View.VISIBLE);
                    if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
                        mLoadingSpinner.setVisibility(View.GONE);
                        showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
                    }
                } else {
                    // Without a server alarm the settings tab is forced and the saved-settings
                    // flag is cleared, so the alarm tab stays blocked.
                    mCurrentTab = TAB_SOS_SETTINGS;
                    mTabHost.setCurrentTabByTag(mCurrentTab);
                    if (numberOfKinsAdded == 0) {
                        ClearSelections(listTitle, listKinsId);
                    }

                    saveListSelections(listTitle, listKinsId);
                    prefEditor.putBoolean(TAB_SOS_SETTINGS, false);
                }

                prefEditor.commit();
                dialog = null;
                break;

            // Keeps only the kins whose acceptance status is ACCEPTED as choices, then redraws the
            // selected list from the saved names; a missing or empty mKinList leaves the choices
            // unchanged.
            case AppDialog.OK:
                // Clear SOS kins list and add only ACCEPTED kins.
                if (mKinList != null && mKinList.size() > 0) {
                    arrayListActiveKins.clear();
                    Iterator<Kin> itKin = mKinList.iterator();

                    while (itKin.hasNext()) {
                        Kin kin = itKin.next();
                        if (kin.getAcceptanceStatus() == KinAcceptanceStatus.ACCEPTED) {
                            arrayListActiveKins.add(kin);
                        }
                    }

                    // Draw chosen Kins
                    showAddedSosKins();
                }

                //Get users current location.
                if (myLocation != null) {
                    myLocation.cancelTimer();
                }
                myLocation = new CurrentLocation();
                mLoadingSpinner.setVisibility(View.VISIBLE);
                if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
                    mLoadingSpinner.setVisibility(View.GONE);
                    showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
                }
                dialog = null;
                break;

            // Shown by both async tasks in onPreExecute and dismissed in onPostExecute.
            case AppDialog.PROGRESS_DIALOG_ID:
                dialog = AppDialog.showProgressDialog(this);
                break;

            case AppDialog.MESSAGE_ALARM_DISABLED:
                alertBox.setTitle(getString(R.string.message));
                alertBox.setMessage(getString(R.string.alarm_deactivated_text));
                alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the disabled-alarm message reloads the SOS alarm from the
                        // server.
                        new GetSosAlarm(SosAlarm.this, TAG).execute();
                    }
                });
                dialog = alertBox.create();
                break;

            case AppDialog.MESSAGE_DIALOG_SET_ALARM:
                alertBox.setTitle(getString(R.string.error_message));
                alertBox.setMessage(getString(R.string.error_message_set_alarm_at_least_one_kin));
                alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With no kins to choose from, the user is sent to the kin list screen to
                        // add some; otherwise the dialog simply closes.
                        if (arrayListActiveKins.size() == 0) {

                            Intent intent = new Intent(SosAlarm.this, ListKinsActivity.class);
                            startActivity(intent);

                            overridePendingTransition(0, 0);
                            dialog.dismiss();

                        } else {
                            dialog.dismiss();
                        }
                    }
                });

                alertBox.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (arrayListActiveKins.size() == 0) {
                            Intent intent = new Intent(SosAlarm.this, ListKinsActivity.class);
                            startActivity(intent);
                            overridePendingTransition(0, 0);
                            dialog.dismiss();

                        }
                    }
                });
                dialog = alertBox.create();
                break;

            // Shown at the end of the countdown. The flag is persisted first; then the alarm is
            // reloaded from the server, or, in failover mode, checked once more after five seconds
            // and only if failover has ended by then.
            case AppDialog.MESSAGE_ALARM_TRIGGERED:
                prefEditor = sharedPreference.edit();
                prefEditor.putBoolean(SOS_ALARM_TRIGGED, true);
                prefEditor.commit();

                textView_alarm_stop_info.setText(R.string.info_triggered_sos_alarm);

                // Check if alarm is triggered on the server
                if (!ConnectionUtils.isFailover(this)) {
                    new GetSosAlarm(SosAlarm.this, TAG).execute();
                } else {
                    // Wait for 5 seconds before checking if the sos alarm is registered
                    // on the server
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!ConnectionUtils.isFailover(SosAlarm.this)) {
                                new GetSosAlarm(SosAlarm.this, TAG).execute();
                            }
                        }
                    }, 5000);
                }

                dialog = null;
                break;

            // Undoes the triggered screen in the same way as setAlarmNotTriggered, clears the
            // persisted flag, and then explains that the alarm was not triggered.
            case AppDialog.MESSAGE_SOS_ALARM_NOT_TRIGGERED:
                frameAnimation.stop();
                ImageView img = (ImageView) findViewById(R.id.count_animation);
                img.setBackgroundResource(R.drawable.count_10);

                textview_sos_stop_alarm.setText("SOS");
                text_sos_alarm_triggered.setVisibility(ImageView.GONE);
                button_sos_go_to_alarm_kins.setVisibility(ImageView.GONE);
                button_sos_reset_alarm.setVisibility(ImageView.GONE);
                frameLayout_sos_alarm.setEnabled(true);
                textview_sos_stop_alarm.setEnabled(true);

                // Set preference boolean
                prefEditor = sharedPreference.edit();
                prefEditor.putBoolean(SOS_ALARM_TRIGGED, false);
                prefEditor.commit();

                alertBox.setTitle(getString(R.string.error_message));
                alertBox.setMessage(getString(R.string.dialog_message_sos_alarm_not_triggered));
                alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }

                });
                dialog = alertBox.create();

                break;

            // Confirming or cancelling marks the settings as saved and moves to the alarm tab,
            // which onTabChanged will now allow.
            case AppDialog.MESSAGE_SOS_ALARM_DATA_SAVED:
                alertBox.setTitle(getString(R.string.dialog_title_sos_alarm_data_saved));
                alertBox.setMessage(getString(R.string.dialog_message_sos_alarm_data_saved));
                alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefEditor = sharedPreference.edit();
                        prefEditor.putBoolean(TAB_SOS_SETTINGS, true);
                        prefEditor.commit();
                        mCurrentTab = TAB_SOS_ALARM;
                        mTabHost.setCurrentTabByTag(mCurrentTab);
                    }
                });
                alertBox.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        prefEditor = sharedPreference.edit();
                        prefEditor.putBoolean(TAB_SOS_SETTINGS, true);
                        prefEditor.commit();
                        mCurrentTab = TAB_SOS_ALARM;
                        mTabHost.setCurrentTabByTag(mCurrentTab);

                    }
                });
                dialog = alertBox.create();
                break;

            // Reads the coordinates stored in preferences, not userLocation; a value of "0" in
            // either one is treated as no fix and brings up the GPS dialog, and missing values
            // show a short toast.
            case AppDialog.UPDATED_LOCATION_DATA:
                // Remove spinner.
                mLoadingSpinner.setVisibility(View.GONE);

                // Show location on web view
                String longitude = sharedPreference.getString("longitude", null);
                String latitude = sharedPreference.getString("latitude", null);
                if ((longitude != null) && (latitude != null)) {
                    if (!longitude.equals("0") && !latitude.equals("0")) {
                        runJavaScript("showLocationByLatLon(" + latitude + "," + longitude + ");");
                    } else {
                        showDialog(AppDialog.MESSAGE_NEED_TO_ACTIVATE_GPS);
                    }
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), getString(R.string.position_data_missing), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                dialog = null;
                break;

            // Both ways of closing this dialog move to the settings tab.
            case AppDialog.MESSAGE_DIALOG_SET_SOS_ALARM:
                alertBox.setTitle(getString(R.string.dialog_title_sos_alarm_data_saved));
                alertBox.setMessage(getString(R.string.error_message_store_sos_alarm_data));
                alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentTab = TAB_SOS_SETTINGS;
                        mTabHost.setCurrentTabByTag(mCurrentTab);
                    }
                });

                alertBox.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCurrentTab = TAB_SOS_SETTINGS;
                        mTabHost.setCurrentTabByTag(mCurrentTab);
                    }
                });
                dialog = alertBox.create();
                break;
            default:
                // Every other id is built by AppDialog.
                dialog = AppDialog.showDialog(this, id);
                break;
        }

        return dialog;
    }

    @Override
    public void onTabChanged(String tabId) {

        // When changing the tabs you have to check if Kins has been
        // selected. If so go to the tab, if not go to the
        // settings tab.
        if (tabId.equalsIgnoreCase(TAB_SOS_ALARM)) {

            // Check if at least one Kin is selected.
            if (!sharedPreference.getBoolean(TAB_SOS_SETTINGS, false)) {
                showDialog(AppDialog.MESSAGE_DIALOG_SET_SOS_ALARM);

                mCurrentTab = TAB_SOS_SETTINGS;
                mTabHost.setCurrentTabByTag(mCurrentTab);

            } else if (ConnectionUtils.isOnline(this)) {
                new GetSosAlarm(SosAlarm.this, TAG).execute();
            } else {
                showDialog(AppDialog.MESSAGE_NO_CONNECTION);
            }
        } else if (tabId.equalsIgnoreCase(TAB_SOS_SETTINGS)) {
            loadSosSettings();
        }

    }

    /**
     * Loads the user's SOS alarm. The progress dialog is shown first, the request runs in the
     * background, the first alarm found is handed to the UI thread through publishProgress, and
     * the outcome becomes either showDialog(-1) or an error dialog. Being static, it reaches the
     * activity only through mContext.
     */
    static class GetSosAlarm extends AsyncTask<Void, ArrayList<?>, Integer> {

        /**
         * Keys of the SparseArray returned by ResponsHelper: key 2 holds the alarms, and keys 3
         * and 4 are status markers for an empty array and a missing tag.
         */
        private static final Integer ALARMS_FROM_JSON_ARRAY = 2;
        private static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY = 3;
        private static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;
        Context mContext;
        String mTAG;

        public GetSosAlarm(Context conext, String TAG) {
            mTAG = TAG;
            mContext = conext;
        }

        @Override
        protected void onPreExecute() {
            ((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            Integer statusType = 0;

            // Generate URL.
            String uriGetAlarmList;
            try {
                uriGetAlarmList = AppConfig.getLoadRequest(mContext, AppConfig.URI_GET_SOS_ALARM);
            } catch (UnsupportedEncodingException e) {
                return ErrorMessages.URI_EXCEPTION;
            }

            URI uri;
            try {
                uri = AppConfig.getUri(uriGetAlarmList);
            } catch (URISyntaxException e) {
                return ErrorMessages.URI_EXCEPTION;
            }

            // The response maps a status key to an optional list; the presence of the alarm key
            // means alarms were parsed.
            SparseArray<ArrayList<?>> returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList(mContext, uri, new StringBuilder(mTAG).append(" update").toString());

            ArrayList<?> alarmList = returnStatusAlarmList.get(ALARMS_FROM_JSON_ARRAY, null);

            if (alarmList != null) {
                publishProgress(alarmList);
                statusType = ErrorMessages.OK; // Result as an OK response from the server
            } else {
                // Without an alarm list, the first key is taken as the status: an empty array
                // still counts as OK, and a missing tag becomes MISSING_JSON_TAG.
                statusType = returnStatusAlarmList.keyAt(0);
                if (statusType == ALARMS_FROM_JSON_ARRAY_EMPTY) {
                    statusType = ErrorMessages.OK;
                } else if (statusType == ALARMS_FROM_JSON_ARRAY_MISSING_TAG) {
                    statusType = ErrorMessages.MISSING_JSON_TAG;
                }
            }

            return statusType;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(ArrayList<?>... values) {

            // Only the first alarm is kept; it is read into sosAlarm before the list is cleared.
            ArrayList<Alarm> alarms = (ArrayList<Alarm>) values[0];
            SosAlarm.sosAlarm = alarms.get(0);

            if (alarms != null) {
                alarms.clear();
            }

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Failures to dismiss or show are ignored, so a result arriving after the activity has
            // gone does nothing.
            try {
                ((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
            } catch (Exception e) {
                // do nothing
            }

            if (result.intValue() == ErrorMessages.OK) {
                try {
                    ((Activity) mContext).showDialog(-1);
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                try {
                    ((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Loads the user's kins into the static mKinList: the list is emptied before the request,
     * filled on the UI thread from the published result, and the outcome is reported through a
     * dialog.
     */
    static class LoadKins extends AsyncTask<Void, ArrayList<?>, Integer> {

        /**
         * Key 0 of the response array holds the parsed kins.
         */
        private static final Integer KINS_JSON_ARRAY_ = 0;
        private String mTAG;
        private Context mContext;

        public LoadKins(Context context, String TAG) {
            mContext = context;
            mTAG = TAG;
        }

        @Override
        protected void onPreExecute() {
            ((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);

            // The list is emptied rather than replaced when it already exists, so any reference to
            // it sees the new load.
            if (mKinList == null) {
                mKinList = new ArrayList<Kin>();
            } else {
                mKinList.clear();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onProgressUpdate(ArrayList<?>... values) {
            if (mKinList == null) {
                mKinList = new ArrayList<Kin>();
            }

            ArrayList<Kin> kins = (ArrayList<Kin>) values[0];

            Iterator<Kin> itKins = kins.iterator();

            while (itKins.hasNext()) {
                mKinList.add(itKins.next());
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer statusType = 0;

            // Generate URL
            String urlLoadKinsRequest;
            try {
                urlLoadKinsRequest = AppConfig.getLoadRequest(mContext, AppConfig.URI_GET_KINS_PATH);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return ErrorMessages.URI_EXCEPTION;
            }

            URI uri;
            try {
                uri = AppConfig.getUri(urlLoadKinsRequest);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return ErrorMessages.URI_EXCEPTION;
            }

            SparseArray<ArrayList<?>> returnStatusKinList = ResponsHelper.getStatusRequestArrayList(mContext, uri, mTAG);

            ArrayList<?> kinList = returnStatusKinList.get(KINS_JSON_ARRAY_, null);

            if (kinList != null) {
                publishProgress(kinList);
                statusType = ErrorMessages.OK;
            } else {
                // Without a kin list, the first key of the response is used as the status.
                statusType = returnStatusKinList.keyAt(0);

            }
            return statusType;
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                ((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
            } catch (Exception e) {
                // do nothing
            }

            // A successful load with no kins asks the user to add one; any other result is passed
            // to AppDialog.getErrorDialog.
            if (result.intValue() == ErrorMessages.OK && (mKinList == null || mKinList.size() == 0)) {
                ((Activity) mContext).showDialog(AppDialog.MESSAGE_DIALOG_SET_ALARM);
            } else {
                ((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
            }
        }
    }

    /**
     * Adapter for the kins selected for the SOS alarm.
     */
    class KinsActivatedAdapter extends ArrayAdapter<Kin> {

        LayoutInflater inflator;
        Context context;
        ArrayList<Kin> kins;

        public KinsActivatedAdapter(Context context, int textViewResourceId, ArrayList<Kin> kins) {
            super(context, R.layout.list_item_register_alarm_activate_kin, kins);
            this.context = context;
            this.kins = kins;
            inflator = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses row views through a ViewHolder kept in the view's tag; only new rows are
            // inflated and given the typeface.
            ViewHolder holder;

            View v = convertView;
            if (v == null) {
                final LayoutInflater vi = getLayoutInflater();
                v = vi.inflate(R.layout.list_kins_sos_row, null, false);
                holder = new ViewHolder();
                holder.kin_name = (TextView) v.findViewById(R.id.textViewKinName);
                holder.kin_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
                holder.kin_delete = (ImageButton) v.findViewById(R.id.list_button_delete);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.kin_name.setText(kins.get(position).getName());
            holder.kin_name.setTag(kins.get(position));

            // The delete listener is set again on every bind, so it always captures the row's
            // current position.
            holder.kin_delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guards against a stale position after the list has shrunk; for example, with
                    // two rows, position 1 is allowed and position 2 is not.
                    if (numberOfKinsAdded > 0 && (position + 1) <= kins.size()) {
                        try {
                            Kin kin = (Kin) getItem(position);
                            String kinName = kin.getName();
                            String kinId = kin.getKinId();

                            // The name is removed by value and the id by the kin's own id, and the
                            // kin is also removed from the adapter before the list is redrawn.
                            if (savedKinsNames.contains(kinName)) {
                                savedKinsNames.remove(kinName);
                                savedKinsIds.remove(kinId);
                                numberOfKinsAdded -= 1;
                                adapterKinList.remove(kin);

                                // If the adapter is empty, reset the saved Kin list
                                if (kins.size() == 0) {
                                    numberOfKinsAdded = 0;
                                    ClearSelections(listTitle, listKinsId);
                                }

                                saveListSelections(listTitle, listKinsId);
                                showAddedSosKins();
                            }

                            // Any delete clears the saved-settings flag, so the alarm cannot start
                            // until the new selection is saved.
                            prefEditor = sharedPreference.edit();
                            prefEditor.putBoolean(TAB_SOS_SETTINGS, false);
                            prefEditor.commit();

                        } catch (Exception e) {

                            // Something happened when deleting
                            // so just clear the list, we can
                            // not trust the list anyway.
                            ClearSelections(listTitle, listKinsId);
                            saveListSelections(listTitle, listKinsId);
                            showAddedSosKins();
                        }
                    }
                }
            });

            // Even positions get the first background and odd positions the second; for example,
            // rows 0, 1 and 2 use backgrounds 0, 1 and 0.
            v.setBackgroundDrawable((position & 1) == 1 ? getResources().getDrawable(listItemBackground[1]) : getResources()
                    .getDrawable(listItemBackground[0]));
            return v;
        }

        class ViewHolder {
            TextView kin_name;
            ImageButton kin_delete;
        }
    }

    /**
     * Created when the activity is constructed; it runs the countdown ticks and the delayed
     * failover check, and all of its callbacks are removed in onDestroy.
     */
    private Handler mHandler = new Handler();

    private int count = 10;
    /**
     * Runs one countdown tick. With count at 10 it shows "10" and, since 10 > 0, leaves count at 9
     * and schedules the next tick with a short vibration. The tick that shows "0" finds 0 > 0
     * false, leaving count at -1, so the alarm triggers about ten seconds after the first number
     * appears.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            textview_sos_stop_alarm.setText(Integer.toString(count));
            // Counts down to and including 0 before the alarm is triggered
            if (count-- > 0) {
                mHandler.postDelayed(countdownRunnable, 1000);
                vibrate.vibrate(500);
            } else {
                frameAnimation.stop();
                vibrate.cancel();

                // Copies the stored alarm id under "triggered_alarm_id" before the service starts.
                prefEditor = sharedPreference.edit();
                prefEditor.putString("triggered_alarm_id",
                        sharedPreference.getString(SOS_ALARM_ID, ""));
                prefEditor.commit();

                setAlarmTrigged();

                // TriggerAlarmService is started before MESSAGE_ALARM_TRIGGERED reloads the alarm
                // to confirm it on the server.
                startService(new Intent(SosAlarm.this, TriggerAlarmService.class));
                showDialog(AppDialog.MESSAGE_ALARM_TRIGGERED);

            }
        }
    };

    /**
     * Ignores results whose context is not this activity; the rest are handed to
     * locationSearchCompleted on the UI thread, because that method updates views.
     */
    private CurrentLocation.LocationResult locationResult = new CurrentLocation.LocationResult() {
        @Override
        public void gotLocation(final Location location, final Context context) {
            if (context instanceof SosAlarm) {
                runOnUiThread(new Runnable() {
                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run() {
                        locationSearchCompleted(location, false, false);
                    }
                });
            }
        }
    };

    /**
     * Drives the map area: the spinner shows while the page loads, the map and marker appear only
     * when the page has finished and a location is known, and a load error shows the
     * position-missing toast.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setMapViewComponents(true, false, false, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            isMapLoaded = true;
            if (userLocation != null) {
                setMapViewComponents(false, true, false, true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.position_data_missing), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    };

    /**
     * Console messages from the map page are dropped.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }
    };

    /**
     * Exposed to the map page under the name "ixvomex"; each getter returns the last fix as a
     * string, or "0" when there is none.
     */
    private class JavaScriptInterface {
        public String getLatitude() {
            return userLocation == null ? "0" : Double.toString(userLocation.getLatitude());
        }

        public String getLongitude() {
            return userLocation == null ? "0" : Double.toString(userLocation.getLongitude());
        }
    }

    /**
     * Sets up the map WebView. All touches are consumed so the map cannot be panned, and the
     * JavaScript settings, the bridge and the page load are posted to run once the view is ready.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        mWebContainer = (FrameLayout) findViewById(R.id.webview_container);
        mLoadingSpinner = findViewById(R.id.loading_spinner);
        mWebView = (WebView) findViewById(R.id.mapview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mPositionImage = (ImageView) mWebContainer.findViewById(R.id.imageView1);
        mErrorMessage = (TextView) mWebContainer.findViewById(R.id.error_message);

        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

        mWebView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mWebView.post(new Runnable() {
            public void run() {
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
                mWebView.getSettings().setAppCacheEnabled(true);
                mWebView.addJavascriptInterface(new JavaScriptInterface(), "ixvomex");
                mWebView.loadUrl(AppConfig.MAP_URL);
            }
        });

    }


    /**
     * Will execute provided JavaScript via webview.
     *
     * @param js the JavaScript to execute.
     */
    private void runJavaScript(String js) {
        mWebView.loadUrl("javascript:" + js);
    }

    /**
     * Get selected Kins as a comma separated string. The checkbox list string are the same as the list string.
     *
     * @return Selected Kins from the Kins list as an comma separated string.
     */
    private String getSavedKinsList(int listId) {
        String savedItems = "";

        // Get saved Kins names
        if (listId == SOS_ALARM_KIN_LIST) {

            for (int i = 0; i < savedKinsNames.size(); i++) {
                if (savedItems.length() > 0) {
                    savedItems = savedItems + "," + savedKinsNames.get(i);
                } else {
                    savedItems = savedItems + savedKinsNames.get(i);
                }
            }

            // Get saved Kins Ids
        } else if (listId == SOS_ALARM_KIN_LIST_ID) {
            for (int i = 0; i < savedKinsIds.size(); i++) {
                if (savedItems.length() > 0) {
                    savedItems = savedItems + "," + savedKinsIds.get(i);
                } else {
                    savedItems = savedItems + savedKinsIds.get(i);
                }
            }

        }

        return savedItems;
    }

    /**
     * Clear saved Kins from the saved Kins list.
     *
     * @param listNames
     * @param listIds
     */
    public void ClearSelections(String listNames, String listIds) {
        savedKinsNames.clear();
        savedKinsIds.clear();
        saveListSelections(listNames, listIds);
    }

    /**
     * Save selected Kins from the Kins list. Use separate preferences for checkbox items and listview items.
     */
    private void saveListSelections(String listNames, String listIds) {
        prefEditor = sharedPreference.edit();
        String savedItems = getSavedKinsList(SOS_ALARM_KIN_LIST);

        prefEditor.putString(listNames, savedItems);

        String savedIds = getSavedKinsList(SOS_ALARM_KIN_LIST_ID);

        prefEditor.putString(listIds, savedIds);

        prefEditor.commit();
    }

    /**
     * Populate new lists with SOS Alarm kins from preferences or create new list.
     *
     * @return newList
     */
    private String loadNewListSelections(int listId) {

        if (savedKinsNames == null || savedKinsIds == null) {
            savedKinsNames = new ArrayList<String>();
            savedKinsIds = new ArrayList<String>();
        }

        String newList = getString(listId);
        
        if (sharedPreference.contains(newList)) {
            String savedItems = (sharedPreference.getString(newList, ""));

            if (listId == SOS_ALARM_KIN_LIST) {
                savedKinsNames.addAll(Arrays.asList(savedItems.split(",")));
            } else if (listId == SOS_ALARM_KIN_LIST_ID) {
                savedKinsIds.addAll(Arrays.asList(savedItems.split(",")));
            }
        }
        return newList;
    }

    /**
     * Set up tabs
     *
     * @param screenWidth
     */
    private void setupTabs(int screenWidth) {
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tabbar_divider);

        mTabHost.addTab(newTab(TAB_SOS_ALARM, R.string.tab_sos_alarm, R.id.tab_sos_alarm, screenWidth));
        
        mTabHost.addTab(newTab(TAB_SOS_SETTINGS, R.string.tab_sos_settings, R.id.tab_sos_settings, screenWidth));
    }

    /**
     * Create a new tab and adjust size an fonts acording to current device
     *
     * @param tag
     * @param labelId
     * @param tabContentId
     * @param screenWidth
     *
     * @return the tab spec
     */
    private TabSpec newTab(String tag, int labelId, int tabContentId, int screenWidth) {

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab, (ViewGroup) findViewById(android.R.id.tabs), false);
        ((TextView) tabIndicator.findViewById(R.id.tab_content)).setText(labelId);
        
        ((TextView) tabIndicator.findViewById(R.id.tab_content)).setWidth(screenWidth);
        ((TextView) tabIndicator.findViewById(R.id.tab_content)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));

        TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(tabIndicator);
        spec.setContent(tabContentId);
        return spec;
    }

    /**
     * Set up animation drawable for sos alarm init
     */
    private void setupAnimation() {
        ImageView img = (ImageView) findViewById(R.id.count_animation);
        img.setBackgroundResource(R.drawable.animation_sos);
        frameAnimation = (AnimationDrawable) img.getBackground();
    }

    /**
     * Set up animation drawable for sos alarm
     */
    private void setupTriggedAnimation() {
        ImageView img = (ImageView) findViewById(R.id.count_animation);
        img.setBackgroundResource(R.drawable.animation_sos_triggered);
        frameAnimation = (AnimationDrawable) img.getBackground();
        frameAnimation.start();

    }

    // Restart the location search when returning from another activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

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

/*
 * Shows the user's alarms and, for a chosen alarm, the kins who were alerted. The data comes from
 * a server, and the screen has two pages in a ViewSwitcher: child 0 is the alarm list and child 1
 * is the selected alarm's details with its kin list. Each reload runs UpdateStatusList, which
 * clears the static alarm adapter, fetches the alarms in the background and refills the adapter on
 * the UI thread. Picking a row calls showAlarmDetails, which fills the kin adapter and sets up the
 * action button. That button starts LoadAlarmStates, either to fetch the kins' responses to a
 * released alarm or to disable an active alarm. Both tasks report back through showDialog codes
 * that onCreateDialog turns into dialogs or view updates.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.Util;

public class StatusListAlarmInfo extends BaseActivity {
	/**
	 * Passed to both tasks as their request tag; LoadAlarmStates gets it with " status" or no
	 * suffix, and UpdateStatusList adds " update" itself.
	 */
	private final String	sTAG			= StatusListAlarmInfo.class.getSimpleName();

	/**
	 * Indices of the ViewSwitcher children, also stored in currentView, which onCreateDialog reads
	 * on AppDialog.OK to decide whether to redraw the details or show the list.
	 */
	private static final int				ALARM_LIST						= 0;
	private static final int				KIN_LIST						= 1;
	private int								currentView						= ALARM_LIST;
	/**
	 * Row backgrounds chosen by position parity in both adapters, so consecutive rows alternate.
	 */
	private int[]							mListItemBackground				= new int[] {
			R.drawable.list_background_1, R.drawable.list_background_2 };

	private Button							button_AlarmAction;
	private AlertDialog.Builder				alertBox;
	/**
	 * Shared with UpdateStatusList and LoadAlarmStates. These are set in onCreate and set to null
	 * in onDestroy, so both tasks check for null before using them.
	 */
	private static AlarmAdapter				alarmsAdapter;
	private static KinsAdapter				adapterListKins;

	private ListView						listAlarms;
	private ListView						listAlarmKins;
	private ViewSwitcher					viewSwitcher;

	private LayoutInflater					inflater;
	private TextView						textview_header_title;
	private TextView						textView_alarm_status_title;
	private TextView						timeText;
	private TextView						alarmStatus;
	private Alarm							selectedAlarm;
	/**
	 * True while the detail page shows the kins' responses to a released alarm rather than the
	 * alarm's own kin list; showAlarmDetails then keeps the kin adapter's contents and switches
	 * the title and button icons.
	 */
	private boolean							showKinsCalled	= false;									// navigating
																										// in
																										// alarmView
	private boolean							bAlarmIsReleased				= false;

	int										currentAlarmPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// appBar

		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.alarm_list_dual);
		View rootElement = (View) stub.inflate();

		setTitle(R.string.title_status_list);
		setHomeIcon(R.drawable.ic_home_status);

		setActionBarIcon(R.id.action_status);
		showBottomBar();
		setBottomBar(findViewById(R.id.action_statuslist));

		// initialiserer funksjon for viewSwitcher min alarmer
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher_content);
		inflater = LayoutInflater.from(this);

		// ListOfAlarmsViews

		listAlarms = (ListView) findViewById(R.id.list_view_alarms);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.alarm_list_header, listAlarms, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.alarm_list_footer, listAlarms, false);

		// Header and footer are added as non-selectable, but they still take list positions, which
		// is why click positions are shifted by one below.
		listAlarms.addHeaderView(header, null, false);
		listAlarms.addFooterView(footer, null, false);
		// Dividers are removed because rows are told apart by the alternating backgrounds.
		listAlarms.setDivider(null);
		listAlarms.setDividerHeight(0);
		// The same header view is fetched again into textview_header_title further down, where its
		// typeface is replaced by Roboto-Light.
		TextView title = (TextView) findViewById(R.id.textview_header_title);
		title.setText(getResources().getString(R.string.status_list_alarms));
		title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// This is the empty-list button; onClick maps it to dialog 49, which asks for confirmation
		// before emptying the list on the server.
		Button action = (Button) findViewById(R.id.button_action);
		action.setText(getResources().getString(R.string.empty_statuslist));
		action.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		action.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_button_empty_list), null, null, null);

		// Starts empty and is filled only by UpdateStatusList.onProgressUpdate.
		alarmsAdapter = new AlarmAdapter(this, R.layout.alarm_status_list_item, new ArrayList<Alarm>());
		listAlarms.setAdapter(alarmsAdapter);

		listAlarms.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View view, final int position, long id) {
				// Subtracts one for the header row, e.g. tapping the first alarm gives position 1
				// and adapter index 0.
				Alarm alarm = (Alarm) alarmsAdapter.getItem(position - 1);

				// Details are filled before the switch so the slide animation reveals a populated
				// page.
				showAlarmDetails(alarm);
				viewSwitcher.setOutAnimation(StatusListAlarmInfo.this, R.anim.push_left_out);
				viewSwitcher.setInAnimation(StatusListAlarmInfo.this, R.anim.push_left_in);
				viewSwitcher.setDisplayedChild(KIN_LIST);
			}
		});

		// Shown in place of the list while the adapter holds no alarms.
		listAlarms.setEmptyView(findViewById(android.R.id.empty));

		// listOfKinsWithStatus
		listAlarmKins = (ListView) findViewById(R.id.list_view_alarm_kins);
		ViewGroup headerAlarmKins = (ViewGroup) inflater.inflate(R.layout.alarm_kin_list_header, listAlarmKins, false);
		ViewGroup footerAlarmKins = (ViewGroup) inflater.inflate(R.layout.alarm_kin_list_footer, listAlarmKins, false);

		listAlarmKins.addHeaderView(headerAlarmKins, null, false);
		listAlarmKins.addFooterView(footerAlarmKins, null, false);

		adapterListKins = new KinsAdapter(this, R.layout.list_kins_status_row, new ArrayList<Kin>());
		listAlarmKins.setAdapter(adapterListKins);
		// Each add and clear refreshes the kin list at once, so tasks can add kins one by one.
		adapterListKins.setNotifyOnChange(true);

		/* AlarmInformation */
		textview_header_title = (TextView) findViewById(R.id.textview_header_title);
		textview_header_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		textView_alarm_status_title = (TextView) findViewById(R.id.textView_alarm_status_title);
		textView_alarm_status_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		timeText = (TextView) findViewById(R.id.textView_alarm_time);
		timeText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		alarmStatus = (TextView) findViewById(R.id.textView_alarm_status);
		alarmStatus.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// The banner goes into the inflated root, with its unit id looked up under the key
		// "StatusList".
		setupBannerAd((LinearLayout)rootElement, AppConfig.getAdUnitId("StatusList"));

	}

	@Override
	public void onStart() {
		super.onStart();
		sendView("Status List");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads each time the screen returns to the front so the list follows the server; when
		// offline, only the no-connection dialog shows and the adapter keeps its rows.
		if (ConnectionUtils.isOnline(getApplicationContext())) {
			new UpdateStatusList(this, sTAG, AppConfig.URL_GET_STATUSLIST).execute();

		} else {
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
		}
	}

	/**
	 * Dispatches on the clicked view's id; the action button's meaning depends on showKinsCalled
	 * and bAlarmIsReleased, which showAlarmDetails and this method set.
	 */
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.button_action) {
			// 49 is the local id of the empty-list confirmation built in onCreateDialog.
			showDialog(49);
		} else if (id == R.id.button_AlarmList) {
			// Only the animations and currentView are set here; the switcher goes back to
			// ALARM_LIST in onCreateDialog's AppDialog.OK case when the reload's result arrives.
			viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
			viewSwitcher.setInAnimation(this, R.anim.push_right_in);
			currentView = ALARM_LIST;
			showKinsCalled = false;

			new UpdateStatusList(this, sTAG, AppConfig.URL_GET_STATUSLIST).execute();

		} else if (id == R.id.button_AlarmAction) {
			// Leaving the response view: the flag is cleared first so showAlarmDetails refills the
			// kins from selectedAlarm, and currentView stays KIN_LIST so the result dialog redraws
			// these details instead of leaving the page.
			if (showKinsCalled) {
				showKinsCalled = false;
				viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
				viewSwitcher.setInAnimation(this, R.anim.push_right_in);
				currentView = KIN_LIST;
				showAlarmDetails(selectedAlarm);

				new UpdateStatusList(this, sTAG, AppConfig.URL_GET_STATUSLIST).execute();

			} else if (bAlarmIsReleased) {
				// Set before the task starts so that, when MESSAGE_GET_ACTIVATED_ALARM_INFO
				// arrives, showAlarmDetails draws response mode and keeps the kins the task
				// loaded.
				showKinsCalled = true;

				new LoadAlarmStates(this, sTAG + " status", selectedAlarm.getAlarmId(), AppConfig.URI_ACTIVATED_ALARM_INFO).execute();
			} else {
				// Reached when the button reads "turn off"; it is invisible for alarms whose isOn
				// is "0". On success the task stops the services and shows MESSAGE_ALARM_DISABLED,
				// whose button reloads the list.
				new LoadAlarmStates(this, sTAG, selectedAlarm.getAlarmId(), AppConfig.URI_DISABLE_ALARM).execute();
				showKinsCalled = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// From the detail page, Back returns to the list through a reload; from the list, it opens
		// HomeActivity with no transition and finishes this screen.
		int displayedChild = viewSwitcher.getDisplayedChild();
		showKinsCalled = false;
		if (displayedChild == ALARM_LIST) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		} else {
			viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
			viewSwitcher.setInAnimation(this, R.anim.push_right_in);
			currentView = ALARM_LIST;
			new UpdateStatusList(this, sTAG, AppConfig.URL_GET_STATUSLIST).execute();

			super.setHomeIcon(R.drawable.ic_home_status);
		}
	}

	/**
     * 
     * Sets up the ViewSwitcher layout
     * 
     * @param alarm
     */

	public void showAlarmDetails(Alarm alarm) {

		// The flag is cleared so that only the status checks below can set it; the button is made
		// visible and is hidden further down only for alarms that are off and not released.
		selectedAlarm = alarm;
		bAlarmIsReleased = false;
		button_AlarmAction = (Button) findViewById(R.id.button_AlarmAction);
		button_AlarmAction.setVisibility(View.VISIBLE);

		// Normal mode titles by alarm type ("training", "sos" or anything else); response mode
		// uses one fixed title and icon.
		if (!showKinsCalled) {
			textView_alarm_status_title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_is_sms), null,
					null, null);
			if (selectedAlarm.getAlarmType().equals("training")) {
				textView_alarm_status_title.setText(getString(R.string.status_title_workout));
			} else if (selectedAlarm.getAlarmType().equals("sos")) {
				textView_alarm_status_title.setText(getString(R.string.status_title_sos));
			} else {
				textView_alarm_status_title.setText(getString(R.string.status_title_alarm));
			}
		} else {
			textView_alarm_status_title.setText(getString(R.string.response_on_alarm));
			textView_alarm_status_title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_is_called), null,
					null, null);
		}

		String strTime = Util.getDateFormat(selectedAlarm.getAlarmTime(), true);
		timeText.setText(strTime);
		bAlarmIsReleased = false;

		String sStatus;
		int iconStatus;
		// Example: isOn "1", scheduled "0", stopped "0" gives active; scheduled "1" with stopped
		// "0" gives executed and marks the alarm released; stopped "1" gives deactivated. A
		// scheduled value such as "2" fails the first two tests and also gives deactivated.
		boolean isOnStatus = selectedAlarm.getIsOn().equals("1");
		boolean isScheduledStatus = !selectedAlarm.getIsScheduled().equals("0");
		boolean isUserStoppedStatus = !selectedAlarm.getIsStoppedByUser().equals("0");

		if (isOnStatus && !isScheduledStatus && !isUserStoppedStatus) {
			sStatus = getString(R.string.status_alarm_active);
			iconStatus = R.drawable.ic_alarm_status_active;
		} else if (selectedAlarm.getIsScheduled().equals("1") && !isUserStoppedStatus) {
			sStatus = getString(R.string.status_alarm_executed);
			iconStatus = R.drawable.ic_alarm_status_executed;
			bAlarmIsReleased = true;
		} else {
			sStatus = getString(R.string.status_alarm_deactive);
			iconStatus = R.drawable.ic_alarm_status_deactive;
		}
		alarmStatus.setText(sStatus);
		alarmStatus.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconStatus), null, null, null);

		// In response mode the kin list holds what LoadAlarmStates loaded, so only normal mode
		// reloads it from the alarm.
		if (!showKinsCalled) {
			if (adapterListKins != null) {
				adapterListKins.clear();
			}
			for (Kin kin : selectedAlarm.getKins()) {
				adapterListKins.add(kin);
			}
		}

		// A released alarm shows the icon of the other mode, so the button toggles between
		// responses and the kin list; an active alarm offers turn-off.
		if (bAlarmIsReleased) {
			button_AlarmAction.setVisibility(View.VISIBLE);
			if (!showKinsCalled) {
				button_AlarmAction.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_button_alarm_status_kins_called), null, null);
			} else {
				button_AlarmAction.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_button_alarm_status_kins_sms), null, null);
			}
			button_AlarmAction.setText(getString(R.string.alarm_released));
		} else if (selectedAlarm.getIsOn().equals("1")) {
			button_AlarmAction.setVisibility(View.VISIBLE);
			button_AlarmAction.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_button_alarm_turn_off),
					null, null);
			button_AlarmAction.setText(getString(R.string.turn_off_alarm));
		} else if (selectedAlarm.getIsOn().equals("0")) {
			button_AlarmAction.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Some ids only act on views and return no dialog; the tasks use them as callbacks on the
		// UI thread through showDialog.
		Dialog dialog = null;

		// The builder is created again on each call so buttons from an earlier dialog don't carry
		// over.
		alertBox = new AlertDialog.Builder(this);
		switch (id) {
		case AppDialog.OK:
			if (currentView == KIN_LIST) {
				showAlarmDetails(selectedAlarm);
			} else {
				viewSwitcher.setDisplayedChild(ALARM_LIST);
			}
			break;
		case AppDialog.PROGRESS_DIALOG_ID: // Loading screen
			dialog = AppDialog.showProgressDialog(this);
			break;
		case AppDialog.MESSAGE_ALARM_DISABLED:
			alertBox.setTitle(getString(R.string.message));
			alertBox.setMessage(getString(R.string.alarm_deactivated_text));
			alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

					new UpdateStatusList(StatusListAlarmInfo.this, sTAG, AppConfig.URL_GET_STATUSLIST).execute();
				}
			});
			dialog = alertBox.create();
			break;
		case AppDialog.MESSAGE_GET_ACTIVATED_ALARM_INFO:
			// Sent by LoadAlarmStates after it loads responses; redraws the details in response
			// mode.
			showAlarmDetails(selectedAlarm);
			break;
		// Confirming sends the empty-list request through UpdateStatusList, which clears the
		// adapter and refills it from the response; going offline shows the no-connection dialog
		// instead.
		case 49:
			alertBox.setTitle(getString(R.string.statuslist_remove));
			alertBox.setNegativeButton(R.string.error_message_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
			});
			alertBox.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (ConnectionUtils.isOnline(StatusListAlarmInfo.this.getApplicationContext())) {
						new UpdateStatusList(StatusListAlarmInfo.this, sTAG, AppConfig.URL_EMPTY_STATUSLIST).execute();
					} else {
						StatusListAlarmInfo.this.showDialog(AppDialog.MESSAGE_NO_CONNECTION);
					}
				}
			});
			dialog = alertBox.create();
			break;
		default:
			// Ids not handled here, including the tasks' error codes, are built by AppDialog.
			dialog = AppDialog.showDialog(this, id);
			break;
		}
		return dialog;
	}

	/**
	 * 
	 * Locates and display the alarm list of type ArrayList<Alarm>
	 * 
	 */
	public class AlarmAdapter extends ArrayAdapter<Alarm> {

		public AlarmAdapter(Context context, int textViewResourceId, ArrayList<Alarm> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Reuses a recycled row and its ViewHolder from the tag, so lookups and typefaces are set
		 * only when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.alarm_status_list_item, null);

				holder = new ViewHolder();
				holder.icon_type = (ImageView) v.findViewById(R.id.imageview_alarm_type);
				holder.item_title = (TextView) v.findViewById(R.id.textView_item_title);
				holder.item_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
				holder.item_status = (TextView) v.findViewById(R.id.textView_item_status);
				holder.item_status.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}
			Alarm alarm = getItem(position);
			int idDrawable = 0;
			// Maps the three known alarm types to their list icons.
			String type = alarm.getAlarmType();
			if (type.equals("training")) {
				idDrawable = R.drawable.ic_alarm_workout;
			} else if (type.equals("standard")) {
				idDrawable = R.drawable.ic_alarm_time;
			} else if (type.equals("sos")) {
				idDrawable = R.drawable.ic_alarm_sos;
			}

			holder.icon_type.setImageDrawable(getResources().getDrawable(idDrawable));
			holder.item_title.setText(getString(R.string.alarm) + " " + Util.getDateFormat(alarm.getAlarmTime(), false));

			String sStatus;
			int iconStatus;
			// The same status rules as showAlarmDetails, except that the stopped flag is compared
			// ignoring case and no released flag is kept.
			boolean isOnStatus = alarm.getIsOn().equals("1");
			boolean isScheduledStatus = !alarm.getIsScheduled().equals("0");
			boolean isUserStoppedStatus = !alarm.getIsStoppedByUser().equalsIgnoreCase("0");

			if (isOnStatus && !isScheduledStatus && !isUserStoppedStatus) {
				sStatus = getString(R.string.status_alarm_active);
				iconStatus = R.drawable.ic_alarm_status_active;
			} else if (alarm.getIsScheduled().equals("1") && !isUserStoppedStatus) {
				sStatus = getString(R.string.status_alarm_executed);
				iconStatus = R.drawable.ic_alarm_status_executed;
			} else {
				sStatus = getString(R.string.status_alarm_deactive);
				iconStatus = R.drawable.ic_alarm_status_deactive;
			}
			holder.item_status.setText(sStatus);
			holder.item_status.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconStatus), null, null, null);
			// The position here is the adapter index without the header, so the first alarm gets
			// background 0, the second background 1, and so on.
			v.setBackgroundDrawable((position & 0x1) == 1 ? getResources().getDrawable(mListItemBackground[1]) : getResources().getDrawable(
					mListItemBackground[0]));
			return v;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so getView avoids findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView icon_type;
		TextView item_title;
		TextView item_status;
	}

	/**
	 * 
	 * Locates and display the Kins list that belong to a given user
	 * 
	 */
	public class KinsAdapter extends ArrayAdapter<Kin> {

		public KinsAdapter(Context context, int textViewResourceId, ArrayList<Kin> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			ViewHolderKins holder;
			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.list_kins_status_row, null, false);

				holder = new ViewHolderKins();
				holder.Kin_name = (TextView) v.findViewById(R.id.textViewKinName);
				holder.Kin_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
				holder.kin_number = (TextView) v.findViewById(R.id.textViewKinMobile);
				holder.kin_number.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
				holder.Kin_confirmed = (TextView) v.findViewById(R.id.textViewKinConfirmedText);
				holder.Kin_confirmed.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
				v.setTag(holder);
			}

			else {
				holder = (ViewHolderKins) v.getTag();
			}
			Kin kin = getItem(position);
			holder.Kin_name.setText(kin.getName());
			holder.kin_number.setText(kin.getMobileNumber());

			String sStatus;
			// Pending is the default, so any acceptance status other than ACCEPTED or REJECTED
			// shows as pending.
			int iconStatus = R.drawable.ic_kin_status_pending;
			
			sStatus = getString(R.string.status_kin_pending);
			if (kin.getAcceptanceStatus() == Kin.KinAcceptanceStatus.ACCEPTED) {
				iconStatus = R.drawable.ic_kin_status_confirmed;
				sStatus = getString(R.string.status_kin_confirmed);
			}
			else if (kin.getAcceptanceStatus() == Kin.KinAcceptanceStatus.REJECTED) {
				iconStatus = R.drawable.ic_kin_status_rejected;
				sStatus = getString(R.string.status_kin_rejected);
			}
			holder.Kin_confirmed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconStatus), null, null, null);
			holder.Kin_confirmed.setText(sStatus);
			v.setBackgroundDrawable((position & 0x1) == 1 ? getResources().getDrawable(mListItemBackground[1]) : getResources().getDrawable(
					mListItemBackground[0]));
			return v;
		}
	}

	/**
	 * Row view cache for KinsAdapter, used the same way as ViewHolder.
	 */
	static class ViewHolderKins {
		TextView Kin_name;
		TextView kin_number;
		TextView Kin_confirmed;
	}

	/**
	 * 
	 * Load alarm list request of type AsyncTask
	 * 
	 */

	static class UpdateStatusList extends AsyncTask<Void, ArrayList<?>, Integer> {
		private Context		mContext;
		private String		mRequestType;
		private String		mTAG;

		public UpdateStatusList(Context context, String TAG, String reqestType) {
			mContext = context;

			// Despite the name, this is the URL constant given to AppConfig.getLoadRequest, e.g.
			// the status list or the empty-list URL.
			mRequestType = reqestType;
			mTAG = TAG;

		}

		@Override
		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID); // "Loading..."
			// Clearing before the fetch means the results replace the list rather than adding to
			// it.
			if (alarmsAdapter != null) {
				alarmsAdapter.clear();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer returnValue = 0;
			String uri = null;

			try {
				uri = AppConfig.getLoadRequest(mContext, mRequestType);
			} catch (UnsupportedEncodingException e) {
				return ErrorMessages.URI_EXCEPTION;
			}
			URI alarmOverviewRequestUri = null;
			try {
				alarmOverviewRequestUri = AppConfig.getUri(uri);
			} catch (URISyntaxException e) {
				return ErrorMessages.URI_EXCEPTION;
			}
			SparseArray<ArrayList<?>> returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList(mContext, alarmOverviewRequestUri,
					mTAG + " update");
			// IF WE GET VALID value
			ArrayList<?> retArrayListValue = returnStatusAlarmList.get(AppConfig.ALARMS_FROM_JSON_ARRAY, null);

			if (retArrayListValue != null) {
				returnValue = ErrorMessages.OK;
				// The adapter must change on the UI thread, so the list is handed to
				// onProgressUpdate.
				publishProgress(retArrayListValue);
			} else {
				// With no list, the first key is taken as the status; an empty array counts as
				// success with no rows, a missing tag is mapped to its error code, and any other
				// code is returned unchanged.
				returnValue = returnStatusAlarmList.keyAt(0);
				if (returnValue == AppConfig.ALARMS_FROM_JSON_ARRAY_EMPTY) {
					returnValue = ErrorMessages.OK;
				} else if (returnValue == AppConfig.ALARMS_FROM_JSON_ARRAY_MISSING_TAG) {
					returnValue = ErrorMessages.MISSING_JSON_TAG;
				}
			}

			return returnValue;
		}

		@Override
		protected void onProgressUpdate(ArrayList<?>... values) {

			// Rows are added one by one if the adapter still exists; clearing the temporary list
			// afterwards doesn't remove them, since the adapter already holds the same Alarm
			// objects.
			ArrayList<Alarm> tempArrayAlarms = (ArrayList<Alarm>) values[0];
			for (Alarm alarmInList : tempArrayAlarms) {
				if (alarmsAdapter != null) {
					alarmsAdapter.add(alarmInList);
				}
			}

			tempArrayAlarms.clear();
		}

		@Override
		protected void onPostExecute(final Integer returnValueOnExecutedAsyncTask) {
			try {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}
			((Activity) mContext).showDialog(AppDialog.getErrorDialog(returnValueOnExecutedAsyncTask));
		}

	}

	/**
	 * 
	 * Load status of alarms request of type AsyncTask to the server
	 * 
	 */

	static class LoadAlarmStates extends AsyncTask<Void, ArrayList<?>, Integer> {
		private final Context		mContext;
		private String				mTAG;
		private String				mRequestType;
		private String				mAlarmId;
		/**
		 * Two preference files are read: user info holds the tracking and motion flags cleared by
		 * stopServices, and app data holds the registration key needed for enabling.
		 */
		private SharedPreferences	sharedPreference;
		private SharedPreferences	mSettings;

		public LoadAlarmStates(final Context context, String TAG, String alarmId, String reqestType) {
			this.mContext = context;
			this.mTAG = TAG;
			this.mRequestType = reqestType;
			this.mAlarmId = alarmId;
			this.sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
			this.mSettings = context.getSharedPreferences(context.getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
		}

		@Override
		protected void onPreExecute() {
			((Activity) this.mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
			// The kin list is cleared for every request type, including disabling, so the detail
			// page shows only what this task loads.
			if (adapterListKins != null) {
				adapterListKins.clear();
			}
		}

		@Override
		protected void onProgressUpdate(final ArrayList<?>... values) {
			// Runs on the UI thread; the unchecked cast relies on ResponsHelper storing Kin
			// objects under the kin key.
			ArrayList<Kin> tempArrayKins = (ArrayList<Kin>) values[0];
			for (Kin kinInList : tempArrayKins) {
				if (adapterListKins != null) {
					adapterListKins.add(kinInList);
				}
			}
			tempArrayKins.clear();
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			Integer returnValue = 0;
			String dataRequest = null;

			String genKey = "";
			// Only "enable_alarm" needs the stored registration key; without it the task returns
			// NO_TOKEN_ID without contacting the server, and the other types send an empty key.
			if (mRequestType.equals("enable_alarm")) {
					genKey = mSettings.getString("no.redrock.ixvomex.registration_key", null);
					if(genKey == null){
						return ErrorMessages.NO_TOKEN_ID;
					}
			}
			
			
			
			returnValue = 0;
			try {
				dataRequest = AppConfig.getAlarmStatusDataRequest(mContext, mRequestType, mAlarmId, genKey);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}

			URI kinListRequestUri = null;
			try {
				kinListRequestUri = AppConfig.getUri(dataRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}

			// IF WE GET VALID value
			SparseArray<ArrayList<?>> returnStatusKinList = ResponsHelper.getStatusRequestArrayList(mContext, kinListRequestUri, mTAG);
			// The kin list is stored under ALARM_KINS_FROM_JSON_OBJECT_; a null here means the
			// result carried a status code instead.
			ArrayList<?> retArrayListValue = returnStatusKinList.get(AppConfig.ALARM_KINS_FROM_JSON_OBJECT_, null);

			if (retArrayListValue != null) {
				publishProgress(retArrayListValue);
				returnValue = ErrorMessages.OK;
			} else {
				// Error or empty result
				returnValue = returnStatusKinList.keyAt(0);
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(final Integer returnValueOnExecutedAsyncTask) {

			try {
				((Activity) this.mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {

			}
			// A screen the user has left shows no dialog.
			if (((Activity) this.mContext).isFinishing()) {
				return;
			}

			switch (returnValueOnExecutedAsyncTask) {
			// On success the request type picks the follow-up dialog id, and onCreateDialog acts
			// on some of them, such as redrawing details after responses load.
			case ErrorMessages.OK:

				if (mRequestType.equals(AppConfig.URI_ENABLE_ALARM)) {
					((Activity) this.mContext).showDialog(AppDialog.MESSAGE_ALARM_ENABLED);
				} else if (mRequestType.equals(AppConfig.URI_DISABLE_ALARM)) {
					// Services are stopped before the disabled dialog appears, so the alarm's
					// background work ends whether or not the user confirms.
					stopServices();
					((Activity) this.mContext).showDialog(AppDialog.MESSAGE_ALARM_DISABLED);
				} else if (mRequestType.equals(AppConfig.URI_ACTIVATED_ALARM_INFO)) {
					((Activity) this.mContext).showDialog(AppDialog.MESSAGE_GET_ACTIVATED_ALARM_INFO);
				} else if (mRequestType.equals(AppConfig.URI_DELETE_ALARM)) {
					((Activity) this.mContext).showDialog(AppDialog.MESSAGE_ALARM_REMOVED);
				}
				break;

			default:
				((Activity) this.mContext).showDialog(AppDialog.getErrorDialog(returnValueOnExecutedAsyncTask));
				break;
			}

		}

		/**
		 * Writes both flags as false with commit, which saves them before the services are
		 * stopped.
		 */
		private void stopServices() {

			SharedPreferences.Editor prefEditor = sharedPreference.edit();
			prefEditor.putBoolean("tracking", false);
			prefEditor.putBoolean("motion", false);
			prefEditor.commit();

			this.mContext.stopService(new Intent(this.mContext, TrackingService.class));
			this.mContext.stopService(new Intent(this.mContext, MotionService.class));
		}
	}

	@Override
	protected void onDestroy() {
		// Clears and nulls the static adapters so they don't keep this activity's views after it
		// is gone; tasks still running see null and skip their updates.
		super.onDestroy();
		if (alarmsAdapter != null) {
			alarmsAdapter.clear();
		}
		alarmsAdapter = null;
		if (adapterListKins != null) {
			adapterListKins.clear();
		}
		adapterListKins = null;
		System.gc();
	}

}

/*
 * An Android screen that wakes the device, shows over the lock screen and lists the kins tied to
 * one alarm, each with its acceptance status. On resume it checks connectivity and then runs
 * UpdateStatusList in the background. That task fetches the alarm list, stores the alarm whose id
 * matches the "alarmId" intent extra in a static field, and hands it back through Complete. For an
 * alarm of type "sos", Complete starts a location request, and each location delivered with an
 * SosAlarm context posts a position update. onClick and the OK dialog id both run LoadAlarmStates,
 * which fills the kin adapter through a progress update and then asks onCreateDialog to show the
 * alarm time. The static fields are shared by the activity and its static task classes, and
 * onDestroy clears them.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.ICallback;
import no.ixvomex.alarmapplication.async.UpdateAlarmPosition;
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
 * Implements ICallback<Alarm> so that UpdateStatusList can hand the matched alarm back to this
 * activity through Complete.
 */
public class StatusListAlarmDetailsUpdate extends BaseActivity implements ICallback<Alarm> {
	private final String sTAG = StatusListAlarmDetailsUpdate.class.getSimpleName();

	/**
	 * These three fields are static so the static task classes can reach them without an activity
	 * reference. selectedAlarm is written on UpdateStatusList's background thread and read on the
	 * UI thread once the task finishes.
	 */
	private static Alarm selectedAlarm;
	private static KinsAdapter adapterListKins;
	private static String mAlarmId = null;

	private CurrentLocation myLocation;

	private LayoutInflater inflater;

	private ListView listAlarmKins;
	private TextView timeText;
	private TextView alarmStatus;
	private TextView textView_alarm_status_title;

	private Button button_AlarmAction;

	private PowerManager.WakeLock wakeLock;

	/**
	 * The two row backgrounds that getView alternates by the parity of the row position.
	 */
	private int[] mListItemBackground = new int[] {
			R.drawable.list_background_1, R.drawable.list_background_2,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window win = getWindow();
		// Show over the lock screen and dismiss the keyguard
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Turns the screen on when the window appears and keeps it on while the window is visible.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Turn on screen
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes the acquire in onResume switch the screen on itself, rather
		// than only keeping an already lit screen awake.
		wakeLock =  powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake lock");
		wakeLock.setReferenceCounted(false);


		// The stub must be inflated before any findViewById below, because the views these calls
		// look up come from alarm_list_single_status.
		ViewStub vStub = (ViewStub) findViewById(R.id.stub_import);
		vStub.setInflatedId(R.id.content_import);
		vStub.setLayoutResource(R.layout.alarm_list_single_status);
		vStub.inflate();

		setTitle(R.string.title_status_list);
		setHomeIcon(R.drawable.ic_home_status);
		setActionBarIcon(R.id.action_status);

		showBottomBar();
		setBottomBar(this.findViewById(R.id.action_statuslist));

		inflater = LayoutInflater.from(StatusListAlarmDetailsUpdate.this);
        listAlarmKins = (ListView) findViewById(R.id.list_view_alarm_kins_status);

        ViewGroup headerAlarmKins = (ViewGroup) inflater.inflate(R.layout.alarm_status_info_list_header, listAlarmKins, false);
        ViewGroup footerAlarmKins = (ViewGroup) inflater.inflate(R.layout.alarm_status_info_list_footer, listAlarmKins, false);
        // Header and footer are added as non-selectable views. The positions that getView receives
        // count only adapter rows, so the header does not shift the row striping.
        listAlarmKins.addHeaderView(headerAlarmKins, null, false);
        listAlarmKins.addFooterView(footerAlarmKins, null, false);

        listAlarmKins.setDivider(null);
        listAlarmKins.setDividerHeight(0);
     // set adapter
        adapterListKins = new KinsAdapter(StatusListAlarmDetailsUpdate.this, R.layout.list_kins_status_row,
                new ArrayList<Kin>());
        
        listAlarmKins.setAdapter(adapterListKins);
        // With notify-on-change set, each add in LoadAlarmStates.onProgressUpdate refreshes the
        // list at once.
        adapterListKins.setNotifyOnChange(true);

		textView_alarm_status_title = (TextView) findViewById(R.id.textView_alarm_status_title);
		textView_alarm_status_title.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));

		 timeText = (TextView) findViewById(R.id.textView_alarm_time_status);
         timeText.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf"));

         alarmStatus = (TextView) findViewById(R.id.textView_alarm_status);
         alarmStatus.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf"));

		 button_AlarmAction = (Button) findViewById(R.id.button_AlarmAction);
		 button_AlarmAction
				.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Taken on every resume but released only in onDestroy; the lock is not counted, so the one
		// release frees it however often it was taken.
		wakeLock.acquire();
		
		// check if online connection is established
		if (!ConnectionUtils.isOnline(this.getApplicationContext())) {
			// notify user that no connection is established
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
		} else {
			// get ID for updating status list
			mAlarmId = getIntent().getStringExtra("alarmId");

			// update status list
			new UpdateStatusList(this, sTAG, AppConfig.URL_GET_STATUSLIST, this).execute();
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Ends location tracking while paused. It only starts again when a later UpdateStatusList
		// reports an SOS alarm through Complete.
		stopUpdatingLocation();
	}

	/**
	 * Uses the mAlarmId read in onResume; it is still null if the device was offline at that
	 * resume.
	 */
	public void onClick(View v) {
		// load kin states for the activated alarm
		new LoadAlarmStates(this, sTAG + " status",
				mAlarmId, AppConfig.URI_ACTIVATED_ALARM_INFO).execute();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Passing zero for both animations makes the activity close without a transition.
		overridePendingTransition(0, 0);
	}

	/**
	 * Only stores the alarm. The time view is filled when the MESSAGE_GET_ACTIVATED_ALARM_INFO
	 * dialog id is requested.
	 */
	public void showAlarmDetails(Alarm alarm) {
		selectedAlarm = alarm;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// This id is used only to start a kin-status load. Like MESSAGE_GET_ACTIVATED_ALARM_INFO,
		// it falls through to return null, so no dialog appears.
		case AppDialog.OK:
			new LoadAlarmStates(this, sTAG + " status",
					mAlarmId, AppConfig.URI_ACTIVATED_ALARM_INFO).execute();
			break;

		case AppDialog.PROGRESS_DIALOG_ID:
			return AppDialog.showProgressDialog(this);

		// Reached from LoadAlarmStates.onPostExecute on success. It shows the alarm time only if
		// UpdateStatusList has already matched an alarm.
		case AppDialog.MESSAGE_GET_ACTIVATED_ALARM_INFO:
			if(selectedAlarm!=null){
			timeText.setText(Util.getDateFormat(selectedAlarm.getAlarmTime(),true));
			timeText.setVisibility(View.VISIBLE);
			}
			break;

		default:
			// Any other id, including error ids from AppDialog.getErrorDialog, gets its dialog
			// from AppDialog.
			return AppDialog.showDialog(this, id);
		}

		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
		}
		if (adapterListKins != null) {
			adapterListKins.clear();
		}
		// The statics are reset so that a later instance of this screen does not start with the
		// previous alarm, adapter or id.
		adapterListKins = null;
		selectedAlarm = null;
		mAlarmId = null;
		System.gc();
	}

	/**
	 * Fetches the kins of one alarm. The Progress type is a list so the parsed kins can cross from
	 * the background thread to the UI thread through publishProgress.
	 */
	static class LoadAlarmStates extends AsyncTask<Void, ArrayList<?>, Integer> {
		private SharedPreferences mSettings;
		private final Context mContext;
		private String mTAG;
		private String mRequestType;
		private String mAlarmId;

		/**
		 * Load Alarm kins status.
		 * 
		 * @param context
		 * @param TAG
		 *            to display in log.
		 * @param alamId
		 *            list of kins is associated with.
		 * @param request
		 *            type of the status request.
		 */
		public LoadAlarmStates(Context context, String TAG, String alamId,
				String request) {
			this.mContext = context;
			mTAG = TAG;
			mRequestType = request;
			mAlarmId = alamId;
			// The preferences are read only for the registration token that "enable_alarm"
			// requests need.
			mSettings = context.getSharedPreferences(
					context.getString(R.string.prefs_app_data),
					Context.MODE_PRIVATE);
		}

		@Override
		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected void onProgressUpdate(ArrayList<?>... arrayList) {
			// Unchecked cast that relies on the list under ALARM_KINS_FROM_JSON_OBJECT_ holding
			// Kin objects. The null check skips the fill when onDestroy has already dropped the
			// adapter.
			ArrayList<Kin> kinList = (ArrayList<Kin>) arrayList[0];
			if (adapterListKins != null) {
				adapterListKins.clear();
				for (Kin kin : kinList)
					adapterListKins.add(kin);
			}

		}

		@Override
		protected Integer doInBackground(Void... Para) {
			String tokenId = "";

			// get the token for request to activate alarm
			if (mRequestType.equals("enable_alarm")) {
				tokenId = mSettings.getString("no.redrock.ixvomex.registration_key", null);

				if (tokenId == null) {
					return ErrorMessages.NO_TOKEN_ID;
				}
			}

			// finalize string with request
			SparseArray<ArrayList<?>> returnStatusKinList;
			ArrayList<?> kinList;
			Integer resultStatus = ErrorMessages.OK;
			String uriAlarmStatusRequest;
			URI uri;

			try {
				uriAlarmStatusRequest = AppConfig.getAlarmStatusDataRequest(
						mContext, mRequestType, mAlarmId, tokenId);
			} catch (UnsupportedEncodingException e) {
				// problem with url
				e.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}

			try {
				uri = AppConfig.getUri(uriAlarmStatusRequest);
			} catch (URISyntaxException e) {
				// problem with url
				e.printStackTrace();
				return ErrorMessages.URI_EXCEPTION;
			}

			// The helper returns a SparseArray keyed by result code. On success the kin list sits
			// under ALARM_KINS_FROM_JSON_OBJECT_; otherwise its first key is taken as the error
			// status.
			returnStatusKinList = ResponsHelper.getStatusRequestArrayList(
					mContext, uri, mTAG);
			kinList = returnStatusKinList.get(AppConfig.ALARM_KINS_FROM_JSON_OBJECT_,
					null);

			if (kinList != null) {
				publishProgress(kinList);
				resultStatus = ErrorMessages.OK;

			} else {
				resultStatus = returnStatusKinList.keyAt(0);
			}
			return resultStatus;
		}

		@Override
		protected void onPostExecute(Integer resultStatus) {
			// Dismissal is wrapped because it throws if the progress dialog was never shown for
			// this activity; the exception is ignored.
			try {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}

			// Success asks onCreateDialog to show the alarm time. Any other status is turned into
			// an error dialog id by AppDialog.getErrorDialog.
			switch (resultStatus) {
			case ErrorMessages.OK:
				((Activity) mContext).showDialog(AppDialog.MESSAGE_GET_ACTIVATED_ALARM_INFO);
				break;

			default:
				((Activity) mContext).showDialog(AppDialog
						.getErrorDialog(resultStatus));
				break;
			}
		}
	}

	/**
	 * Caches the three row views in the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolderKins {
		TextView Kin_confirmed;
		TextView Kin_name;
		TextView kin_number;
	}

	/**
	 * Non-static inner class, so it can call the activity's getLayoutInflater, getAssets,
	 * getString and getResources, and read mListItemBackground.
	 */
	public class KinsAdapter extends ArrayAdapter<Kin> {

		public KinsAdapter(Context context, int textViewResourceId, ArrayList<Kin> kin) {
			super(context, textViewResourceId, kin);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderKins holder;

			// A row is inflated and its fonts are loaded only when there is no recycled view to
			// reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.list_kins_status_row, null, false);
				holder = new ViewHolderKins();

				holder.Kin_name = (TextView) convertView
						.findViewById(R.id.textViewKinName);
				holder.Kin_name.setTypeface(Typeface.createFromAsset(getAssets(),
			    		"fonts/Roboto-Regular.ttf"));

				holder.kin_number = (TextView) convertView
						.findViewById(R.id.textViewKinMobile);
				holder.kin_number.setTypeface(Typeface.createFromAsset(getAssets(),
			    		"fonts/Roboto-Light.ttf"));

				holder.Kin_confirmed = (TextView) convertView
						.findViewById(R.id.textViewKinConfirmedText);
				holder.Kin_confirmed.setTypeface(Typeface.createFromAsset(getAssets(),
			    		"fonts/Roboto-Light.ttf"));

				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolderKins) convertView.getTag();
			}

			Kin kin = getItem(position);

			holder.Kin_name.setText(kin.getName());
			holder.kin_number.setText(kin.getMobileNumber());
			// The pending values set here are always replaced by the switch below. Any status
			// other than ACCEPTED or REJECTED ends in the default branch and shows as pending.
			int statusIcon = R.drawable.ic_kin_status_pending;
			String statusString = getString(R.string.status_kin_pending);
			
			switch (kin.getAcceptanceStatus()) {
			case ACCEPTED:
				statusIcon = R.drawable.ic_kin_status_confirmed;
				statusString = getString(R.string.status_kin_confirmed);
				break;
			case REJECTED:
				statusIcon = R.drawable.ic_kin_status_rejected;
				statusString = getString(R.string.status_kin_rejected);
				break;
			default:
				statusIcon = R.drawable.ic_kin_status_pending;
				statusString = getString(R.string.status_kin_pending);
				break;
			}
			
			holder.Kin_confirmed.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(statusIcon), null, null, null);
			holder.Kin_confirmed.setText(statusString);
			
			// Example: position 3 gives 3 & 1 = 1 and uses list_background_2, while position 0
			// uses list_background_1, so adjacent rows alternate.
			if ((position & 1) == 1) {
				convertView.setBackgroundDrawable(getResources().getDrawable(mListItemBackground[1]));
			} else {
				convertView.setBackgroundDrawable(getResources().getDrawable(mListItemBackground[0]));
			}

			return convertView;
		}

	}
	
	/**
	 * Loads the alarm list and picks the entry for mAlarmId into selectedAlarm. Whatever the
	 * outcome, it then reports selectedAlarm to the callback.
	 */
	static class UpdateStatusList extends AsyncTask<Void, Void, Integer> {

		private Context mContext;
		private String mTAG;
		private String mRequestType;
		
		private ICallback<Alarm> callback;

		public UpdateStatusList(Context context, String TAG, String requestType, ICallback<Alarm> callback) {
			this.mContext = context;
			mTAG = TAG;
			mRequestType = requestType;
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(Void... Para) {
			// finalize string with request
			SparseArray<ArrayList<?>> returnStatusAlarmList;
			ArrayList<?> alarmList;
			URI uri;
			Integer resultStatus = ErrorMessages.OK;
			String uriUpdateStatusList = null;

			// get uriUpdateStatusList request
			try {
				uriUpdateStatusList = AppConfig.getLoadRequest(mContext, mRequestType);
			} catch (UnsupportedEncodingException e) {
				// problem with url
				return ErrorMessages.URI_EXCEPTION;
			}
			try {
				uri = AppConfig.getUri(uriUpdateStatusList);
			} catch (URISyntaxException e) {
				// problem with url
				return ErrorMessages.URI_EXCEPTION;
			}
			returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList(
					mContext, uri, mTAG + " update");
			alarmList = returnStatusAlarmList.get(AppConfig.ALARMS_FROM_JSON_ARRAY,
					null);
			if (alarmList != null) {
				ArrayList<Alarm> statusList = (ArrayList<Alarm>) alarmList;
				for (Alarm alarm : statusList) {
					// The ids are compared case-insensitively, and if several alarms match, the
					// last one wins. If none match, selectedAlarm keeps the value it already had,
					// which can be null.
					if (alarm.getAlarmId().equalsIgnoreCase(mAlarmId)) {
						selectedAlarm = alarm;
					}
				}
			} else {
				// The first key of the result is the status. An empty alarm array counts as OK, a
				// missing JSON tag becomes MISSING_JSON_TAG, and other codes pass through
				// unchanged.
				resultStatus = returnStatusAlarmList.keyAt(0);
				if (resultStatus == AppConfig.ALARMS_FROM_JSON_ARRAY_EMPTY) {
					resultStatus = ErrorMessages.OK;
				} else if (resultStatus == AppConfig.ALARMS_FROM_JSON_ARRAY_MISSING_TAG) {
					resultStatus = ErrorMessages.MISSING_JSON_TAG;
				}
			}
			return resultStatus;
		}

		@Override
		protected void onPostExecute(Integer resultStatus) {

			try {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}

			// The result code, OK included, is mapped to a dialog id by AppDialog.getErrorDialog
			// and shown; any exception this throws is ignored.
			try {
				((Activity) mContext).showDialog(AppDialog
						.getErrorDialog(resultStatus));
			} catch (Exception e) {
			}
			
			// Runs for every result, passing whatever selectedAlarm holds, so Complete must cope
			// with null.
			if (callback != null) {
				callback.Complete(selectedAlarm);
			}
		}
	}

	@Override
	public void Complete(Alarm origObject) {
		// Only an alarm whose type lowercases to "sos" starts location tracking; any other type,
		// or a null alarm, leaves tracking off.
		if (origObject != null && origObject.getAlarmType().toLowerCase().equals("sos")) {
			startUpdatingLocation();
		}
	}

	public void startUpdatingLocation() {
		// Stops any running request first, so at most one CurrentLocation and its timer are alive.
		// If getLocation returns false, the new instance is dropped at once.
		stopUpdatingLocation();
		myLocation = new CurrentLocation();
		if (!myLocation.getLocation(this, locationResult, AppConfig.LOCATION_TIMEOUT)) {
			stopUpdatingLocation();
		}
	}

	private void stopUpdatingLocation() {
		if (myLocation != null) {
			myLocation.cancelTimer();
			myLocation = null;
		}
	}

	private void positionUpdated() {
		// Relies on selectedAlarm being set, which holds because tracking starts only from
		// Complete with a non-null SOS alarm.
		new UpdateAlarmPosition(this, TAG, selectedAlarm.getAlarmId()).execute();
	}
	
	// Called back when a location has been obtained
	private CurrentLocation.LocationResult locationResult = new CurrentLocation.LocationResult() {
		@Override
		public void gotLocation(final Location location, Context context) {
			// Posts only when the callback context is an SosAlarm. The work is moved to the UI
			// thread because an AsyncTask must be started from there.
			if (context instanceof SosAlarm) {
				StatusListAlarmDetailsUpdate.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						positionUpdated();
					}
				});
			}
		}
	};
}

/*
 * Lists the user's wake-up alarms, reloaded from the server each time the screen resumes, and lets
 * the user add, enable, disable or delete them. GetAlarms fetches the list in the background,
 * refills the static alarmsAdapter on the UI thread and turns a failed status into an error
 * dialog. Row controls in AlarmAdapter record the tapped position and either raise dialog ids or
 * start requests. onCreateDialog turns those ids into confirmation boxes, LoadAlarmStates requests
 * or a reload. Adding and enabling an alarm both open RegisterAlarm, told apart by the edit_alarm
 * extra.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadAlarmStates;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public class MyAlarm extends BaseActivity{

	final String sTAG = MyAlarm.class.getSimpleName();
	public static String ACTION_ALARM_SHOW_KINS = "alarm_show_kins";
	public static String ACTION_ALARM_SHOW_RELEASED_ALARM = "alarm_show_released_alarm";
	
	/**
	 * Static so the static GetAlarms task can reach it; every onCreate replaces it with an adapter
	 * bound to that instance's mAlarms.
	 */
	public static AlarmAdapter alarmsAdapter;
	/**
	 * Backing list of alarmsAdapter: the adapter's add, remove and clear change it, so it keeps
	 * the same order as the rows, which the click handlers rely on when they index it by position.
	 */
	private ArrayList<Alarm> mAlarms;

	/**
	 * Set by a row's delete button before MESSAGE_REMOVE_ALARM is shown; later read by the delete
	 * confirmation and by the MESSAGE_ALARM_REMOVED case to pick the same alarm.
	 */
	private int currentAlarmPosition;

	/**
	 * Row backgrounds that alternate, chosen in getView by whether the position is odd or even.
	 */
	private int[] listItemBackground = new int[] {
            R.drawable.list_background_1,
            R.drawable.list_background_2
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Use ViewStub to easily load the Content Layout within the Base Layout
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.alarm_list_single);
		stub.inflate();

		setTitle(R.string.title_alarm);
		
		setHomeIcon(R.drawable.ic_home_alarm);

		// Set action bar button(s)
		setActionBarIcon(R.id.action_findposition);
	
		ListView lv = (ListView) findViewById(R.id.list_view_alarms);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.alarm_list_header, lv, false);
		
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.time_alarm_list_footer, lv, false);
		// Header and footer are added as non-selectable; ListView offsets positions past the
		// header, so getView still receives positions counted from the first alarm, matching
		// indexes into mAlarms.
		lv.addHeaderView(header, null, false);
		lv.addFooterView(footer, null, false);
		
		
		
		lv.setDivider(null);
		lv.setDividerHeight(0);
		
		TextView textview_header_title = (TextView) findViewById(R.id.textview_header_title);
		textview_header_title.setTypeface((Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf")));
		textview_header_title.setText(getString(R.string.title_choose_time));
		
		Button button_action = (Button) findViewById(R.id.button_action);
		button_action.setTypeface((Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf")));
		
		mAlarms = new ArrayList<Alarm>();

		alarmsAdapter = new AlarmAdapter(this, R.layout.time_alarm_list_item, mAlarms);
		// With notifyOnChange set, each add, remove and clear redraws the list at once.
		alarmsAdapter.setNotifyOnChange(true);
		lv.setAdapter(alarmsAdapter);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("Wakeup Alarms");
	}

	
	
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0); //0 for no animation
		finish();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.button_action) {
			Intent intent = new Intent();
			intent.setClass(this, RegisterAlarm.class);
			intent.putExtra("edit_alarm", false);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Reloading here rather than in onCreate means returning from RegisterAlarm shows the
		// updated list.
		if (ConnectionUtils.isOnline(getApplicationContext())) {
			GetAlarms getAlarms = new GetAlarms(this, sTAG);
			getAlarms.execute();
		} else {
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
		}
	}
	
	public class AlarmAdapter extends ArrayAdapter<Alarm> {
		
		public AlarmAdapter(Context context, int textViewResourceId, List<Alarm> objects) {
			super(context, textViewResourceId, objects);
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A new row inflates the layout and caches its child views in a ViewHolder tag, and a
			// recycled row reads them back; the listeners below are reattached every time so they
			// capture the current position.
			if(convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.time_alarm_list_item, null);
				holder = new ViewHolder();
				holder.check_box     = (CheckBox)    convertView.findViewById(R.id.list_checkbox_activate);
				holder.delete_alarm  = (ImageButton) convertView.findViewById(R.id.list_button_delete);
				holder.alarm_time    = (TextView)    convertView.findViewById(R.id.list_text);
				holder.alarm_time.setTypeface((Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf")));
					
				convertView.setTag(holder);					
			}
			else { 
				holder = (ViewHolder) convertView.getTag();
			}
			
				Alarm alarm = (Alarm) getItem(position);

				// The time is split on spaces and the first five characters of the second part are
				// shown; for example "day 07:30:00" gives "07:30". The value needs at least one
				// space and a time part of five or more characters.
				String fullDateTime[] = alarm.getAlarmTime().split(" ");			
				
				
				holder.alarm_time.setText(getString(R.string.releases) + " " + fullDateTime[1].substring(0,5));
				
				holder.delete_alarm.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						currentAlarmPosition = position;
						showDialog(AppDialog.MESSAGE_REMOVE_ALARM);
					}
				});
				
                   					
				// isOn is a string flag, and only "1" counts as on.
				if( alarm.getIsOn().equals("1") ) {
					holder.check_box.setChecked(true);
				}
				else holder.check_box.setChecked(false);
				
				holder.check_box.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Turn off alarm
						if( mAlarms.get(position).getIsOn().equals("1") ) {
							LoadAlarmStates disable_alarm = new LoadAlarmStates(MyAlarm.this, sTAG, mAlarms.get(position).getAlarmId(),AppConfig.URI_DISABLE_ALARM);
							disable_alarm.execute();															
						}
						// Turn on alarm. Go to activity that registers alarms.
						else {
							Intent intent = new Intent();
							intent.putExtra("edit_alarm", true);
							intent.putExtra("alarmId", mAlarms.get(position).getAlarmId());
							intent.setClass(MyAlarm.this, RegisterAlarm.class);
							startActivity(intent);
							overridePendingTransition(0, 0);
						}										
					}
				});
	
				// The lowest bit picks the background: position 3 has 3 & 1 = 1 and gets the
				// second drawable, position 4 gets the first.
				if ((position & 1) == 1) {
					convertView.setBackgroundDrawable(getResources().getDrawable(listItemBackground[1]));
				}
				else {
					convertView.setBackgroundDrawable(getResources().getDrawable(listItemBackground[0]));
				}

			return convertView;
		}
		
		class ViewHolder {
			CheckBox  check_box;
			ImageButton delete_alarm;
			TextView  alarm_time;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		Dialog dialog = null;
		
		switch (id) {
			// These cases return null, so nothing is shown and Activity does not cache the id; the
			// case therefore runs again on every showDialog call with that id.
			case AppDialog.OK : {							
				break;
			}
			case AppDialog.MESSAGE_ALARM_DISABLED : {							
				// A disabled alarm triggers a full reload so the checkboxes follow the server
				// state.
				GetAlarms getAlarmsList = new GetAlarms(MyAlarm.this, sTAG);
				getAlarmsList.execute();
				break;
			}
			case AppDialog.MESSAGE_ALARM_REMOVED : {
				
				// Removal is done locally, without a reload, using the position recorded when the
				// delete button was tapped.
				alarmsAdapter.remove(mAlarms.get(currentAlarmPosition));
				
				Toast toast = Toast.makeText(getBaseContext(), getString(R.string.alarm_deleted), Toast.LENGTH_SHORT);
				toast.show();
				
				break;
			}
			
			case AppDialog.PROGRESS_DIALOG_ID : {			
				dialog = AppDialog.showProgressDialog(this);
				break;
			}

			case AppDialog.MESSAGE_ALARM_ENABLED : {					
	            alertBox.setTitle(getString(R.string.alarm_activated));
	            alertBox.setMessage(getString(R.string.alarm_activated_text));
	            
	            // The list reloads only after the user dismisses the confirmation.
	            alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						
						GetAlarms getAlarmsList = new GetAlarms(MyAlarm.this, sTAG);
						getAlarmsList.execute();						
					}
				});			
	            
	            dialog = alertBox.create();
				break;
			}			
			// This dialog is cached after its first creation, but its button reads
			// currentAlarmPosition at click time, so a reused dialog still deletes the row tapped
			// last.
			case AppDialog.MESSAGE_REMOVE_ALARM : {		
					
	            alertBox.setTitle(getString(R.string.alarm_remove));
	            	       
	            alertBox.setNegativeButton(R.string.error_message_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.cancel();
					}
					
				});	            
	            
	            alertBox.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						// Connectivity is checked when deletion is confirmed, not when the dialog
						// opened.
						if (ConnectionUtils.isOnline(getApplicationContext())) {

							LoadAlarmStates delete_alarm = new LoadAlarmStates(MyAlarm.this, sTAG, mAlarms.get(currentAlarmPosition).getAlarmId(),AppConfig.URI_DELETE_ALARM);
							delete_alarm.execute();															
						} 
						else {
							showDialog(AppDialog.MESSAGE_NO_CONNECTION);
						}
					}
				});	
	            
	            dialog = alertBox.create();
				break;
			}
			
			default :  {
				dialog = AppDialog.showDialog(this, id);
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * Holds the activity only as a Context and casts it to Activity to show and dismiss dialogs,
	 * so it must be constructed with an Activity.
	 */
	static class GetAlarms extends AsyncTask<Void, ArrayList<?>, Integer> {

		/**
		 * Keys in the SparseArray returned by ResponsHelper: the list is read under
		 * ALARMS_FROM_JSON_ARRAY, and when it is absent the first key is compared with the two
		 * codes below.
		 */
		private static final Integer ALARMS_FROM_JSON_ARRAY = 2;
		
		private static final Integer ALARMS_FROM_JSON_ARRAY_EMPTY   = 3;
		
		private static final Integer ALARMS_FROM_JSON_ARRAY_MISSING_TAG = 4;

		String mTAG;
		Context mContext;

		public GetAlarms(Context context, String TAG) {
			this.mTAG = TAG;
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			((Activity)mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {

			Integer status = 0;

			SparseArray<ArrayList<?>> returnStatusAlarmList;

			URI mURI = null;

			String uriString_getAlarms = null;
			
			try {
				uriString_getAlarms = AppConfig.getLoadRequest(mContext, AppConfig.URI_GET_ALARMS);
			} catch (UnsupportedEncodingException e1) {
				// If the request string cannot be built, the task ends at once without publishing,
				// so the current rows stay.
				return ErrorMessages.URI_EXCEPTION;
			}

			try {
				mURI = AppConfig.getUri(uriString_getAlarms);
				
				returnStatusAlarmList = ResponsHelper.getStatusRequestArrayList(mContext, mURI, mTAG + " update");

				ArrayList<?> alarmList = returnStatusAlarmList.get(ALARMS_FROM_JSON_ARRAY, null);

				if (alarmList != null) {
					// Hands the list to onProgressUpdate on the UI thread, which rebuilds the
					// adapter.
					publishProgress(alarmList);
					status = ErrorMessages.OK;
				} else {
					// If an error occurred during the process
					status = returnStatusAlarmList.keyAt(0);

					if(status == ALARMS_FROM_JSON_ARRAY_EMPTY){
						status = ErrorMessages.OK;
					}
					else if(status == ALARMS_FROM_JSON_ARRAY_MISSING_TAG){
						status = ErrorMessages.MISSING_JSON_TAG;
					}
				}					
			} catch (URISyntaxException e) {
				status = ErrorMessages.URI_EXCEPTION;
			}

			return status;
		}

		@Override
		protected void onProgressUpdate(ArrayList<?>... values) {

			ArrayList<Alarm> alarmList = (ArrayList<Alarm>) values[0];

			if (alarmsAdapter != null) {
				alarmsAdapter.clear();
			}
				
				// Each add triggers a redraw, because notifyOnChange is set.
				for (Alarm alarm : alarmList) {
					alarmsAdapter.add(alarm);
				}
				
			if (alarmList != null) {
				// Emptying the fetched list does not affect the rows, since the adapter holds its
				// own entries in mAlarms.
				alarmList.clear();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// dismissDialog throws if no progress dialog was ever shown for this activity; that
			// exception is ignored.
			try {
				((Activity)mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {
			}

			// A screen the user has left shows no dialog.
			if (result.intValue() != ErrorMessages.OK && !((Activity)mContext).isFinishing()) {
				((Activity)mContext).showDialog(AppDialog.getErrorDialog(result));
			}  
		}
	}
}

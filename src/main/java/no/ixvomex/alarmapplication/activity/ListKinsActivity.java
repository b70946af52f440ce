/*
 * Shows the user's kins in a list with a header and footer, loads them from the resource server
 * whenever the screen resumes, and lets the user reorder rows with up and down buttons or delete
 * one through a long-press context menu. LoadKins fills the static mKinList on the UI thread and
 * then calls showDialog with a result id; the adapter is refilled only when that id reaches
 * onCreateDialog as AppDialog.OK. Reordering changes the adapter's own list and then
 * UpdateKinsPriority sends the whole list, while DeleteKin removes a row only after the server
 * reports success. SendKinRequest posts a single kin and reports whether the request went through,
 * and each task shows the progress dialog before running and dismisses it afterwards.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public class ListKinsActivity extends BaseActivity {

	/**
	 * Item id of the single context menu entry; onContextItemSelected switches on it.
	 */
	private static final int CONTEXT_MENU_DELETE = 0;

	private final static String TAG = ListKinsActivity.class.getSimpleName();

	// Holds the contacts shown in the UI.
	private KinsAdapter adapterListKins;

	//Base context used for the server requests
	private Context context;

	//Stores the loaded kins
	private static ArrayList<Kin> mKinList;

	private View inflatedView;
	/**
	 * Two row backgrounds; getView picks one from the parity of the row position.
	 */
	private int[] listItemBackground = { R.drawable.list_background_1,
			R.drawable.list_background_2 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Used when creating Base Activity		
		//Have to explicitly inflate the view stub in oncreate when extending Base Activity
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		// The stub has to be inflated here because BaseActivity supplies the outer layout;
		// inflatedView is later used as the container for the banner ad.
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.list_kins);
		inflatedView = stub.inflate();

		setTitle(R.string.kin);

		//Used when creating Base Activity
		showBottomBar();
		setBottomBar(findViewById(R.id.action_guardians));	

		setHomeIcon(R.drawable.ic_home_kins);		

		// Base context kept for the server status requests that UpdateKinsPriority and DeleteKin
		// make.
		context = getBaseContext();

		ListView listViewKins = (ListView) findViewById(R.id.listViewMyKins);
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup linHeaderViewRegisterNewKins = (ViewGroup) inflater.inflate(
				R.layout.list_kins_header, listViewKins, false);
		ViewGroup linFooterViewRegisterNewKins = (ViewGroup) inflater.inflate(
				R.layout.list_kins_footer, listViewKins, false);

		// Header and footer are added as non-selectable, and the header takes ListView position 0,
		// which is why the context menu code subtracts one to get an adapter index.
		listViewKins.addHeaderView(linHeaderViewRegisterNewKins, null, false);
		listViewKins.addFooterView(linFooterViewRegisterNewKins, null, false);
		// Dividers are turned off; rows are told apart by the alternating backgrounds instead.
		listViewKins.setDivider(null);
		listViewKins.setDividerHeight(0);

		//Header
		TextView textInfoRegisterKin = (TextView) findViewById(R.id.textInfoRegisterKin);
		textInfoRegisterKin.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf"));

		//Body
		TextView textViewRegisteredKinInfo = (TextView) findViewById(R.id.textViewRegisteredKinInfo);
		textViewRegisteredKinInfo.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf"));

		//Footer
		Button button_add_new_kin = (Button) findViewById(R.id.button_add_new_kin);
		button_add_new_kin.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Regular.ttf"));

		// Create an empty adapter we will use to display the loaded data.
		// The kins are added once they have been loaded asynchronously.
		adapterListKins = new KinsAdapter(this,
				R.layout.list_kins_row, 
				new ArrayList<Kin>());

		listViewKins.setAdapter(adapterListKins);		

		// Long-pressing a row now calls onCreateContextMenu with the ListView as the view.
		registerForContextMenu(listViewKins);
	}

	//---------------------------------------------------------------
	// 		Menu - Used when creating Base Activity
	//---------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);  
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Integer itemId = item.getItemId();
		// Refresh starts a new LoadKins, and the item is still passed on to the superclass.
		if (itemId == R.id.refresh) {
			new LoadKins(this,TAG).execute();
		}
		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		sendView("Guardians Overview");
	}
	
	//the back button returns to the home screen
	@Override
	public void onBackPressed() {
		// CLEAR_TOP closes any activities above an existing HomeActivity, and finish() closes this
		// screen as well; the zero transition removes the animation.
		Intent intent = new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();	
	}

	//---------------------------------------------------------------
	// 		Used when creating Base Activity
	//---------------------------------------------------------------

	public void onClick(View v) {
		// Opens the register screen without animation; this screen stays underneath, and its
		// onResume reloads the list when the user comes back online.
		Intent intent = new Intent(this, RegisterKinActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume()  {			    
		super.onResume();
		/*checking the network connection */
		if (!ConnectionUtils.isOnline(getApplicationContext())){
			//If a network connection is not found -> alert user
			showDialog(AppDialog.MESSAGE_NO_CONNECTION);	
		}
		/*checking whether the resource connection falls back to dialog */
		else if (ConnectionUtils.isFailover(getApplicationContext())) {
			showDialog(AppDialog.MESSAGE_ERROR_CONNECTING);
		}else{
			new LoadKins(this,TAG).execute();
		}
		setupBannerAd((LinearLayout)inflatedView,AppConfig.getAdUnitId("GuardiansOverview"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// NO_DIALOG returns null, so nothing is shown; UpdateKinsPriority uses it after a
		// successful request.
		case AppDialog.NO_DIALOG:
			break;
		case AppDialog.OK:
			// Load successful. We bind the data to UI elements
			adapterListKins.clear();
			for (Kin kin : mKinList) {
				adapterListKins.add(kin);
			}
			break;
		case AppDialog.PROGRESS_DIALOG_ID:
			//onCreateDialog is called the first time showDialog is called
			dialog = AppDialog.showProgressDialog(this); 
			break;
		default:
			// Any other id, such as the no-connection or error ids, gets a dialog built by
			// AppDialog.showDialog.
			dialog = AppDialog.showDialog(this,id);
			break; 	
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listViewMyKins) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Example: the first kin sits at ListView position 1, below the header, so it is
			// adapter index 0.
			Integer iArrayPositionOfKin = info.position - 1;
			Kin kin = adapterListKins.getItem(iArrayPositionOfKin);
			menu.setHeaderTitle(kin.getName());
			menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, getString(R.string.delete_kin));
		} 
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_MENU_DELETE:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Integer iArrayPositionOfKin = info.position - 1;
			Kin kin = adapterListKins.getItem(iArrayPositionOfKin);
			// Packs the kin id and its adapter index so DeleteKin can send the id and later remove
			// the row at that index.
			Integer[] variables = new Integer[2];
			variables[0] = Integer.parseInt(kin.getKinId());
			variables[1] = iArrayPositionOfKin;
			
			// Deletion starts only when online; otherwise the no-connection dialog is shown and
			// the list is left as it is.
			if (ConnectionUtils.isOnline(getApplicationContext())) {
				new DeleteKin(getApplicationContext()).execute(variables);  
			}else{
				showDialog(AppDialog.MESSAGE_NO_CONNECTION);	
			}
			break;
		default :
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Release the Kin Arraylist
		if (mKinList != null) {
			mKinList.clear();
			mKinList = null;
		}
		System.gc();
	}

	//---------------------------------------------------------------
	/**
	 * 
	 * Adapter using the holder pattern to improve performance
	 * 
	 ***/
	class KinsAdapter extends ArrayAdapter<Kin> {
		/**
		 * kins is the same list passed to ArrayAdapter, so the adapter's remove and insert calls
		 * reorder it, and UpdateKinsPriority sends this list.
		 */
		Context context;
		ArrayList<Kin> kins;
		public KinsAdapter(Context context, int textViewResourceId,
				ArrayList<Kin> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.kins = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;

			// A new row has its child views looked up once and stored as the row's tag; a recycled
			// convertView reuses that holder instead of searching again.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.list_kins_row, null, false);
				holder = new ViewHolder();

				/***** Row Contents *****/
				/*** Name ***/
				holder.kin_name = (TextView) row.findViewById(R.id.textViewKinName);
				holder.kin_name.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/Roboto-Regular.ttf"));

				/*** Phone Number ***/
				holder.kin_number = (TextView) row.findViewById(R.id.textViewKinMobile);
				holder.kin_number.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/Roboto-Light.ttf"));

				/*** Confirmed status ***/
				holder.kin_confirmed = (TextView) row.findViewById(R.id.textViewKinConfirmedText);
				holder.kin_confirmed.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/Roboto-Light.ttf"));

				/*** Buttons to prioritize ***/
				holder.priority_up = (ImageView) row.findViewById(R.id.buttonPrioritizeKinUp);
				holder.priority_down = (ImageView) row.findViewById(R.id.buttonPrioritizeKinDown); 
				
				row.setTag(holder);
			} else { 
				holder = (ViewHolder) row.getTag();
			}
			
			// position is the adapter index; the ListView header is not counted here.
			Kin kin = getItem(position);
			holder.kin_name.setText(kin.getName());
			holder.kin_number.setText(kin.getMobileNumber());		
			
	        // Defaults to pending; only ACCEPTED and REJECTED change the icon and text, so any
	        // other status shows as pending.
	        int imageResource = R.drawable.ic_kin_status_pending;
	        String confirmedText = getString(R.string.status_kin_pending);
	        if(kin.getAcceptanceStatus() == Kin.KinAcceptanceStatus.ACCEPTED) {
	        	imageResource = R.drawable.ic_kin_status_confirmed;
	        	confirmedText = getString(R.string.status_kin_confirmed); 
	        } else if (kin.getAcceptanceStatus() == Kin.KinAcceptanceStatus.REJECTED) {
	        	imageResource = R.drawable.ic_kin_status_rejected; 
	        	confirmedText = getString(R.string.status_kin_rejected); 
	        }

	        holder.kin_confirmed.setText(confirmedText);
			holder.kin_confirmed.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(imageResource), null, null, null);
			// Listeners are set on every call because a recycled row may have shown another
			// position; each listener captures this call's final position.
			holder.priority_up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					// The top row cannot move up. Example: with [A,B,C] and B at 1, removing A
					// gives [B,C], removing B gives [C], inserting B at 0 gives [B,C], and
					// inserting A at 1 gives [B,A,C].
					if (position > 0){
						if (ConnectionUtils.isOnline(getApplicationContext())) {
							Kin tempKin = (Kin) getItem(position-1);
							Kin tempKinBeeingMoved = (Kin) getItem(position);
							remove(tempKin);	
							remove(tempKinBeeingMoved);
							insert(tempKinBeeingMoved, position-1);
							insert(tempKin, position);
							// The whole reordered list is sent, not only the two swapped kins.
							new UpdateKinsPriority(ListKinsActivity.this,TAG).execute(adapterListKins.kins);
						}else{
							showDialog(AppDialog.MESSAGE_NO_CONNECTION);	
						}	
					}
				}
			});
			
			holder.priority_down.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {  
					// getCount()-1 is the last index, so the last row cannot move down. Example:
					// with [A,B,C] and A at 0, the removes leave [C], then inserting B at 0 and A
					// at 1 gives [B,A,C].
					if (getCount()-1>position){
						if (ConnectionUtils.isOnline(getApplicationContext())) {
							Kin tempKin = (Kin) getItem(position+1);  
							Kin tempKinBeeingMoved = (Kin) getItem(position);
							remove(tempKin);
							remove(tempKinBeeingMoved);
							insert(tempKin, position);
							insert(tempKinBeeingMoved, position+1);
							new UpdateKinsPriority(ListKinsActivity.this,TAG).execute(adapterListKins.kins);
						}else{
							showDialog(AppDialog.MESSAGE_NO_CONNECTION);	
						}
					}
				}
			}); 
			//Change the background color every another row 
			if((position & 1) == 1)
			{
				row.setBackgroundDrawable(getResources().
						getDrawable(listItemBackground[1]));  
			}else{
				row.setBackgroundDrawable(getResources().
						getDrawable(listItemBackground[0]));  
			}			
			return row;
		}

		class ViewHolder{
			TextView kin_name;	
			TextView kin_number;
			TextView kin_confirmed;

			ImageView priority_up;
			ImageView priority_down;
		}
	}

	/**
	 * 
	 * Background process which loads kins from the resource server.
	 * 
	 ***/
	static class LoadKins extends AsyncTask<Void, ArrayList<?>, Integer> {  
		/**
		 * Being static, the task reaches the screen only through mContext, which must be an
		 * Activity because every UI callback casts it.
		 */
		private Context mContext;
		private Integer KINS_JSON_ARRAY_ = 0;
		private String mTAG = null;

		public LoadKins(Context context,String TAG){
			mContext = context;
			mTAG=TAG;
		}

		@Override  
		protected void onPreExecute() { 
			((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);
			// Runs on the UI thread before doInBackground and empties the shared list, so a reload
			// starts from nothing; the adapter keeps its old rows until the next OK dialog.
			if(mKinList == null) {
				mKinList = new ArrayList<Kin>();
			} else{ 
				//clear the list if not null
				mKinList.clear();
			}
		}

		@Override
		protected void onProgressUpdate(ArrayList<?>... arraysLists) {
			// Runs on the UI thread, copies the published kins into mKinList, and then clears the
			// published list; if onDestroy has already nulled mKinList, the kins are dropped.
			ArrayList<Kin> progressKinList = (ArrayList<Kin>) arraysLists[0];    
			
			for (Kin progressKin : progressKinList){
				if (mKinList != null) {
					mKinList.add(progressKin);
				}
			}
			
			if(progressKinList != null){
				progressKinList.clear();
			}

		}
          
		@Override
		protected Integer doInBackground(Void... params) {
			Integer returnStatus = 0;

			String urlLoadKinsRequest;
			URI uri;  

			//Attempt to load kins from the resource server
			try {
				urlLoadKinsRequest = AppConfig.getLoadRequest(
						mContext,AppConfig.URI_GET_KINS_PATH);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				returnStatus = ErrorMessages.URI_EXCEPTION;  
				return returnStatus;
			} 	  

			try {
				uri = AppConfig.getUri(urlLoadKinsRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				returnStatus = ErrorMessages.URI_EXCEPTION;	
				return returnStatus;
			}

			// The response maps a status to a key; the smallest key, keyAt(0), is read as the
			// status, and the kin list is stored under key 0.
			SparseArray<ArrayList<?>> returnStatusKinList =
					ResponsHelper.getStatusRequestArrayList(mContext,uri,mTAG);

			//Sets the return status to the first key
			returnStatus = returnStatusKinList.keyAt(0);

			//Gets the kinList from the array
			ArrayList<?> kinList = returnStatusKinList.get(KINS_JSON_ARRAY_, null);
			// A non-empty list overrides the status with OK, while an empty or missing list keeps
			// the server status. publishProgress is called before returning, so the copy into
			// mKinList is posted to the UI thread ahead of onPostExecute.
			if (kinList != null && kinList.size() != 0){
				//Means that you have a list of kins
				publishProgress(kinList);
				returnStatus = ErrorMessages.OK;
			}
			return returnStatus;
		}

		@Override  
		protected void onPostExecute(Integer result) { 
			// dismissDialog can throw if the progress dialog is not showing; that exception is
			// ignored here and in the other tasks.
			try {
				((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {} 
			// A screen the user has left shows no dialog.
			if (((Activity) mContext).isFinishing()) {
				return;
			}

			// A non-negative result with no kins shows the set-alarm message instead of an error.
			// Example: OK with 0 kins gives MESSAGE_DIALOG_SET_ALARM, while OK with 2 kins goes to
			// getErrorDialog(OK).
			if (result >= 0 && (mKinList == null || mKinList.size() == 0)) {
				((Activity) mContext).showDialog(AppDialog.MESSAGE_DIALOG_SET_ALARM);
			} else {
				((Activity) mContext).showDialog(
						AppDialog.getErrorDialog(result));
			}
		}  
	}

	/**
	 * 
	 * Background process which sends the new kin priority order to the resource server.
	 * 
	 ***/
	class UpdateKinsPriority extends AsyncTask<ArrayList<Kin>, Void, Integer> {  
		/**
		 * Being an inner class, the task calls showDialog and dismissDialog directly on the
		 * enclosing activity.
		 */
		ArrayList<Kin> mArrayKins;
		String mTAG;
		Context mContext;
		Integer KINS_JSON_ARRAY_ = 0;

		public UpdateKinsPriority(Context context, String TAG){
			mTAG = TAG;
			mContext = context;
		}
		@Override  
		protected void onPreExecute() { 
			showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}
		@Override
		protected Integer doInBackground(ArrayList<Kin>... KinArrayList) {
			Integer returnStatus = 0;
			String uriKinRequest;
			URI uri;

			try {
				// Only the first argument is used; the request URL is built from the whole ordered
				// list.
				uriKinRequest = AppConfig.getKinsPriorityRequest(
						mContext,KinArrayList[0]);
			} catch (UnsupportedEncodingException e) {
				returnStatus = ErrorMessages.URI_EXCEPTION;  
				return returnStatus;
			} 	  
			try {
				uri = AppConfig.getUri(uriKinRequest);
			} catch (URISyntaxException e) {
				returnStatus = ErrorMessages.URI_EXCEPTION;	
				return returnStatus;
			}
			//Returns back the status of the priority request
			 returnStatus =	ResponsHelper.getStatusRequest(context,uri,mTAG);
			return returnStatus;
		}
		@Override  
		protected void onPostExecute(Integer result) { 
			try {
				dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {} 
			// Success shows nothing through NO_DIALOG, and failure shows an error dialog; in both
			// cases the reordered list stays on screen.
			if (result==ErrorMessages.OK){
				showDialog(AppDialog.NO_DIALOG);
			}else{
				showDialog(AppDialog.getErrorDialog(result));
			}
		}  
	}

/**
	 * 
	 * Background process which deletes kins from resource server and
	 * updates the kin list.
	 * 
	 ***/
	class DeleteKin extends AsyncTask<Integer, Void, Integer> {
		Context mContext;
		/**
		 * Set in doInBackground and read in onPostExecute to find the row to remove.
		 */
		int iArrayPositionOfKin;

		public DeleteKin(Context context) {
			mContext = context;		
		}

		@Override  
		protected void onPreExecute() { 
			showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(Integer... variables) {
			// Starts at -1. Deletion has two steps: the server is first asked whether the kin can
			// be deleted, and the delete request is sent only if that answer is OK, so the
			// returned status comes from the last step that ran.
			Integer returnStatus = -1;
			Integer kinId = variables[0];
			iArrayPositionOfKin = variables[1];
			String urlCanDeleteKinRequest ;  
			URI uri;

			//Ask the resource server whether the kin can be deleted
			try {
				urlCanDeleteKinRequest = AppConfig.getCanDeleteKinRequest(mContext,Integer.toString(kinId));
			} catch (UnsupportedEncodingException e1) {
				returnStatus = ErrorMessages.URI_EXCEPTION;
				return returnStatus;
			} 	

			try {
				uri = AppConfig.getUri(urlCanDeleteKinRequest);
			} catch (URISyntaxException e) {
				returnStatus = ErrorMessages.URI_EXCEPTION;
				return returnStatus;
			}
			returnStatus = ResponsHelper.getStatusRequest(context,uri,TAG);
			if (returnStatus == ErrorMessages.OK) {
				String deleteKinRequest;
				URI KinUri;  
				//Attempt to delete the kin on the resource server
				try {
					deleteKinRequest = AppConfig.getDeleteKinRequest(mContext,Integer.toString(kinId));
				} catch (UnsupportedEncodingException e1) {
					returnStatus = ErrorMessages.URI_EXCEPTION;
					return returnStatus;
				}   
				try {
					KinUri = AppConfig.getUri(deleteKinRequest);
				} catch (URISyntaxException e) {
					returnStatus = ErrorMessages.URI_EXCEPTION;
					return returnStatus;
				}	 

				returnStatus = ResponsHelper.getStatusRequest(context,KinUri,TAG);
			}
			return returnStatus;
		}

		@Override  
		protected void onPostExecute(Integer result) {
			try {
				ListKinsActivity.this.dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {} 

			dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			// On success, removes the kin at the saved adapter index; otherwise an error dialog is
			// shown and the row stays.
			if (result == ErrorMessages.OK) {
				Kin kin = adapterListKins.getItem(iArrayPositionOfKin);
				adapterListKins.remove(kin);
			} else {
				showDialog(AppDialog.getErrorDialog(result));
			}
		}  
	}
	
	/**
	 * 
	 * SendKinRequest which connects up against the resource server
	 * 
	 ***/
	static class SendKinRequest extends AsyncTask<Kin, Void, Integer> {
		/**
		 * Must be an Activity, since the callbacks cast it to show and dismiss dialogs.
		 */
		Context context;

		public SendKinRequest(Context context) {
			this.context = context;
		}

		@Override  
		protected void onPreExecute() { 
			//Show a progressdialog while waiting for the response from the
			//resource server
			((Activity) context).showDialog(AppDialog.PROGRESS_DIALOG_ID);
		}

		@Override
		protected Integer doInBackground(Kin... kins) {
			Integer returnStatus = 0;

			String urlKinRequest;
			URI uri;  

			//Attempt to send registered kin to the resource server
			try {
				// Only the first kin passed to execute is sent.
				urlKinRequest = AppConfig.getSendKinRequest(
						context,kins[0]);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				returnStatus = ErrorMessages.URI_EXCEPTION;	
				return returnStatus;
			} 

			try {
				uri = AppConfig.getUri(urlKinRequest);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				returnStatus = ErrorMessages.URI_EXCEPTION;
				return returnStatus;
			}

			//Returns back the status of the kin request
			returnStatus =	ResponsHelper.getStatusRequest(context,uri,TAG);    
			return returnStatus;
		}

		@Override  
		protected void onPostExecute(Integer result) {

			try {
				((Activity) context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
			} catch (Exception e) {} 

			// OK shows the kin-request-sent message; any other status is mapped to an error
			// dialog.
			if (result == ErrorMessages.OK) {						
				((Activity) context).showDialog(AppDialog.MESSAGE_KIN_REQUEST_SENT);
			} else {
				((Activity) context).showDialog(
						AppDialog.getErrorDialog(result));
			}
		}

	}

}

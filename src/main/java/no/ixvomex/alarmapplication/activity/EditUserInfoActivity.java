/*
 * Lets the user change the first name and surname kept in the user-info preferences, set a new
 * password, or log out. The layout is inflated into the base screen's stub, and the name fields
 * are filled from the stored "firstname" and "lastname" values. Saving cleans both fields, checks
 * the network and hands a map of the names plus the country code to LoadRegisterUserInfo.
 * Preferences change only when onCreateDialog builds the AppDialog.OK dialog, which reads that
 * map, so the map must exist before that dialog is shown. A password change works the same way:
 * the typed text waits in tempPassword until the MESSAGE_SUCCEDED_CHANGING_PASSWORD dialog is
 * built, which writes it to preferences.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadChangePwd;
import no.ixvomex.alarmapplication.async.LoadRegisterUserInfo;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.Util;

/**
 * EditUserInfoActivity
 * 
 * Allows user to edit the first name and surname of the user, <br>
 * change the password or log out.
 * 
 */
public class EditUserInfoActivity extends BaseActivity {
	/**
	 * Passed to both async tasks together with this activity.
	 */
	final String TAG = EditUserInfoActivity.class.getSimpleName();
	
	private TextView textview_edit_user_info, textview_firstname, textview_surname;
	private Button button_save_user_info,button_change_user_password,button_logout_user;
	
	/**
	 * Opened in onCreate before setupViews reads the stored names from it; every write in this
	 * class goes through prefEditor and commit(), which saves synchronously.
	 */
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor prefEditor;
	
	/**
	 * Only read by getSavedListItems and cleared in ClearSelections and onDestroy; onDestroy
	 * allows it to be null.
	 */
	private ArrayList<String> selectedItems;

	private EditText editTextFirstname, editTextSurname;
	/**
	 * Rebuilt on each valid save. The AppDialog.OK case of onCreateDialog copies the names from
	 * this map, not from the fields.
	 */
	private Map<String, String> userDataMap;
	
	/**
	 * Set when the password dialog is submitted while online, and written to preferences when the
	 * success dialog is created.
	 */
	private String tempPassword = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on entry even though the screen has two edit fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The stub must be inflated before setupViews, because every findViewById there looks for
		// views in this layout.
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.settings_edit_user_info);
		stub.inflate();
		
		setTitle(R.string.settings);
		setHomeIcon(R.drawable.ic_home_settings);
		hideActionBarButtons();
		
		// Must come before setupViews, which fills the name fields from these preferences.
		sharedPref = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
		
		setupViews();	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("Edit User");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setupViews() {
		textview_edit_user_info = (TextView) findViewById(R.id.textview_edit_user_info);
		textview_edit_user_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		textview_firstname = (TextView) findViewById(R.id.textview_firstname);
		textview_firstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		textview_surname = (TextView) findViewById(R.id.textview_surname);
		textview_surname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		button_save_user_info = (Button) findViewById(R.id.button_save_user_info);
		button_save_user_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		button_change_user_password = (Button) findViewById(R.id.button_change_user_password);
		button_change_user_password.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		button_logout_user = (Button) findViewById(R.id.button_logout_user);
		button_logout_user.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		editTextFirstname=(EditText) findViewById(R.id.editTextFirstName);
		// A missing key leaves the field empty.
		editTextFirstname.setText(sharedPref.getString("firstname", ""));
		editTextFirstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		editTextSurname=(EditText) findViewById(R.id.editTextSurname);
		editTextSurname.setText(sharedPref.getString("lastname", ""));
		editTextSurname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
	}
	
	/**
	 * Writes the cleaned text back into both fields first, so the values the user sees are the
	 * values uploaded. Returns false and shows the input error dialog if either field is empty
	 * after cleaning; for example, a surname of only spaces trims to "" and fails.
	 */
	private boolean isAllInputFieldsValid() {
		// Validate the inputs
		boolean performUpload = true;
		
		editTextFirstname.setText(validateString(editTextFirstname.getText().toString()));
		editTextSurname.setText(validateString(editTextSurname.getText().toString()));
				
		if (TextUtils.isEmpty(editTextFirstname.getText()) || TextUtils.isEmpty(editTextSurname.getText())) {
			showDialog(AppDialog.MESSAGE_ERROR_INPUT_EDIT_FIELDS);
			performUpload = false;
		}
		
		return performUpload;
	}
	
	/**
	 * Runs the text through Util.replace twice, once for newlines and once for slashes, then trims
	 * leading and trailing whitespace.
	 */
	private String validateString(String input) {
		String output = "";
		
		output = Util.replace(input, "\n", " ");
		output = Util.replace(output, "/", "");
		
		// trim leading and trailing white space
		//
		output = output.trim();
		
		// if string contains only whitespace, set output to empty string
		if (output.matches("\\s*")) {
			output = "";
		}

		return(output);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_save_user_info:
				// The network is checked before validation, so when offline the fields are not
				// rewritten and only the no-connection dialog appears.
				if (ConnectionUtils.isOnline(getApplicationContext())){
					if (isAllInputFieldsValid()) {
						userDataMap = new HashMap<String, String>();
						userDataMap.put("firstname", editTextFirstname.getText().toString());
						userDataMap.put("lastname", editTextSurname.getText().toString());
						// The country code comes from resources, not from user input.
						userDataMap.put("country_code", getString(R.string.country_code));

						// Runs in the background; stored names stay unchanged until the
						// AppDialog.OK dialog is created.
						new LoadRegisterUserInfo(this, TAG, userDataMap).execute();
					}
				}
				else {
					// No internet connection is available!
					showDialog(AppDialog.MESSAGE_NO_CONNECTION);
				}
				
				break;
				
			case R.id.button_change_user_password:

				// Built by onCreateDialog on the first call and reused afterwards, because this
				// case is never removed.
				showDialog(AppDialog.MESSAGE_WRITE_PASSWORD); // change pass
				break;
				
			case R.id.button_logout_user:
				// Clearing login_user before leaving makes the stored state say the user is logged
				// out, whatever screen opens next.
				prefEditor = sharedPref.edit();
				prefEditor.putBoolean("login_user", false);
				prefEditor.commit();
				// NEW_TASK with CLEAR_TOP closes activities above WelcomeActivity when it is
				// already in the stack. The "login_to_welcome" action tells it how it was reached.
				Intent inent = new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				inent.setAction("login_to_welcome");
				startActivity(inent);
				// Suppresses the transition animation.
				overridePendingTransition(0, 0);
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Report to the caller that nothing was saved
		//
		setResult(RESULT_CANCELED);
		finish();
		// Placed after finish() so the closing animation is also suppressed.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Gets a string of the selected items
	 * @param comma
	 * @return selected items
	 */
	private String getSavedListItems(boolean comma){
		// Joins the items in order, with a comma or a newline before every item except the first.
		// Example: [Mon, Tue] gives "Mon,Tue" or "Mon\nTue". An empty list gives "". A leading
		// empty item adds no separator, so ["", "Tue"] gives "Tue".
		String days = "";
		
		for (int i = 0; i < selectedItems.size(); i++) {
			if (days.length() > 0) {
				if (comma) {
					days += "," + selectedItems.get(i);
				}
				else {
					days += "\n" + selectedItems.get(i);
				}
			}
			else {
				days += selectedItems.get(i);
			}
		}
		
		return days;
	}
	
	/**
	 * Empties the list, then saves an empty string under the given preference key.
	 */
	public void ClearSelections(String list) {
		selectedItems.clear();
		saveListSelections(list);
	};
	
	/**
	 * Stores the comma-joined items under the key named by list.
	 */
	private void saveListSelections(String list){
		prefEditor = sharedPref.edit();
		String savedDays = getSavedListItems(true);
		prefEditor.putString(list, savedDays);
		prefEditor.commit();
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// One builder serves whichever case matches id.
		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        switch (id) {
        	case AppDialog.OK:
        		// Show dialog if update user info was successful
        		//
        		prefEditor = sharedPref.edit();
        		// These values come from the map built on the last save, so this case must only be
        		// reached after a save has run.
        		prefEditor.putString("firstname", userDataMap.get("firstname"));
        		prefEditor.putString("lastname", userDataMap.get("lastname"));
        		prefEditor.commit();
        		
        		// Tell the user that the last updates to user info has been successful
        		//
        		alertBox.setTitle(getString(R.string.message));
        		alertBox.setMessage(getString(R.string.user_has_been_updated));
        		alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        					// Closes the screen once the user acknowledges the success message.
        					finish();
        					dialog.dismiss();
        					finish();
        			}
        		});
        		
        		alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				// Rebuilt on the next update, so its names are stored too.
        				removeDialog(AppDialog.OK);
        			}
        		});
        		
        		AlertDialog alertToastMessage = alertBox.create();

        		return alertToastMessage;
        	case AppDialog.PROGRESS_DIALOG_ID:
        		Dialog progressDialog = AppDialog.showProgressDialog(this);
        		
        		return progressDialog;
        		
        		
        	case AppDialog.MESSAGE_WRITE_PASSWORD:
        		// Created in code and masked as a password field before it is placed in the
        		// dialog.
        		final EditText editTextPassword = new EditText(this);
        		
        		alertBox.setTitle(getString(R.string.new_password));
        		alertBox.setMessage(getString(R.string.write_down_your_new_password));
        		PasswordTransformationMethod mPasswordMethod = new PasswordTransformationMethod();
                editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                alertBox.setView(editTextPassword);

        		alertBox.setPositiveButton(getString(R.string.error_message_ok),  new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				//change password
        	        
        				if (ConnectionUtils.isOnline(getApplicationContext())){
	        				// tempPassword changes only when the device is online, so an offline
	        				// attempt keeps the previous value.
	        				tempPassword = editTextPassword.getText().toString();
	        				// Only an empty entry is rejected; any other length goes to the task.
	        				if (tempPassword.length() == 0){
	        					Toast.makeText(getApplicationContext(), getString(R.string.message_password_to_short), Toast.LENGTH_SHORT).show();
	        				}else {
	        					String[] params = new String[] { tempPassword };
	        					// The new password is the task's only parameter.
	        					new LoadChangePwd(EditUserInfoActivity.this, TAG).execute(params);
	        				}
        				}
						else {
							// No internet connection is available!
        					showDialog(AppDialog.MESSAGE_NO_CONNECTION);
        					// Closes the password dialog so the no-connection message can be seen.
        					dialog.dismiss();
						}
    			 	 }
        		});
        		 
        		alertBox.setNegativeButton(getString(R.string.error_message_cancel), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				dialog.dismiss();
        			}
        		});
        	
        		AlertDialog inputPassAlertBox = alertBox.create();
        		return inputPassAlertBox;
        	
        	// Password was changed: store tempPassword
        	case AppDialog.MESSAGE_SUCCEDED_CHANGING_PASSWORD:
        		alertBox.setTitle(getString(R.string.message));
        		
        		prefEditor = sharedPref.edit();
        		// Written when this dialog is created, which is the only point in this class where
        		// the new password reaches preferences.
        		prefEditor.putString("password", tempPassword);
        		prefEditor.commit();
        	
        		alertBox.setMessage(getString(R.string.password_has_been_changed));
        		alertBox.setNeutralButton(R.string.error_message_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
        			}
        		});
        		
        		AlertDialog passwordChangedDialog = alertBox.create();
        		// Rebuilt on the next change, so that password is stored too.
        		passwordChangedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        			public void onDismiss(DialogInterface dialog) {
        				removeDialog(AppDialog.MESSAGE_SUCCEDED_CHANGING_PASSWORD);
        			}
        		});
        		
        		return passwordChangedDialog;
        	
        	default:
        		// Every other id, such as the no-connection and input-error messages, is built by
        		// AppDialog.
        		return AppDialog.showDialog(this, id);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check lets the activity be destroyed even when selectedItems was never set.
		if (selectedItems != null) {
			selectedItems.clear();
		}
		
		selectedItems = null;
		
		// Only a request; the runtime may ignore it.
		System.gc();
	}
}

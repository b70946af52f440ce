/*
 * Runs the sign-up screen. onCreate inflates the register_user layout into a ViewStub, looks up
 * and styles the views, and pre-fills the mobile field and country code from the user-info
 * SharedPreferences. Each onResume starts LoadSupportedCountries, which hands its list back
 * through processData into countries. The register button needs that list: isAllInputFieldsValid
 * cleans and checks the inputs, then the fields go into a map for LoadRegisterUserInfo.
 * onActivityResult sets the conditions checkbox from the EULA screen and fills the kin fields from
 * a picked contact, and onCreateDialog stores the account in preferences once registration
 * succeeds.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadRegisterUserInfo;
import no.ixvomex.alarmapplication.async.LoadSupportedCountries;
import no.ixvomex.alarmapplication.interfaces.AsyncDataListener;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.Util;

public class RegisterUserActivity extends BaseActivity implements AsyncDataListener<ArrayList<Country>> {

	// Intent requests
	private final static int PICK_CONTACT = 4;

	// View switcher section
	private static final int PERSONAL_INFO = 0;
	/**
	 * Sent to InformationWordpressActivity as the "type" extra when the conditions are shown.
	 */
	private static final int EULA = 2;
	/**
	 * Request code for the conditions screen; onActivityResult matches it to set or clear the
	 * conditions checkbox.
	 */
	private static final int CONFIRM = 3;

	// Sharedpreferences
	private SharedPreferences sharedPref;

	
	// General
	private ViewSwitcher viewSwitcher;
	/**
	 * Passed to LoadRegisterUserInfo along with the form data.
	 */
	final String TAG = RegisterUserActivity.class.getSimpleName();
	/**
	 * Rebuilt from scratch on every register press that passes validation.
	 */
	private Map<String, String> userDataMap; 
	private String phonenumber = "";
	
	// Kins list
	private ListView listKins;
	/**
	 * Starts with an empty list, so the kin list first shows only its header and footer.
	 */
	private ConfirmKinArrayAdapter kinsAdapter;

	// Country Code
	private ArrayList<Country> countries;
	/**
	 * Read once in onCreate with "" as default; it is matched against Country.getDialingCode()
	 * during validation and sent as "country_code".
	 */
	private String countryCode; 

	// All the UI objects
	private TextView textview_register_new_user;
	private TextView textview_firstname;
	private TextView textview_surname;
	private TextView textview_mobile;
	private Button button_show_conditions;
	private TextView textview_register_kin_title;
	private Button button_add_kin_from_contactlist;
	private TextView textview_kin_firstname;
	private TextView textview_kin_surname;
	private TextView textview_kin_mobile;
	private Button button_add_kin;
	private TextView textview_added_kins_list_title;
	private TextView textview_register_user_info;
	private TextView textview_register_user_info_quote;
	private Button button_register_user;
	private EditText editTextFirstname;
	private EditText editTextSurname;
	private EditText editTextMobile;
	private EditText editTextPassword;
	private EditText editTextConfirmMobile; 
	private EditText editTextConfirmPassword; 
	private EditText editKinFirstname;
	private EditText editKinSurname;
	private EditText editKinMobileNumber;
	private CheckedTextView checkBoxConditions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, even though the first view holds
		// edit fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The stub must be inflated before any findViewById below, because every view this
		// activity looks up lives in the register_user layout.
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.register_user);
		stub.inflate();

		setHomeIcon(R.drawable.ic_home_back);
		hideActionBarButtons();

		// Declare the ViewSwitcher
		viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher_Registration);

		// Kin List
		listKins = (ListView) findViewById(R.id.list_kins);
		LayoutInflater inflater = LayoutInflater.from(this);
		ViewGroup header = (ViewGroup) inflater.inflate(R.layout.register_kin_header,
				listKins, false);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.register_kin_footer_login_user,
				listKins, false);

		// Passing false makes the header and footer rows unselectable, so only kin rows respond as
		// list items.
		listKins.addHeaderView(header, null, false);
		listKins.addFooterView(footer, null, false);
		
		// Clearing the divider and setting its height to 0 removes the lines between rows.
		listKins.setDivider(null);
		listKins.setDividerHeight(0);

		kinsAdapter = new ConfirmKinArrayAdapter(this,
				R.layout.confim_list_kin_item, new ArrayList<Kin>()); 
		
		listKins.setAdapter(kinsAdapter);
		
		// Must run before the preference read below, which writes into editTextMobile; called
		// earlier, that field would still be null.
		setupViews();

		sharedPref = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
		// Pre-fills the mobile field with the last stored username, or leaves it empty on first
		// use.
		editTextMobile.setText(sharedPref.getString("username", "")); 
		countryCode = sharedPref.getString("country_code", "");
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		sendView("New User");
	}

	private void setupViews() {
		// register_new_user
		textview_register_new_user = (TextView) findViewById(R.id.textview_register_new_user);
		// Each setTypeface call loads the font file from assets again through
		// Typeface.createFromAsset.
		textview_register_new_user.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// Firstname
		textview_firstname = (TextView) findViewById(R.id.textview_firstname);
		textview_firstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		// Surname
		textview_surname = (TextView) findViewById(R.id.textview_surname);
		textview_surname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Mobile
		textview_mobile = (TextView) findViewById(R.id.textview_mobile);
		textview_mobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Show Conditions
		button_show_conditions = (Button) findViewById(R.id.button_show_conditions);
		button_show_conditions.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Kin title
		textview_register_kin_title = (TextView) findViewById(R.id.textview_register_kin_title);
		textview_register_kin_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// Add Kin from contactlist
		button_add_kin_from_contactlist = (Button) findViewById(R.id.button_add_kin_from_contactlist);
		button_add_kin_from_contactlist.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Kin Firstname
		textview_kin_firstname = (TextView) findViewById(R.id.textview_kin_firstname);
		textview_kin_firstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Kin Surname
		textview_kin_surname = (TextView) findViewById(R.id.textview_kin_surname);
		textview_kin_surname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Kin Mobile
		textview_kin_mobile = (TextView) findViewById(R.id.textview_kin_mobile);
		textview_kin_mobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Button add kin
		button_add_kin = (Button) findViewById(R.id.button_add_kin);
		button_add_kin.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Added kins list title
		textview_added_kins_list_title = (TextView) findViewById(R.id.textview_added_kins_list_title);
		textview_added_kins_list_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Register user info line 1
		textview_register_user_info = (TextView) findViewById(R.id.textview_register_user_info);
		textview_register_user_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// Register user info line 2 (quote)
		textview_register_user_info_quote = (TextView) findViewById(R.id.textview_register_user_info_quote);
		textview_register_user_info_quote.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"), Typeface.ITALIC);
		
		// Button Register user
		button_register_user = (Button) findViewById(R.id.button_register_user);
		button_register_user.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// User Firstname
		editTextFirstname = (EditText) findViewById(R.id.editTextFirstName);
		editTextFirstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// User Surname
		editTextSurname = (EditText) findViewById(R.id.editTextSurname); 
		editTextSurname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// User Mobile
		editTextMobile = (EditText) findViewById(R.id.editTextMobile);
		editTextMobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// User Mobile Confirmation
		editTextConfirmMobile = (EditText) findViewById(R.id.editTextConfirmMobile);
		editTextConfirmMobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// User Password
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// User Password Confirmation
		editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);
		editTextConfirmPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// Kin Firstname
		editKinFirstname = (EditText) findViewById(R.id.editTextFirstnameKin);
		editKinFirstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// Kin Surname
		editKinSurname = (EditText) findViewById(R.id.editTextSurnameKin);
		editKinSurname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// Kin Mobile
		editKinMobileNumber = (EditText) findViewById(R.id.editTextKinMobileNumber);
		editKinMobileNumber.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		// Check Box Conditions
		checkBoxConditions = (CheckedTextView) findViewById(R.id.checkBoxAcceptConditions);
		checkBoxConditions.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		// A CheckedTextView does not flip its own state when clicked, so this listener toggles it
		// by hand.
		checkBoxConditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkBoxConditions.setChecked(!checkBoxConditions.isChecked());
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The country list is fetched again on every resume, including the return from the
		// conditions screen; processData replaces the previous list each time.
		new LoadSupportedCountries(this, this).execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the home icon included, behaves like the back key.
		onBackPressed(); 
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Picks the action by view id; clicks from any other id fall through and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_show_conditions: {
			Intent intent = new Intent(this, InformationWordpressActivity.class);
			intent.putExtra("type", EULA); 
			intent.putExtra("url", AppConfig.URL_EULA); 
			intent.putExtra("show_eula_buttons", true);
			// The result arrives in onActivityResult under CONFIRM; accepting there ticks the
			// conditions checkbox.
			startActivityForResult(intent, CONFIRM); 
			overridePendingTransition(0, 0);
			break;
		}
		case R.id.button_register_user: {
			// When offline, only the no-connection dialog appears and the fields are not
			// validated.
			if (ConnectionUtils.isOnline(getApplicationContext())) {
				if (isAllInputFieldsValid()) {
					userDataMap = new HashMap<String, String>();
					userDataMap.put("firstname", editTextFirstname.getText().toString());
					userDataMap.put("lastname", editTextSurname.getText().toString());
					userDataMap.put("phone_no", editTextMobile.getText().toString());
					userDataMap.put("password", editTextPassword.getText().toString());
					// Holds the code read in onCreate, which can still be "" if none was stored.
					userDataMap.put("country_code", countryCode);
					userDataMap.put("language", Locale.getDefault().getLanguage());
					userDataMap.put("culture", Locale.getDefault().toString());
					userDataMap.put("timeZone", String.valueOf(Util.getTimeZoneOffsetFromGmt()));
					userDataMap.put("client", getString(R.string.app_name));

					LoadRegisterUserInfo regUserInfo = new LoadRegisterUserInfo(
							RegisterUserActivity.this, TAG, userDataMap);
					regUserInfo.execute();
				}
			}
			else {
				showDialog(AppDialog.MESSAGE_NO_CONNECTION);
			}
			break;
		}
		}
	}

	/**
	 * Runs the text through Util.replace (newline to space, "/" to nothing), then trims it. The
	 * final match only lets an empty result through as ""; for example "   " trims to "" and
	 * returns "".
	 */
	private String validateString(String s) {
		s = Util.replace(s, "\n", " ");
		s = Util.replace(s, "/", "");
		s = s.trim();
		return s.matches("\\s*") ? "" : s;
	}
	
	private boolean isAllInputFieldsValid() {
		// Until processData has delivered the countries, this returns false without a dialog, so
		// pressing register has no visible effect.
		if (countries != null) {
			// All input fields validation
			editTextFirstname.setText(validateString(editTextFirstname.getText().toString()));
			editTextSurname.setText(validateString(editTextSurname.getText().toString()));
			editTextMobile.setText(validateString(editTextMobile.getText().toString()));
			editTextConfirmMobile.setText(validateString(editTextConfirmMobile.getText().toString()));
			editTextPassword.setText(validateString(editTextPassword.getText().toString()));
			editTextConfirmPassword.setText(validateString(editTextConfirmPassword.getText().toString()));

			phonenumber = editTextMobile.getText().toString(); 

			// Find the correct country from the dialing code
			Country c = countries.get(0);
			for (int i = 0; i < countries.size(); i++) {
				if (countries.get(i).getDialingCode().equals(countryCode)) {
					c = countries.get(i);
					break;
				}
			}

			// Computed before the empty-field check, but any positive result is acted on only if
			// every field is filled.
			int requiredNumbers = Util.isValidPhoneNumber(c, phonenumber); 

			// The checks run in a fixed order, and only the first failure shows its dialog. For
			// the length rule, "abc" (3 characters) fails, while lengths 4 through 10 pass and 11
			// fails.
			if (TextUtils.isEmpty(editTextFirstname.getText()) 
					|| TextUtils.isEmpty(editTextSurname.getText())
					|| TextUtils.isEmpty(editTextMobile.getText())
					|| TextUtils.isEmpty(editTextConfirmMobile.getText())
					|| TextUtils.isEmpty(editTextPassword.getText()) 
					|| TextUtils.isEmpty(editTextConfirmPassword.getText()) ) { 
				showDialog(AppDialog.MESSAGE_ERROR_INPUT_FIELDS);
			}
			else if (requiredNumbers > 0) {
				showDialog(AppDialog.MESSAGE_ERROR_INVALID_PHONE_NUMBER);
			}
			else if (!TextUtils.equals(editTextMobile.getText(), editTextConfirmMobile.getText())) {
				showDialog(AppDialog.MESSAGE_ERROR_PHONE_NUMBER_CONFIRM);
			}
			else if (editTextPassword.getText().length() < 4 || editTextPassword.getText().length() > 10) {
				showDialog(AppDialog.MESSAGE_ERROR_INVALID_PASSWORD_LENGTH);
			}
			// Check if password and confirm password matches
			else if (!TextUtils.equals(editTextPassword.getText(),
					editTextConfirmPassword.getText())) {
				showDialog(AppDialog.MESSAGE_ERROR_PASSWORD_CONFIRM);
			}
			else if (!checkBoxConditions.isChecked()) {
				showDialog(AppDialog.MESSAGE_ACCEPT_DIALOG_CONDITIONS);
			}
			else { // All input fields are now valid
				return true; 
			}
		}
		// Also reached after any validation dialog, so the caller skips registration.
		return false; 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Puts the back icon back on every return from a started activity, whatever the result.
		setHomeIcon(R.drawable.ic_home_back); 
		if (PICK_CONTACT == requestCode) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				// Every row of the returned cursor is processed, and each row overwrites the kin
				// fields.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				while (cursor.moveToNext()) {
					String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));					
					if (name == null) name = ""; 
					
					// Register First- and Surname
					String fName = ""; 
					String sName = "";
					String[] fullName = {"",""};
					// Splits on single spaces. "Anna Maria Berg" gives surname "Berg" and first
					// name "Anna Maria". A one-word name such as "Anna" gives length 1, so both
					// parts stay "".
					fullName = name.split(" ");
					// Has at least one space? surname is the token behind the last space.
					if (1 < (fullName.length)) {
						sName = fullName[(fullName.length)-1];
					}
					// The number of first names.. may be more then one..
					int iNumberOfFirstNames = (fullName.length)-1;
					for (int i = 0; i<iNumberOfFirstNames;i++) {
						if (i>0) {
							fName = fName+" ";
						}
						fName = fName + fullName[i];
					}
					// Set the fName and sName
					if (!TextUtils.isEmpty(validateString(fName))) editKinFirstname.setText(fName);
					if (!TextUtils.isEmpty(validateString(sName))) editKinSurname.setText(sName);
					
					String phoneNumber = "";
					// Only the first phone row is read, and only when the contact reports having a
					// number.
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[] { id }, null);

						// Only the first number of the contact is used
						if (phones.moveToNext()) {
							phoneNumber = phones
									.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}
						phones.close();
					}
					// Parsing with region "" succeeds only for numbers that carry a leading "+".
					// For example, "+47 12345678" becomes the national number 12345678, without
					// the country code or leading zeros.
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					try {
						phoneNumber = phoneNumber.replace("-", "");
						Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNumber, "");
						phoneNumber = Long.toString(phone.getNationalNumber());
					} catch (NumberParseException e) {
						// A number without a "+" fails with INVALID_COUNTRY_CODE, which is ignored
						// so the raw number is kept. Other parse failures, such as an empty
						// string, show the parsing dialog and then still reach the digit check
						// below.
						if (e.getErrorType() != NumberParseException.ErrorType.INVALID_COUNTRY_CODE) {
							showDialog(AppDialog.MESSAGE_ERROR_PARSING_PHONENUMBER);
						}
					}
					phoneNumber = phoneNumber.replace("-", "");
					// Accepts only 8 to 10 plain digits. "12345678" passes; "1234567" and "123 45
					// 678" fail and leave the kin mobile field unchanged.
					if (!phoneNumber.matches("^[0-9]{8,10}$")) {
						showDialog(AppDialog.MESSAGE_ERROR_INVALID_PHONE_NUMBER);
					} 
					else {
						editKinMobileNumber.setText(phoneNumber);
					}
				}
			}
		}
		
		else if (requestCode == CONFIRM) {
			if (resultCode == RESULT_OK) {
				checkBoxConditions.setChecked(true);
			}
			else {
				checkBoxConditions.setChecked(false);
			}
		}
	}
	
	/**
	 * Backs the kin list, keeping a reference to the same ArrayList it hands to ArrayAdapter.
	 */
	public class ConfirmKinArrayAdapter extends ArrayAdapter<Kin> {

		ArrayList<Kin> kins;
		public ConfirmKinArrayAdapter(Context context, int textViewResourceId,
				ArrayList<Kin> kins) {
			super(RegisterUserActivity.this, textViewResourceId, kins);
			this.kins = kins;
		}

		/**
		 * Caches the row's TextView so that reused rows skip findViewById and the font load.
		 */
		class ViewHolder {
			TextView kin_name;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				// Inflated with a null parent, so layout parameters from the row's root are not
				// applied against the list.
				convertView = getLayoutInflater().inflate(
						R.layout.confim_list_kin_item, null, false);
				holder = new ViewHolder();
				
				holder.kin_name = (TextView) convertView
						.findViewById(R.id.textView_Kin_added);
				holder.kin_name.setTypeface(Typeface.createFromAsset(getAssets(),
						"fonts/Roboto-Light.ttf"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row shows "name, mobile" from the Kin at this position.
			holder.kin_name.setText(getItem(position).getName() + ", " + getItem(position).getMobileNumber());

			// The background is set on every bind, for recycled rows as well as new ones.
			convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_background_2));

			return convertView;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The switcher's first child is the personal-info view; any later child steps back one
		// view.
		int viewFlipperPosition = viewSwitcher.getDisplayedChild();
		if (viewFlipperPosition == PERSONAL_INFO) {
			Intent intent = new Intent(RegisterUserActivity.this, WelcomeActivity.class);
			// Opens WelcomeActivity with the "welcome_exit" action and finishes this screen, so
			// back does not return here.
			intent.setAction("welcome_exit");
			startActivity(intent);
			overridePendingTransition(0,0);
			RegisterUserActivity.this.finish();
		}
		// Not on the first view: go back to the previous view and
		// reset the associated actionbar icon
		else { 
			// The push-right animations must be set before showPrevious to apply to this
			// transition.
			viewSwitcher.setOutAnimation(this, R.anim.push_right_out);
			viewSwitcher.setInAnimation(this, R.anim.push_right_in);
			viewSwitcher.showPrevious();
			setHomeIcon(R.drawable.ic_home_back); 
		}
	}
	
	/**
	 * Managed dialogs are built once per id. On later showDialog calls with the same id, the
	 * cached dialog is reused and this method is not called again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

		switch (id) {
		case AppDialog.MESSAGE_SUCCEDED_REGESTER_USER:
			// Saves the confirmed mobile number as the username when the success dialog is built.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("username", editTextMobile.getText().toString());
			editor.commit();

			alertbox.setTitle(getString(R.string.message_title_user_registerd));
			alertbox.setMessage(getString(R.string.message_user_registerd));
			alertbox.setNeutralButton(R.string.error_message_ok,
					new DialogInterface.OnClickListener() {
						// do something when the button is clicked
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK on the success dialog opens LoginActivity with the
							// "login_to_welcome" action and closes this screen.
							Intent intent = new Intent(RegisterUserActivity.this, LoginActivity.class);
							intent.setAction("login_to_welcome");
							startActivity(intent);
							overridePendingTransition(0, 0);
							RegisterUserActivity.this.finish();
						}
					});
			// Stores the username, password and names, with remember_user and login_user set to
			// true, before the success dialog is shown.
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putString("username", editTextMobile.getText().toString());
			ed.putString("password", editTextPassword.getText().toString());
			ed.putString("firstname", editTextFirstname.getText().toString());
			ed.putString("lastname", editTextSurname.getText().toString());
			ed.putBoolean("remember_user", true);
			ed.putBoolean("login_user", true);
			ed.commit();
			dialog = alertbox.create();

			break;

		// OK has an empty handler, so the button only dismisses the dialog.
		case AppDialog.MAX_KINS:
			alertbox.setTitle(getString(R.string.error_message));
			alertbox.setMessage(getString(R.string.dialog_message_max_kins_added));
			alertbox.setNeutralButton(R.string.error_message_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
			dialog = alertbox.create();

			break;
		// The progress dialog comes from AppDialog.showProgressDialog.
		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog(this);
			break;
		// Every other id, including the validation and connection errors, is built by
		// AppDialog.showDialog.
		default:
			dialog = AppDialog.showDialog(this, id);
			break;
		}
		return dialog;

	}

	/**
	 * Callback from LoadSupportedCountries, which received this activity as its listener. Each
	 * delivery replaces the list that isAllInputFieldsValid searches.
	 */
	@Override
	public void processData(ArrayList<Country> data) {	
		countries = data; 
	}

}

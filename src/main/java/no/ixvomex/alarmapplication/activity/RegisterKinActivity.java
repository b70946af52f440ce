/*
 * Screen for adding a kin: the user enters a first name and mobile number, or fills them from a
 * picked contact, and picks a dialing code from a country list. onResume starts
 * LoadSupportedCountries on every resume, and the list arrives in processData, which stores it in
 * countries and reselects a country by dialing code. The send button checks connectivity,
 * validates through isKinFieldsEmpty, then runs AddKin. AddKin registers the kin on the server
 * and, when the status is non-negative, sends a second request for that kin id, then shows a
 * result dialog. The fields countries, selectedCountryIndex and countryCode are shared by
 * processData, the country dialog, validation and sending.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadSupportedCountries;
import no.ixvomex.alarmapplication.interfaces.AsyncDataListener;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.Util;

/**
 * The activity passes itself to LoadSupportedCountries as the AsyncDataListener, so the loaded
 * country list comes back through processData.
 */
public class RegisterKinActivity extends BaseActivity implements AsyncDataListener<ArrayList<Country>> 
{	
	/**
	 * Passed to AddKin, which hands it to ResponsHelper.getStatusRequest for the registration
	 * request and appends " no_extra" for the follow-up request.
	 */
	private static final String TAG = RegisterKinActivity.class.getSimpleName();
	
	private TextView textview_register_kin_title;
	private Button button_add_kin_from_contact_list;		
	private TextView textview_kin_firstname;
	private TextView textview_kin_mobile;
	private EditText editKinFirstname;
	private EditText editKinMobileNumber;
	private Button buttonSendKinSMS;
	private Button button_choose_country;
	
	private String selectedCountryName; // e.g. (+1) United States 
	/**
	 * Stays null until the user picks a country or processData finds a match; processData prefers
	 * it over the stored code, so a pick survives the reload on the next resume.
	 */
	private String countryCode; // e.g. 1
	/**
	 * Holds Java's default 0 until processData runs, which sets it to -1 when no country matches;
	 * validation treats -1 as "no country selected".
	 */
	private int selectedCountryIndex; // e.g. the index is 0 if the first country is selected, and 1 if the second etc
	
	/**
	 * Rebuilt on each open of the country dialog in the same order as countries, so the dialog's
	 * which index is valid in both arrays.
	 */
	private String[] countriesArray;
	private ArrayList<Country> countries;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Make sure the keyboard is hidden by default
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Inflating XML		
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		// The register_kin layout is inflated into the stub here, and every findViewById below
		// depends on that layout already being inflated.
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.register_kin);
		stub.inflate();
		
		setTitle(R.string.kin);
		setHomeIcon(R.drawable.ic_home_kins);
		
		// Get users info
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
		
		textview_register_kin_title = (TextView) findViewById(R.id.textview_register_kin_title);
		textview_register_kin_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		button_add_kin_from_contact_list = (Button) findViewById(R.id.button_add_kin_from_contact_list);
		button_add_kin_from_contact_list.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		textview_kin_firstname = (TextView) findViewById(R.id.textview_kin_firstname);
		textview_kin_firstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		textview_kin_mobile = (TextView) findViewById(R.id.textview_kin_mobile);
		textview_kin_mobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		editKinFirstname = (EditText) findViewById(R.id.editTextFirstnameKin);
		editKinFirstname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		editKinMobileNumber = (EditText) findViewById(R.id.editTextKinMobileNumber);
		editKinMobileNumber.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		TextView textview_register_kin_info = (TextView) findViewById(R.id.textview_register_kin_info);
		textview_register_kin_info.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
		
		TextView textview_register_kin_info_quote = (TextView) findViewById(R.id.textview_register_kin_info_quote);
		textview_register_kin_info_quote.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"), Typeface.ITALIC);
		
		button_choose_country = (Button) findViewById(R.id.button_choose_country);
		button_choose_country.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));
		
		// Fills the quote's placeholders with the stored first and last name, or fallbacks when
		// the preferences lack them, plus AppConfig.CLIENT.
		String usertext = String.format(getString(R.string.registrated_kin_info_quote),
		        prefs.getString("firstname", "IxvoMex"), 
		        prefs.getString("lastname", "DiabetesGuard"),
		        			AppConfig.CLIENT);
		textview_register_kin_info_quote.setText(usertext);
		
		buttonSendKinSMS = (Button) findViewById(R.id.buttonSendkinSMS);
		buttonSendKinSMS.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
	}

	@Override
	public void onStart() {
		super.onStart();
		sendView("New Guardian");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Load supported countries
		new LoadSupportedCountries(this, this).execute();
	}
	
	// Handles clicks on the buttons of the layout
	public void onClick(View v) {
		// Dispatches on the clicked view's id; each of the three buttons has its own branch.
		int viewId = v.getId();
		if (viewId == R.id.button_add_kin_from_contact_list) {
		        // Get Contact List Intent
		        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		        // The request code is the PICK_CONTACT ordinal, and onActivityResult compares
		        // against the same ordinal to recognise the reply.
		        startActivityForResult(intent, AppConfig.enumRequestCode.PICK_CONTACT.ordinal());
		} else if (viewId == R.id.buttonSendkinSMS) {
			    // Connectivity is checked before validation, so while offline only the
			    // no-connection dialog appears and the fields are not checked.
			    if (ConnectionUtils.isOnline(getApplicationContext())) {
                    if (!isKinFieldsEmpty()) {
                        // Add request to the server
                        String[] params = { editKinFirstname.getText().toString(),
                                            editKinMobileNumber.getText().toString(),
                                            countryCode
                                          };
                        // The array order (name, mobile, country code) is the order doInBackground
                        // reads from params[0][0..2]; the single array is wrapped because
                        // AsyncTask takes varargs of String[].
                        new AddKin(getApplicationContext(), TAG).execute(new String[][] { params });
                    }
			    } else {
			        showDialog(AppDialog.MESSAGE_NO_CONNECTION);
			    }
		} else if (viewId == R.id.button_choose_country && countries != null) {
		        // Make a list of countries in english for displaying to the user
		        countriesArray = new String[countries.size()];
		        // Example: a country with dialing code "47" and English name "Norway" becomes the
		        // item "(+47) Norway", the same format processData writes to the button.
		        for (int i = 0; i < countries.size(); i++) {
		            Country country = countries.get(i);
		            // This local shadows the countryCode field, so building the list never changes
		            // the selected code.
		            String countryCode = country.getDialingCode();
		            countriesArray[i] = "(+" + countryCode +") " + country.getEnglishName();
		        }
		        
		        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
		        alertBox.setIcon(R.drawable.ic_home).setTitle(R.string.select_country_code)
		            .setSingleChoiceItems(countriesArray, selectedCountryIndex, 
		                    new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            // The choice takes effect on tap rather than on OK; OK and
		                            // cancel only dismiss, so cancelling after a tap keeps the
		                            // tapped country.
		                            selectedCountryIndex = which;
		                            selectedCountryName = countriesArray[which];
		                            button_choose_country.setText(selectedCountryName);
		                            countryCode = countries.get(which).getDialingCode();
		                        }
		                    }
		            ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {		        
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            }).setOnCancelListener(new DialogInterface.OnCancelListener() {		                
		                @Override
		                public void onCancel(DialogInterface dialog) {
		                    dialog.dismiss();                    
		                }
		            }).create().show();
		}
	}

	/**
	 * Returns true when sending must stop. Empty first name, empty number or no country selected
	 * shows a toast. An invalid number shows the invalid-number dialog instead and returns early.
	 */
	private boolean isKinFieldsEmpty() {
        boolean bAnyOfFieldsEmpty = false;   
        
        // The selected country decides which length rule applies to the number. Until a list is
        // loaded and a country selected, the country counts as an empty field.
        Country selectedCountry = countries != null && selectedCountryIndex >= 0 ? countries.get(selectedCountryIndex) : null;
        // Only evaluated against a selected country; any result above zero is treated as an
        // invalid number, and zero or below lets the send go ahead.
        int requiredNumbers = selectedCountry == null ? 0 : Util.isValidPhoneNumber(selectedCountry, editKinMobileNumber.getText().toString().trim());    
        
        // Example: after processData finds no matching dialing code the index is -1,
        // selectedCountry is null, and the send is blocked with the empty-fields toast even if
        // both text fields are filled.
        if (selectedCountry == null || TextUtils.isEmpty(editKinFirstname.getText().toString().trim())) {
            bAnyOfFieldsEmpty = true;
        } else if (TextUtils.isEmpty(editKinMobileNumber.getText().toString().trim())) {
            bAnyOfFieldsEmpty = true;
        } else if (requiredNumbers > 0) {
            // Show dialog indicating that the number given is wrong
            showDialog(AppDialog.MESSAGE_ERROR_INVALID_PHONE_NUMBER);
            // Returning here skips the empty-fields toast, so only the invalid-number dialog is
            // shown.
            return true;
        }
        
        if (bAnyOfFieldsEmpty) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.there_exists_fields_that_cannot_be_empty),
                    Toast.LENGTH_LONG).show();
        }
        
        return bAnyOfFieldsEmpty;
    }

    /**
     * Handles only the contact-picker reply with RESULT_OK; for each row of the picked contact it
     * fills the name field and the number field.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        
        // Check which request we're responding to
        if (AppConfig.enumRequestCode.PICK_CONTACT.ordinal() == requestCode ) {
            // Make sure the request was successful
            if( resultCode == RESULT_OK ) {
                // Queries the picked contact's URI with all columns.
                Cursor cursor = managedQuery( data.getData(), null, null, null, null );
                while (cursor.moveToNext()) {

                    // The contact id is put straight into the selection of the phone query below
                    // to find that contact's numbers.
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    String names = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                    int hasPhoneNumber = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    String phoneNumber = "";
                    String firstname = "";

                    if( names == null ) {
                        names = "";
                    }

                    if( !TextUtils.isEmpty( names ) ) {
                        firstname = names;
                        editKinFirstname.setText( firstname );
                    }

                    // When the contact has numbers, only the first phone row returned is used.
                    if( hasPhoneNumber >= 1 ) {
                        final Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                        null,
                                                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID +  " = " + contactId,
                                                                        null, null);
                        phones.moveToNext();
                        phoneNumber = phones.getString( phones.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
                        // Close the cursor
                        phones.close();
                    }

                    // If contact is stored with country code, strip that out of the number.
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // Hyphens are removed before parsing. Because no default region is given,
                        // parsing succeeds only for numbers written with a leading + and country
                        // code; for example "+47 12345678" becomes the national number 12345678.
                        phoneNumber = phoneNumber.replace("-", "");
                        Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, "");
                        phoneNumber = Long.toString(number.getNationalNumber());
                        
                    } catch (NumberParseException e) {
                        // A missing country code is accepted, other parse errors are reported
                        if (e.getErrorType() != NumberParseException.ErrorType.INVALID_COUNTRY_CODE) {
                            // A number with no country prefix, such as "555-1234", fails with
                            // INVALID_COUNTRY_CODE and is kept as "5551234" without a dialog;
                            // other parse errors show the retrieval-problem dialog.
                            showDialog(AppDialog.MESSAGE_ERROR_PROBLEM_RETREIVING_PHONE_NUMBER);
                        }
                    }

                    // Whatever number string remains replaces any number already typed.
                    editKinMobileNumber.setText( phoneNumber );
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }
	
	/**
	 * Builds the dialogs requested through showDialog. Progress and kin-request-sent are built
	 * here, NO_DIALOG yields null, and every other id goes to AppDialog.showDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
	    
        Dialog dialog;
        switch (id) {
            case AppDialog.PROGRESS_DIALOG_ID:
                dialog = AppDialog.showProgressDialog(this);
                break;
            case AppDialog.MESSAGE_KIN_REQUEST_SENT:
                AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
                alertBox.setTitle( getString(R.string.message_sent) );
                alertBox.setMessage( getString(R.string.kin_request_sent) );
                // The "add kin" button only cancels the dialog, leaving the screen open with the
                // fields already cleared for another entry.
                alertBox.setNeutralButton( R.string.dialog_button_add_kin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {                     
                        dialog.cancel();
                    }
                });
                alertBox.setNegativeButton( R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The close button ends the activity.
                        finish();                       
                    }
                });
                dialog = alertBox.create();
                break;
            case AppDialog.NO_DIALOG:
            	dialog = null;
            	break;
            default:
                // Show default dialogs
                dialog = AppDialog.showDialog(this, id);
                break;
        }        
        return dialog;
    }

    /**
     * A non-static inner task, so its UI callbacks can call the activity's showDialog and clear
     * its text fields directly.
     */
    class AddKin extends AsyncTask<String[], Void, Integer> {
        
        /**
         * Shadows the activity's TAG and is overwritten by the constructor, so requests are tagged
         * with the value passed in.
         */
        String TAG = "";
        
        private final Context mContext;
        
        // Public Constructor
        public AddKin(Context context, String tag) {
            // The application context passed from onClick is used only to build URLs and make
            // requests, not for UI work.
            this.mContext = context;
            this.TAG = tag;
        }
        
        @Override
        protected void onPreExecute() {
            // Show the progress dialog
            showDialog(AppDialog.PROGRESS_DIALOG_ID);
        }
        
        @Override
        protected Integer doInBackground(String[]... params) {
            Integer statusRegisterKin;
            String urlRegisterKinRequest;
            URI uri;
            // Add Kin on the server
            try {
                // Builds the registration URL from name, mobile and dialing code; an encoding
                // failure ends the task with URI_EXCEPTION as the result.
                urlRegisterKinRequest = AppConfig.getRegisterKinRequest(mContext, params[0][0], params[0][1], params[0][2]);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                statusRegisterKin = ErrorMessages.URI_EXCEPTION;
                return statusRegisterKin;
            }
            try {
                uri = AppConfig.getUri(urlRegisterKinRequest);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                statusRegisterKin = ErrorMessages.URI_EXCEPTION;
                return statusRegisterKin;
            }
            // We got the id associated with the kin if status >= 0
            statusRegisterKin = ResponsHelper.getStatusRequest(mContext, uri, TAG);
            // Send request to kin
            if (statusRegisterKin >= 0) {
                // The non-negative status is the new kin's id; it is sent as a string in the
                // second request, and that request's status replaces it as the task result.
                statusRegisterKin = sendKinRequest(statusRegisterKin.toString());
            }           
            
            return statusRegisterKin;
        }
        
        private int sendKinRequest(String kinId) {
            
            String urlSendKinRequest;
            URI uri;
            // Preset so both catch branches below return URI_EXCEPTION without setting it again.
            int statusKinRequest = ErrorMessages.URI_EXCEPTION;
            try {
                urlSendKinRequest = AppConfig.getKinRequest(mContext, kinId);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                return statusKinRequest;
            }
            try {
                uri = AppConfig.getUri(urlSendKinRequest);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return statusKinRequest;
            }
            // The same tag with " no_extra" appended distinguishes this request from the
            // registration call.
            statusKinRequest = ResponsHelper.getStatusRequest(mContext, uri, TAG + " no_extra");
            
            return statusKinRequest;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Remove the progress dialog
            try {
                // dismissDialog throws when the progress dialog was never shown, and the catch
                // lets the result still be handled.
                dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
            } catch (Exception e) {   
                // Ignored if the progress dialog is not shown
            }
            // The fields are cleared only on success, so after an error the user can retry without
            // retyping.
            if (result >= 0) {
                showDialog(AppDialog.MESSAGE_KIN_REQUEST_SENT); 

                editKinFirstname.setText("");
                editKinMobileNumber.setText("");
                
            } else {
                // AppDialog.getErrorDialog maps the negative status to a dialog id, which
                // onCreateDialog then builds.
                showDialog(AppDialog.getErrorDialog(result));
            }
        }
    }

    @Override
    public void processData(ArrayList<Country> data) {
        countries = data;
        if (countries != null) {
            String countryCodeSelected;
            // No country is selected unless one matches the chosen country code
            selectedCountryIndex = -1;
            
            // Find country based on the country the user chose, else the one stored in the user info
            SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
            // Example: if the user picked dialing code "46" before leaving the screen, the reload
            // on resume reselects "46". Before any pick, the code stored under "country_code" is
            // used. If nothing matches, the index stays -1 and the button text is unchanged.
            String countryCodeChosen = countryCode != null ? countryCode : prefs.getString("country_code", "");
            for (int i = 0; i < countries.size(); i++) {
                countryCodeSelected = countries.get(i).getDialingCode();
                if (countryCodeSelected.equals(countryCodeChosen)) {
                    selectedCountryIndex = i;
                    selectedCountryName = "(+" + countries.get(i).getDialingCode() + ") " + countries.get(i).getEnglishName();
                    countryCode = countries.get(i).getDialingCode();
                    button_choose_country.setText(selectedCountryName);
                    // The first country whose dialing code matches the chosen code is selected.
                    break;
                }
            }
        }        
    }
}

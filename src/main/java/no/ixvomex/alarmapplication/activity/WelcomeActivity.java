/*
 * Entry screen that either logs in automatically with stored credentials or shows a form where the
 * user picks a country and enters a phone number. onCreate checks connectivity and platform level
 * and registers for push messages. It then chooses between LoadLogin and inflating the form
 * through setContentView. The country list arrives asynchronously through processData after each
 * onResume. onClick builds the country picker from that list and, on login, validates the number,
 * stores it in preferences and runs CheckExistingUser. onCreateDialog handles several result ids
 * by starting the next activity instead of building a dialog.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.CheckExistingUser;
import no.ixvomex.alarmapplication.async.LoadLogin;
import no.ixvomex.alarmapplication.async.LoadSupportedCountries;
import no.ixvomex.alarmapplication.interfaces.AsyncDataListener;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.push.DeviceInfo;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;
import no.ixvomex.alarmapplication.utils.Util;

/**
 * The start screen where the user picks a country and enters a phone number.
 */
public class WelcomeActivity extends BaseActivity implements AsyncDataListener<ArrayList<Country>> 
{
    /** The Constant TAG. */
    private final String TAG = LoginActivity.class.getSimpleName();
    
    /** Reference to the shared preferences instance. */
    private SharedPreferences pushSettings;
    
    /** Reference to the shared preferences instance. */
    private SharedPreferences sharedPreference;
    
    /** The stub the welcome layout is inflated into. */
    private ViewStub stub;
    
    /** Text field for username.*/	
    private EditText textinput_username;
    
    /** The welcome title.*/
    private TextView textview_welcome_title;
    
    /** Will start login user activity once clicked */
    private Button button_login_user;
    
    /** Opens the country picker once clicked */
    private Button button_choose_country;
            
    /** Keeps track of chosen country.*/
    int selectedCountryIndex;
    String selectedCountryName;
    /**
     * Labels rebuilt each time the picker opens; position i always matches countries.get(i).
     */
    String[] countriesArray;
    /**
     * Dialing code of the chosen country; it is saved to preferences and sent to
     * CheckExistingUser.
     */
    private String countryCode;
    
    /** Will keep the intent that started this activity */
    private String intentAction;
    /**
     * Null until the first processData call; the country button does nothing while it is null.
     */
    private ArrayList<Country> countries;
    
 // ========================== Override Methods ============================
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        selectedCountryIndex = -1;
                
        stub = (ViewStub) findViewById(R.id.stub_import);
        // Only the inflated id is set here; the layout is chosen in setContentView, so the
        // automatic-login path never inflates the form.
        stub.setInflatedId(R.id.content_import);
        setHomeIcon(R.drawable.ic_home);
        
        hideActionBarButtons();
        
        sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        pushSettings = getSharedPreferences(getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
        
        // Must run before DeviceInfo.iSDK is read below.
        DeviceInfo.populate(this);
        
        intentAction = getIntent().getAction();
        
        if (!ConnectionUtils.isOnline(getApplicationContext())) {
        	// If user is not connected to the internet
        	showDialog(AppDialog.MESSAGE_NO_CONNECTION);
        } else if (DeviceInfo.iSDK < Build.VERSION_CODES.FROYO) {
        	// On platforms older than this level the message dialog is shown and the form is never
        	// inflated.
        	showDialog(AppDialog.MESSAGE_DEVICE_CANNOT_RECEIVE_PUSH);
        } else {
        	// Register for push messages
    		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
    		// The PendingIntent identifies this app to the push registration service.
    		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
    		registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
    		registrationIntent.setPackage("com.google.android.gsf");
    		startService(registrationIntent);
    		
			AdMobMemLeakWorkaround.initialize(this);
			
            // Log in automatically when stored credentials are complete, unless the user has exited
    		if ( "welcome_exit".equals(intentAction) ||
    			 pushSettings.getString("no.redrock.ixvomex.registration_key", null) == null ||
    			 !sharedPreference.getBoolean("login_user", false) || 
    			 sharedPreference.getString("username", "").equals("") || 
    			 sharedPreference.getString("password", "").equals("") ||
    			 sharedPreference.getString("country_code", "").equals("")) {
    			setContentView();
    		} else {	
    			// A single row of username, password and country code, in that order.
    			new LoadLogin(this, TAG).execute(new String[][] {
    		        	{sharedPreference.getString("username", ""),
    		        	 sharedPreference.getString("password", ""),
    		        	 sharedPreference.getString("country_code", "")}
    				});
    		}
    	}
    }
    
    @Override
    public void onStart() {
        super.onStart();
        sendView("App Launch Screen");
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// Runs on every resume, so the list is refreshed. The result comes back through
		// processData because this activity is the listener.
		new LoadSupportedCountries(this, this).execute();
    }
    
    private void setContentView() 
    {
		// Inflation must come before the findViewById calls below, which return null until the
		// layout exists.
		stub.setLayoutResource(R.layout.welcome);
		stub.inflate();
		hideActionBarButtons();
		
		textview_welcome_title = (TextView) findViewById(R.id.textview_welcome_title);
		Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		textview_welcome_title.setTypeface(regularFont);
			
		button_login_user = (Button) findViewById(R.id.button_login_user);
		Typeface buttonFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		button_login_user.setTypeface(buttonFont);

		textinput_username = (EditText) findViewById(R.id.editText_welcomeview_username);
		Typeface textInputFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		textinput_username.setTypeface(textInputFont);
			
		button_choose_country = (Button) findViewById(R.id.button_choose_country);
		Typeface countriesFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		button_choose_country.setTypeface(countriesFont);
				
	}
    
    /*
     * Handle onClick for buttons
     */
    public void onClick(View v) 
    {
    	int id = v.getId();
    	if (id == R.id.button_choose_country) {
    		// Does nothing until processData has delivered countries. Each label looks like
    		// "(+46) Sweden": dialing code, then English name.
    		if (countries == null) {
    			return;
    		}
    		countriesArray = new String[countries.size()];
    		for (int i=0; i<countries.size(); i++) {
    			Country country = countries.get(i);
    			countriesArray[i] = "(+" + country.getDialingCode() + ") " + country.getEnglishName();
    		}
    		
    		AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
    		alertBox.setIcon(R.drawable.ic_home)
    		.setTitle(R.string.select_country_code)
    		.setSingleChoiceItems(	countriesArray,
        							selectedCountryIndex,
        		
    				new DialogInterface.OnClickListener() {
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			// Choosing an item updates the index, label and dialing code at once;
                			// the OK button and cancelling only dismiss.
                			selectedCountryIndex = which;
        	                selectedCountryName = countriesArray[which];
        	                button_choose_country.setText(selectedCountryName);
        	                countryCode = countries.get(which).getDialingCode();
        	                
                		}
    				}
    				)
    				
            .setPositiveButton(android.R.string.ok, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
            })
            
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            	@Override
                 public void onCancel(DialogInterface dialog) {
                             dialog.dismiss();    
                         }
                	})
                
            .create().show();
    		
    		return;
    	}
    		
    	if (id == R.id.button_login_user) { 
    		// Check for user connection
    		if (!ConnectionUtils.isOnline(this) && !ConnectionUtils.isOnline(getApplicationContext())) {
    			showDialog(AppDialog.MESSAGE_NO_CONNECTION);
    		}
    		// Check if push is registered 
    		else if (pushSettings.getString("no.redrock.ixvomex.registration_key", null) == null) {
    			Toast t = Toast.makeText(getBaseContext(), getString(R.string.waiting_for_push_reg), Toast.LENGTH_LONG);
    	         t.setGravity(Gravity.CENTER, 0, 0);
    	         t.show();
    		}
    		// Check if we get a country code
    		else if (selectedCountryIndex<0) {
    			Toast t = Toast.makeText(getBaseContext(), getString(R.string.error_no_country_selected), Toast.LENGTH_LONG);
    	         t.setGravity(Gravity.CENTER, 0, 0);
    	         t.show();
    		} else {
    			// All data is entered, but is username correct format?
    			String username = textinput_username.getText().toString();
    		
				// Util returns a positive count of required digits when the number does not fit
				// the country, and that count is formatted into the error. For example, 8 yields
				// the message with 8; zero or less counts as valid.
				int requiredNumbers = Util.isValidPhoneNumber(countries.get(selectedCountryIndex), username);
				if (requiredNumbers > 0) {
					Toast toast = Toast.makeText(getBaseContext(), String.format(
							getString(R.string.error_invalid_phone_number),
							requiredNumbers), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Login user....
					SharedPreferences.Editor editor = sharedPreference.edit();
					editor.putString("username", username);
					editor.putString("country_code", countryCode);
					editor.putBoolean("login_user", true);
					editor.putBoolean("remember_user", true);
					editor.commit();
	
					new CheckExistingUser(this, TAG).execute(new String[][] {
							{ textinput_username.getText().toString(),
									countryCode } });
				}
    		}
    	}
       
    }
    
    @Override
    public void onBackPressed() {
    	if ("welcome_exit".equals(intentAction)) {
    		// With welcome_exit the task is sent to the background instead of finishing this
    		// activity.
    		moveTaskToBack(true);
    	} else {
    		finish();
    	}
    }
    
    /** process data */
	public void processData(ArrayList<Country> result) {
		// Replaces the list on every delivery; selectedCountryIndex is kept as it was.
		countries = result;
	}    
    
	
    
    /** Add dialogs to the superclass dialog method */
    @Override 
 	protected Dialog onCreateDialog(int id) {
        Intent intent;
        Dialog dialog = null;

    	switch (id) {
        	// This case and the two user-result cases start an activity and return null, so no
        	// dialog is shown for them.
        	case AppDialog.OK:
        		intent = new Intent(this, HomeActivity.class);
	        	intent.setAction("home_exit");
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           	startActivity(intent);
	           	overridePendingTransition(0, 0);
        		break;
        	case AppDialog.PROGRESS_DIALOG_ID:
        		dialog = AppDialog.showProgressDialog(this);
        		break;
        	case AppDialog.UPDATED_LOCATION_DATA:
        		// Nothing to show
		    	break;
        	case AppDialog.MESSAGE_IS_NEW_USER:
        		// Without a push key the user only gets a toast, and registration does not start.
        		if (pushSettings.getString("no.redrock.ixvomex.registration_key", null) == null) {
        			Toast t = Toast.makeText(getBaseContext(), getString(R.string.waiting_for_push_reg), Toast.LENGTH_LONG);
        	         t.setGravity(Gravity.CENTER, 0, 0);
        	         t.show();
        			break;
        		}
        		// Registration opens only when online; otherwise the no-connection dialog is
        		// requested instead.
        		if (ConnectionUtils.isOnline(this)) {
            		intent = new Intent(this, RegisterUserActivity.class);
            		startActivity(intent);
            		overridePendingTransition(0, 0);
            	} else {
            		showDialog(AppDialog.MESSAGE_NO_CONNECTION);
            	}
		    	break;
        	case AppDialog.MESSAGE_IS_EXISTING_USER:
        		intent = new Intent(this, LoginActivity.class);
        		startActivity(intent);
        		overridePendingTransition(0, 0);
        		break;
        	default:
        			dialog = AppDialog.showDialog(this, id);
        		break;
        	}
   
        	return dialog;
 	}
  }

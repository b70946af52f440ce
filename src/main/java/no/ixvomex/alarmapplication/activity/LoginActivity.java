/*
 * Shows a login screen for a user whose country code and username were stored earlier in the
 * user-info preferences, prefilling the password field and showing the number as "+code username".
 * Both buttons check connectivity first. Login writes the typed password and the remember and
 * login flags back to the same preferences, then starts LoadLogin. Forgot-password starts
 * LoadChangePwd with only the username and country code. The results come back through dialog ids:
 * an OK id navigates to HomeActivity, and the back key either hides the task or returns to
 * WelcomeActivity, depending on the launching intent's action.
 */
package no.ixvomex.alarmapplication.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.async.LoadChangePwd;
import no.ixvomex.alarmapplication.async.LoadLogin;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ConnectionUtils;

public class LoginActivity extends BaseActivity {

	//******************
	// Private members
	//******************

	private final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Only ever set from preferences in setUserInfoToTextView, so login always sends the stored
	 * username, never one typed on this screen.
	 */
	private String mUsername = "";
	/**
	 * Set from the password field only when login is tapped; before that it is the empty default
	 * read back when no password is stored.
	 */
	private String mPassword = "";
	
	private String userCountryCode = "";

	private EditText editPassword;
	private Button   button_user_forgot_password;
	private TextView textview_login_username;
	private TextView textview_login_password;
	private TextView textview_login_mobile;
	private TextView textview_login_title;
	private Button   button_login_user_login;

	/**
	 * Action of the launching intent, read once in onCreate and checked in onBackPressed.
	 */
	private String intentAction;

	private SharedPreferences preference;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Use ViewStub to easily load the "Login" content within the Base Layout
		ViewStub stub = (ViewStub) findViewById(R.id.stub_import);
		stub.setInflatedId(R.id.content_import);
		stub.setLayoutResource(R.layout.login);
		// The stub must be inflated before the lookups below, because the login views exist only
		// after inflation.
		stub.inflate();

		setHomeIcon(R.drawable.ic_home_back);
		hideActionBarButtons();

		preference = getSharedPreferences(getString(R.string.prefs_name_user_info),Context.MODE_PRIVATE);

		textview_login_title = (TextView) findViewById(R.id.textview_login_title);
		textview_login_title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		textview_login_mobile = (TextView) findViewById(R.id.textview_login_mobile);
		textview_login_mobile.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		textview_login_username = (TextView) findViewById(R.id.username_textView);
		textview_login_username.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		textview_login_password = (TextView) findViewById(R.id.textview_login_password);
		textview_login_password.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		button_login_user_login = (Button) findViewById(R.id.button_login_user_login);
		button_login_user_login.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		button_user_forgot_password = (Button) findViewById(R.id.button_user_forgot_password);
		button_user_forgot_password.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

		// EditText
		editPassword = (EditText) findViewById(R.id.editPassword);
		editPassword.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"));

		intentAction = getIntent().getAction();
		// Must run after editPassword and the username view are looked up, since it writes into
		// both.
		setUserInfoToTextView();
	}

	@Override
	public void onStart() {
		super.onStart();
		sendView("Login");
	}

	private void setUserInfoToTextView(){

		userCountryCode = preference.getString("country_code", "");
		mUsername = preference.getString("username", "");
		editPassword.setText(preference.getString("password", mPassword));

		// Example: country code "47" and username "12345678" display as "+47 12345678"; with
		// nothing stored the view shows just "+ ".
		textview_login_username.setText(String.format("+%s %s", userCountryCode, mUsername));

	}

	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.button_login_user_login) {

			// Only the password is checked for emptiness; the username comes from preferences and
			// is not checked here.
			if(editPassword.getText().toString().equals("")){
				Toast.makeText(getApplicationContext(),
							   R.string.empty_username_and_or_password, Toast.LENGTH_LONG)
							   .show();
			}
			else{

				if (ConnectionUtils.isOnline(getApplicationContext())) {

					mPassword = editPassword.getText().toString();

					// The values are written with commit, which blocks until it finishes, so they
					// are already stored when LoadLogin starts.
					SharedPreferences.Editor pref_editor = preference.edit();
					pref_editor.putString("username", mUsername);
					pref_editor.putString("password", mPassword);
					pref_editor.putString("country_code", userCountryCode);
					pref_editor.putBoolean("remember_user", true);
					pref_editor.putBoolean("login_user", true);
					pref_editor.commit();

					// check user and password against server
					LoadLogin loadLogin = new LoadLogin(this, TAG);
					// The task takes an array of rows; this single row holds username, password
					// and country code, in that order.
					loadLogin.execute(new String[][]{{ mUsername, mPassword, userCountryCode }});
				}
				else {
					showDialog(AppDialog.MESSAGE_NO_CONNECTION);
				}
			}
		}
		else if (id == R.id.button_user_forgot_password) {
			if (ConnectionUtils.isOnline(getApplicationContext())) {

				// send request for new password
				String [] params = {
						mUsername,
						userCountryCode
				};

				LoadChangePwd loadChangePwd = new LoadChangePwd(this, TAG);
				loadChangePwd.execute(new String[][]{params});
			}
			else {
				showDialog(AppDialog.MESSAGE_NO_CONNECTION);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// With the login_exit action, back moves the whole task to the background instead of
		// navigating; otherwise it opens WelcomeActivity with the welcome_exit action and no
		// transition animation.
		if("login_exit".equals(intentAction)) {
			moveTaskToBack(true);
		} 
		else{
			Intent intent = new Intent(this, WelcomeActivity.class);
			intent.setAction("welcome_exit");
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// OK acts as a navigation signal rather than a visible dialog: it opens HomeActivity in a
		// new task, finishes this screen and leaves dialog null.
		case AppDialog.OK: {

			Intent intent = new Intent(this, HomeActivity.class);
			intent.setAction("home_exit");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			
			finishFromChild(getParent());
			finish();

			overridePendingTransition(0, 0);
			break;
		}

		case AppDialog.PROGRESS_DIALOG_ID:
			dialog = AppDialog.showProgressDialog(this);
			break;
		default:
			// Any other id, including the no-connection message shown by both buttons, is built by
			// AppDialog.
			dialog = AppDialog.showDialog(this, id);
			break;
		}
		return dialog;
	}
}

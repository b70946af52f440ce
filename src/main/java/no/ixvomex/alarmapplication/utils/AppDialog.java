/*
 * Builds the app's alert and progress dialogs, and maps server result codes to dialog ids.
 * getErrorDialog turns an ErrorMessages result into one of the int ids declared here. showDialog
 * takes such an id and returns a configured but unshown AlertDialog. Many button and cancel
 * handlers cast the Context to Activity, so it must be an Activity: they finish it, start other
 * screens or open system settings. Some handlers read the user-info SharedPreferences or
 * DeviceInfo's static fields to decide where to send the user next.
 */
package no.ixvomex.alarmapplication.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.activity.LoginActivity;
import no.ixvomex.alarmapplication.activity.WelcomeActivity;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.push.DeviceInfo;

/**
 * Holds only static members. The int constants form one id space shared by getErrorDialog's return
 * values, showDialog's msgID and Activity.showDialog(int) calls.
 */
public class AppDialog {
	/**
	 * Each id used as a case label in showDialog must stay distinct, or that switch won't compile.
	 * OK is what getErrorDialog returns for ErrorMessages.OK, so callers can tell success from an
	 * error id.
	 */
	public final static int OK = 0;
	public final static int NO_DIALOG = -1;
	public final static int MESSAGE_DIALOG = 1;
	public final static int MESSAGE_DIALOG_KIN = 2;
	public final static int MESSAGE_DIALOG_CONDITIONS = 3;
	public final static int MESSAGE_ACCEPT_DIALOG_CONDITIONS = 4;
	public final static int PROGRESS_DIALOG_ID = 5;

	/* Error messages */
	public final static int ERROR_MESSAGE_DIALOG = 6;
	/**
	 * MESSAGE_ERROR_INVALID_COUNTRY_CODE and MESSAGE_ERROR_INVALID_PHONE_NUMBER below share one
	 * case in showDialog and so show the same text.
	 */
	public final static int MESSAGE_ERROR_INPUT_FIELDS = 7;
	public final static int MESSAGE_ERROR_PARSING_MAIL = 8;
	public final static int MESSAGE_ERROR_PARSING_PHONENUMBER = 9;
	public final static int MESSAGE_NO_CONNECTION = 10;
	public final static int MESSAGE_URI_EXCEPTION = 11;

	public final static int MESSAGE_MISSING_JSON_TAG = 12;
	public final static int MESSAGE_COULD_NOT_PARSE_JSON = 13;
	public final static int MESSAGE_UNKNOWN_RESULT = 14;
	public final static int MESSAGE_COULD_NOT_GET_LIST = 15;
	public final static int MESSAGE_USER_ALREADY_EXIST = 16;
	public final static int MESSAGE_STOP_ALARM = 17;
	public final static int MESSAGE_BAD_REQUEST = 18;
	public final static int MESSAGE_WRONG_USERNAME_AND_OR_PASSWORD = 19;

	public final static int MESSAGE_GOT_YOUR_LOCATION = 20;
	public final static int MESSAGE_NO_LOCATION_DEVICE_AVAILABLE = 21;
	public final static int MESSAGE_NEED_TO_ACTIVATE_GPS = 22;
	public final static int MESSAGE_COULD_NOT_GET_LOCATION = 23;
	public final static int MESSAGE_CHOOSE_AT_LEAST_ONE_KIN = 24;
	public final static int MESSAGE_NEED_TOKEN_ID = 25;

	public final static int MESSAGE_ALARM_ENABLED = 26;
	public final static int MESSAGE_ALARM_DISABLED = 27;
	public final static int MESSAGE_SMS_SENT = 28;
	public final static int MESSAGE_NEED_PHONE_NUMBER_AND_COUNTRYCODE = 29;
	public final static int MESSAGE_KIN_DOES_NOT_BELONG_TO_ALARM = 30;
	public final static int MESSAGE_KIN_REQUEST_SENT = 31;
	public final static int MESSAGE_DEVICE_CANNOT_RECEIVE_PUSH = 32;
	public final static int MESSAGE_WRITE_PASSWORD = 33;
	public final static int MESSAGE_ERROR_CHANGING_PASSWORD = 34;
	public final static int MESSAGE_SUCCEDED_CHANGING_PASSWORD = 35;
	public final static int MESSAGE_SUCCEDED_UPDATING_USER = 36;
	public final static int MESSAGE_ERROR_PROBLEM_RETREIVING_PHONE_NUMBER = 37;
	public final static int MESSAGE_VIBRATION_ALARM_NOT_IMPLEMENTED = 38;
	public final static int MESSAGE_AT_LEAST_ONE_SETTING_SHOULD_BE_ACTIVATED = 39;
	public final static int MESSAGE_REQUEST_TIMEOUT = 40;
	public final static int MESSAGE_ALARM_REMOVED = 41;
	public final static int MESSAGE_DIALOG_SET_ALARM = 42;
	public final static int MESSAGE_GET_ACTIVATED_ALARM_INFO = 43;
	public final static int MESSAGE_NON_PREMIUM = 44;
	public final static int DATE_DIALOG_ID = 45;
	public final static int MESSAGE_SUCCEDED_REGESTER_USER = 46;

	public final static int MESSAGE_ERROR_INPUT_EDIT_FIELDS = 47;
	public final static int MESSAGE_ALARM_TRIGGERED = 48;
	public final static int MESSAGE_REMOVE_ALARM = 49;
	public final static int MESSAGE_KIN_SOS_REMOVED = 50;
	public final static int MESSAGE_SOS_ALARM_NOT_TRIGGERED = 51;
	public final static int MESSAGE_SOS_ALARM_DATA_SAVED = 52;
	public final static int UPDATED_LOCATION_DATA = 53;
	public final static int ALARM_BUZZED = 54;
	public final static int MESSAGE_UNKNOWN_ANSWER_FROM_SERVER = 55;
	public final static int MESSAGE_ALARM_BOUNDS = 56;
	public final static int GOT_ALARM = 57;
	public final static int SHOW_WORKOUT_ALARM = 58;
	public final static int MAX_KINS = 59;

	public final static int MESSAGE_DIALOG_SET_SOS_ALARM = 60;
	public final static int MESSAGE_ERROR_CONNECTING = 61;
	public final static int MESSAGE_DEVICE_REGISTER_PUSH = 62;
	public final static int MESSAGE_ERROR_BIRTHDATE = 63;

	public final static int MESSAGE_ERROR_INVALID_COUNTRY_CODE = 64;
	public final static int MESSAGE_ERROR_INVALID_PHONE_NUMBER = 65;
	public final static int USER_DATA_LOADED = 66;
	public final static int MESSAGE_IS_EXISTING_USER = 67;
	public final static int MESSAGE_IS_NEW_USER = 68;
	public final static int MESSAGE_ERROR_PHONE_NUMBER_CONFIRM = 69;
	public final static int MESSAGE_ERROR_PASSWORD_CONFIRM = 70;
	public final static int LOCATION_PROGRESS_DIALOG_ID = 71;
	public final static int MESSAGE_KIN_EXISTS = 72;
	public final static int MESSAGE_ERROR_INVALID_PASSWORD_LENGTH = 73;
	public final static int MESSAGE_ERROR_KIN_IN_USE = 74;

	/**
	 * Translates a result code into a dialog id for showDialog. Some codes map to a MESSAGE_ id, a
	 * few pass through unchanged, and the rest become ERROR_MESSAGE_DIALOG.
	 */
	public static int getErrorDialog(Integer result) {

		// A null result is replaced by MESSAGE_UNKNOWN_RESULT before the switch. That value is
		// then matched against the ErrorMessages codes like any other input, not returned
		// directly.
		int errorDialog = MESSAGE_UNKNOWN_RESULT;

		if (result != null)
			errorDialog = result;

		// Java rejects duplicate case labels, so every ErrorMessages constant listed here, plus
		// -17, must have a distinct value. Adding a new code that collides will stop compilation.
		switch (errorDialog) {
		case ErrorMessages.WRONG_USERNAME_AND_OR_PASSWORD:
			errorDialog = MESSAGE_WRONG_USERNAME_AND_OR_PASSWORD;
			break;
		case ErrorMessages.URI_EXCEPTION:
			errorDialog = MESSAGE_URI_EXCEPTION;
			break;
		case ErrorMessages.MISSING_JSON_TAG:
			errorDialog = MESSAGE_MISSING_JSON_TAG;
			break;
		case ErrorMessages.UNKNOWN_ANSWER_FROM_SERVER:
			errorDialog = MESSAGE_UNKNOWN_ANSWER_FROM_SERVER;
			break;
		case ErrorMessages.USER_ALREADY_EXIST:
			errorDialog = MESSAGE_USER_ALREADY_EXIST;
			break;
		case ErrorMessages.BAD_REQUEST:
			errorDialog = MESSAGE_BAD_REQUEST;
			break;
		case ErrorMessages.COULD_NOT_PARSE_JSON:
			errorDialog = MESSAGE_COULD_NOT_PARSE_JSON;
			break;
		case ErrorMessages.UNKNOWN_ERROR:
			errorDialog = MESSAGE_UNKNOWN_RESULT;
			break;
		case ErrorMessages.NO_TOKEN_ID:
			errorDialog = MESSAGE_NEED_TOKEN_ID;
			break;
		case ErrorMessages.KIN_DOES_NOT_BELONG_TO_ALARM:
			errorDialog = MESSAGE_KIN_DOES_NOT_BELONG_TO_ALARM;
			break;
		// These result codes are returned unchanged
		case ErrorMessages.NO_WORKOUT_ALARM:
		// The caller gets back the ErrorMessages value itself, not an AppDialog id, so it must
		// handle these codes before passing anything to showDialog.
		case ErrorMessages.PASSWORD_LENGTH_TO_SMALL:
		case ErrorMessages.ERROR_OCCURED_DURING_PASSWORD_CHANGE:
		case ErrorMessages.ERROR_GPS_TIMEOUT:
			break;
		case ErrorMessages.ERROR_CHANGING_PASSWORD:
			errorDialog = MESSAGE_ERROR_CHANGING_PASSWORD;
			break;
		case ErrorMessages.ERROR_REQUEST_TIMEOUT:
			errorDialog = MESSAGE_REQUEST_TIMEOUT;
			break;
		// A raw result of -17 is mapped to MESSAGE_NON_PREMIUM (44), whose dialog offers the
		// premium web page.
		case -17:
			errorDialog = MESSAGE_NON_PREMIUM;
			break;
		case ErrorMessages.ALARM_BOUNDS:
			errorDialog = MESSAGE_ALARM_BOUNDS;
			break;
		case ErrorMessages.ERROR_CONNECTING:
			errorDialog = MESSAGE_ERROR_CONNECTING;
			break;
		case ErrorMessages.ERROR_KIN_EXIST:
			errorDialog = MESSAGE_KIN_EXISTS;
			break;
		case ErrorMessages.ERROR_KIN_IN_USE:
			errorDialog = MESSAGE_ERROR_KIN_IN_USE;
			break;
		case ErrorMessages.OK:
			errorDialog = OK;
			break;
		// Any code not listed, for example a new server error, becomes ERROR_MESSAGE_DIALOG (6).
		// showDialog has no case for 6, so it yields a dialog with no title or message and only
		// the default OK button.
		default:
			errorDialog = ERROR_MESSAGE_DIALOG;
			break;
		}

		return errorDialog;

	}

	/**
	 * Configures an AlertDialog.Builder for msgID and returns builder.create(); the caller still
	 * has to show it. Ids without a case get just the default OK button. Cases whose handlers cast
	 * context to Activity need an Activity, or a ClassCastException is thrown when the button is
	 * pressed or the dialog is cancelled.
	 */
	public static Dialog showDialog(final Context context, int msgID) {

		// Each call creates a new builder, so dialogs never share listeners or text.
		AlertDialog.Builder alertBox = new AlertDialog.Builder(context);

		// Only MESSAGE_DIALOG shows this value as is, so that dialog has a title but an empty
		// body.
		String message = "";

		// This default neutral button closes only the dialog. The builder keeps one neutral
		// button, so cases that call setNeutralButton later replace it. dismiss() does not fire an
		// OnCancelListener, so the activity stays open.
		alertBox.setNeutralButton(R.string.error_message_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		switch (msgID) {
		case MESSAGE_DIALOG:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(message);

			break;
		case MESSAGE_DIALOG_KIN:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_at_least_one_kin));

			break;
		case MESSAGE_DIALOG_CONDITIONS:

			alertBox.setTitle(context.getString(R.string.conditions_header));
			alertBox.setMessage(context.getString(R.string.lorem_ipsum));

			break;
		case MESSAGE_ACCEPT_DIALOG_CONDITIONS:

			alertBox.setTitle(context.getString(R.string.conditions_header));
			alertBox.setMessage(context
					.getString(R.string.error_message_conditions));

			break;

		case MESSAGE_ERROR_INPUT_FIELDS:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_input_fields));

			break;
		case MESSAGE_ERROR_INPUT_EDIT_FIELDS:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_input_edit_fields));

			break;

		case MESSAGE_ERROR_PARSING_MAIL:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_problem_parsing_email));

			break;

		case MESSAGE_ERROR_PARSING_PHONENUMBER:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_problem_parsing_phone_number));

			break;

		case MESSAGE_ERROR_PROBLEM_RETREIVING_PHONE_NUMBER:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_problem_parsing_phone_number));

			break;

		// The no-connection dialog has three exits. Try again restarts at home or welcome, the
		// settings button opens network settings, and cancelling closes the screen.
		case MESSAGE_NO_CONNECTION:

			message = context
					.getString(R.string.error_message_no_connection);

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(message);
			alertBox.setPositiveButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The user-info preferences file name comes from a string resource.
							// The keys login_user, username and password must match whatever
							// writes that file.
							SharedPreferences prefs = context
									.getSharedPreferences(
											context.getString(R.string.prefs_name_user_info),
											Context.MODE_PRIVATE);

							// Goes to HomeActivity only when login_user is true and both stored
							// strings are non-empty. A missing key reads as false or "", so the
							// user lands on WelcomeActivity. Either way the current activity is
							// finished afterwards.
							if (prefs.getBoolean("login_user", false)
									&& !prefs.getString("username", "").equals(
											"")
									&& !prefs.getString("password", "").equals(
											"")) {

								Intent intent = new Intent(context,
										HomeActivity.class);
								intent.setAction("home_exit");
								context.startActivity(intent);

							} else {
								Intent intent = new Intent(context,
										WelcomeActivity.class);
								intent.setAction("welcome_exit");
								context.startActivity(intent);
							}

							((Activity) context).finish();

						}
					});

			// This replaces the default OK button, so this dialog has no plain close button, only
			// try again, settings, or back.
			alertBox.setNeutralButton(R.string.dialog_button_goto_network_settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// DeviceInfo.sNetworkType must be non-null here, or equalsIgnoreCase
							// throws. Any value other than "WIFI" in any case, such as "mobile",
							// opens the wireless settings.
							if (DeviceInfo.sNetworkType
									.equalsIgnoreCase("WIFI")) {
								((Activity) context).startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
							} else {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								((Activity) context).startActivity(intent);
							}

							((Activity) context).finish();

						}
					});

			// Cancelling by the back key finishes the screen, so the user is never left on a page
			// whose data failed to load.
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;
		case MESSAGE_NEED_PHONE_NUMBER_AND_COUNTRYCODE:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_need_phonenumber_and_countrycode));

			break;
		case MESSAGE_URI_EXCEPTION:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.url_error));

			// Despite the try-again label, this button only finishes the current activity; nothing
			// is retried from here.
			alertBox.setNeutralButton((R.string.dialog_button_try_again),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity) context).finish();
						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_MISSING_JSON_TAG:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.missing_json_element));

			// The positive button and the cancel listener both finish the activity, while the
			// neutral button lets the user check the connection in a browser.
			alertBox.setPositiveButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							((Activity) context).finish();

						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					((Activity) context).finish();

				}
			});

			// Opens a fixed web address with ACTION_VIEW so the user can see whether the browser
			// can reach the internet.
			alertBox.setNeutralButton((R.string.dialog_button_test_internet),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse("http://www.google.com"));
							context.startActivity(browserIntent);

							// cancel(), unlike dismiss(), fires the OnCancelListener above, so
							// this button also finishes the activity after starting the browser.
							dialog.cancel();

						}
					});

			break;
		case MESSAGE_COULD_NOT_PARSE_JSON:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_could_not_parse_json));

			alertBox.setNeutralButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity) context).finish();
						}
					});
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_UNKNOWN_ANSWER_FROM_SERVER:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_unknown_result_server));

			alertBox.setNeutralButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity) context).finish();
						}
					});
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_UNKNOWN_RESULT:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_unknown_result));

			alertBox.setNeutralButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((Activity) context).finish();
						}
					});
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;
		case MESSAGE_COULD_NOT_GET_LIST:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.could_not_get_list));

			break;
		case MESSAGE_USER_ALREADY_EXIST:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.user_already_exist));

			break;

		case MESSAGE_BAD_REQUEST:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.error_message_cant_recognize_phonenumber_and_or_countrycode));

			break;
		case MESSAGE_WRONG_USERNAME_AND_OR_PASSWORD:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.wrong_username_and_or_password));
			// The OK button and the cancel listener both start LoginActivity with action
			// "login_to_welcome" and end the current screen. Every way out of a failed login
			// returns to the login flow.
			alertBox.setNeutralButton(R.string.error_message_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The new activity is started before the finish calls, so the task is
							// not left without a visible screen.
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.setAction("login_to_welcome");
							context.startActivity(intent);

							((Activity) context).finishFromChild(((Activity) context)
									.getParent());
							((Activity) context).finish();

						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					Intent intent = new Intent(context, LoginActivity.class);
					intent.setAction("login_to_welcome");
					context.startActivity(intent);

					((Activity) context).finishFromChild(((Activity) context)
							.getParent());
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_GOT_YOUR_LOCATION:

			alertBox.setTitle(context.getString(R.string.position_found));
			alertBox.setMessage(context.getString(R.string.got_location));

			break;
		case MESSAGE_NO_LOCATION_DEVICE_AVAILABLE:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.no_location_device_available));

			// Close uses cancel(), but this case sets no cancel listener, so only the dialog goes
			// away.
			alertBox.setNeutralButton(R.string.dialog_button_close,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			alertBox.setNegativeButton(R.string.call_ixvomex_support,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ACTION_CALL dials AppConfig.SUPPORT_PHONE directly without showing
							// the dialer. On Android this needs the CALL_PHONE permission, or
							// startActivity throws a SecurityException.
							Intent callIntent = new Intent(Intent.ACTION_CALL);
							callIntent.setData(Uri.parse("tel:" + AppConfig.SUPPORT_PHONE));
							context.startActivity(callIntent);

							dialog.cancel();

						}
					});

			break;

		case MESSAGE_NEED_TO_ACTIVATE_GPS:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.no_location_device_available));
			// Shows the same text as MESSAGE_NO_LOCATION_DEVICE_AVAILABLE, but its OK button sends
			// the user to location settings instead.
			alertBox.setNeutralButton(
					context.getString(R.string.error_message_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Started for result with request code 0, so the hosting activity's
							// onActivityResult receives requestCode 0 when the user returns from
							// location settings.
							Intent intent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							((Activity) context).startActivityForResult(intent,
									0);
						}
					});

			// Backing out instead of opening settings finishes the activity, since it cannot
			// continue without a location source.
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_COULD_NOT_GET_LOCATION:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.could_not_get_location));

			break;

		case MESSAGE_CHOOSE_AT_LEAST_ONE_KIN:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.choose_at_least_one_kin));

			break;
		// The OK button and cancelling run the same push registration logic, so the user cannot
		// leave this dialog without either registering or reaching the no-push dialog.
		case MESSAGE_NEED_TOKEN_ID:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.need_to_register_for_push));
			alertBox.setNeutralButton(R.string.error_message_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// FROYO is API level 8, so DeviceInfo.iSDK must already hold the
							// device's SDK level. For example, 7 takes the else branch and 8 or
							// higher registers.
							if (Build.VERSION_CODES.FROYO <= DeviceInfo.iSDK) {

								Intent registrationIntent = new Intent(
										"com.google.android.c2dm.intent.REGISTER");

								// The "app" extra is a broadcast PendingIntent built from an empty
								// Intent. The push service uses it to identify the requesting
								// package. The "sender" extra and setPackage aim the request at
								// the service package.
								registrationIntent .putExtra( "app", PendingIntent.getBroadcast((Activity)context, 0, new Intent(),	0));

								registrationIntent	.putExtra("sender", "YOUR_PUSH_SENDER_ID");
								registrationIntent.setPackage("com.google.android.gsf");

								// Send request of push
								// notification activation
								((Activity) context).startService(registrationIntent);

								((Activity) context).finish();
							} else {
								((Activity) context).showDialog(MESSAGE_DEVICE_CANNOT_RECEIVE_PUSH); // Error Dialog
																		// device
																		// can't
																		// receive
																		// push
							}
						}
					});

			// Same steps as the OK button above; if they change, both copies must be updated.
			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Build.VERSION_CODES.FROYO <= DeviceInfo.iSDK) {
						Intent registrationIntent = new Intent(
								"com.google.android.c2dm.intent.REGISTER");
						registrationIntent
								.putExtra(
										"app",
										PendingIntent.getBroadcast(
												(Activity) context, 0,
												new Intent(), 0));
						registrationIntent.putExtra("sender",
								"YOUR_PUSH_SENDER_ID");
						registrationIntent.setPackage("com.google.android.gsf");
						((Activity) context).startService(registrationIntent);
						((Activity) context).finish();
					} else {
						((Activity) context).showDialog(MESSAGE_DEVICE_CANNOT_RECEIVE_PUSH); // Error Dialog
																// device can't
																// receive push
					}
				}
			});
			// This case returns the dialog here instead of using break; the result is the same as
			// the shared return at the end.
			return alertBox.create();

		case MESSAGE_SMS_SENT:

			alertBox.setTitle(context.getString(R.string.message));
			alertBox.setMessage(context
					.getString(R.string.message_sms_password_sent));

			break;

		case MESSAGE_KIN_REQUEST_SENT:

			alertBox.setTitle(context.getString(R.string.message_sent));
			alertBox.setMessage(context.getString(R.string.kin_request_sent));

			break;

		case MESSAGE_DEVICE_CANNOT_RECEIVE_PUSH:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context
					.getString(R.string.device_cannot_receive_push_notifications));
			// System.exit(0) ends the whole process, not just this activity. A device that cannot
			// get push messages therefore cannot keep using the app past this dialog.
			alertBox.setNeutralButton(R.string.error_message_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});

			break;

		case MESSAGE_ERROR_CHANGING_PASSWORD:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.an_error_occured_during_password_change));

			break;
		case MESSAGE_VIBRATION_ALARM_NOT_IMPLEMENTED:

			alertBox.setTitle(context.getString(R.string.motion_alarm_header));
			alertBox.setMessage(context.getString(R.string.motion_alarm_not_implemented_yet));

			break;
		case MESSAGE_AT_LEAST_ONE_SETTING_SHOULD_BE_ACTIVATED:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.at_least_one_setting_should_be_activated));

			break;

		case MESSAGE_REQUEST_TIMEOUT:

			alertBox.setTitle(context.getString(R.string.timeout));
			alertBox.setMessage(context.getString(R.string.server_timeout));

			// Same try-again logic as MESSAGE_NO_CONNECTION: a stored login with non-empty
			// username and password goes to HomeActivity "home_exit"; otherwise WelcomeActivity
			// "welcome_exit"; then the current activity finishes.
			alertBox.setPositiveButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences prefs = context
									.getSharedPreferences(
											context.getString(R.string.prefs_name_user_info),
											Context.MODE_PRIVATE);

							if (prefs.getBoolean("login_user", false)
									&& !prefs.getString("username", "").equals("")
									&& !prefs.getString("password", "").equals("")) {

								Intent intent = new Intent(
										context, HomeActivity.class);
								intent.setAction("home_exit");
								context.startActivity(intent);

							} else {
								Intent intent = new Intent(
										context, WelcomeActivity.class);
								intent.setAction("welcome_exit");
								context.startActivity(intent);
							}

							((Activity) context).finish();

						}
					});

			// Same network-settings choice as MESSAGE_NO_CONNECTION, keyed on
			// DeviceInfo.sNetworkType equal to "WIFI".
			alertBox.setNeutralButton(R.string.dialog_button_goto_network_settings,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (DeviceInfo.sNetworkType
									.equalsIgnoreCase("WIFI")) {
								((Activity) context).startActivity(new Intent(
										Settings.ACTION_WIFI_SETTINGS));
							} else {
								Intent intent = new Intent(
										Settings.ACTION_WIRELESS_SETTINGS);
								((Activity) context).startActivity(intent);
							}

							((Activity) context).finish();

						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_DIALOG_SET_ALARM:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_set_alarm_at_least_one_kin));

			break;
		// Cancel goes home, and the website button opens the premium page. Both call cancel(), so
		// the OnCancelListener also finishes the current activity.
		case MESSAGE_NON_PREMIUM:

			alertBox.setTitle(context
					.getString(R.string.error_message_non_premium_title));
			alertBox.setMessage(context
					.getString(R.string.dialog_message_non_premium));

			alertBox.setNegativeButton(R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							Intent intent = new Intent(context,
									HomeActivity.class);
							intent.setAction("welcome_exit");
							// NEW_TASK with CLEAR_TOP brings an existing HomeActivity to the front
							// and removes the activities above it. The action string is
							// "welcome_exit", not "home_exit" as in the other cases.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);

							// Calling cancel() rather than dismiss() runs the cancel listener
							// below, which finishes the screen that showed the dialog.
							dialog.cancel();
						}
					});

			alertBox.setNeutralButton(R.string.dialog_button_ixvomex_website,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							SharedPreferences prefs = ((Activity) context)
									.getSharedPreferences(
											context.getString(R.string.prefs_name_user_info),
											Context.MODE_PRIVATE);
							// The stored username is appended directly to the base URL. For
							// example, username "user1" yields URL_IXVOMEX_WEB_PREMIUM + "user1".
							// With no stored name it is just the base URL.
							String url = AppConfig.URL_IXVOMEX_WEB_PREMIUM
									+ prefs.getString("username", "");

							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri.parse(url));

							context.startActivity(browserIntent);

							dialog.cancel();
						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_ALARM_BOUNDS:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_alarm_bunds));
			break;
			
		// Like the no-connection case but with no neutral override, so the default OK button
		// remains. OK only dismisses, leaving the activity open; try again restarts at home or
		// welcome.
		case MESSAGE_ERROR_CONNECTING:

			message = context.getString(R.string.error_message_when_connecting);
			
			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(message);
			alertBox.setPositiveButton(R.string.dialog_button_try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences prefs = context
									.getSharedPreferences(
											context.getString(R.string.prefs_name_user_info),
											Context.MODE_PRIVATE);

							if (prefs.getBoolean("login_user", false)
									&& !prefs.getString("username", "").equals("")
									&& !prefs.getString("password", "").equals("")) {

								Intent intent = new Intent(
										context, HomeActivity.class);
								intent.setAction("home_exit");
								context.startActivity(intent);

							} else {
								Intent intent = new Intent(
										context, WelcomeActivity.class);
								intent.setAction("welcome_exit");
								context.startActivity(intent);
							}

							((Activity) context).finish();

						}
					});

			alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity) context).finish();
				}
			});

			break;

		case MESSAGE_ERROR_BIRTHDATE:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_birthday));

			break;
	
		// Both ids fall through to one message, so the user cannot tell from the text which of the
		// two checks failed.
		case MESSAGE_ERROR_INVALID_COUNTRY_CODE:
		case MESSAGE_ERROR_INVALID_PHONE_NUMBER:
			
			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_phone_number_contains_country_code));

			break;
							
		case MESSAGE_ERROR_PHONE_NUMBER_CONFIRM:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_phone_number_confirmation_failed));

			break;

		case MESSAGE_ERROR_PASSWORD_CONFIRM:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_password_confirmation_failed));

			break;
			
		case MESSAGE_ERROR_INVALID_PASSWORD_LENGTH:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_message_password_length_failed));

			break;
			
		case MESSAGE_ERROR_KIN_IN_USE:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_kin_in_use));

			break;
			
		case MESSAGE_KIN_EXISTS:

			alertBox.setTitle(context.getString(R.string.error_message));
			alertBox.setMessage(context.getString(R.string.error_guardian_already_exists));

			break;			
			
		}

		// Ids not matched above reach here with only the OK button set. This includes
		// PROGRESS_DIALOG_ID, DATE_DIALOG_ID and ERROR_MESSAGE_DIALOG.
		return alertBox.create();

	}

	/**
	 * Returns an unshown loading dialog that the user cannot cancel. The caller must call show()
	 * and later dismiss() it itself, or the screen stays blocked.
	 */
	public static Dialog showProgressDialog(Context context) {

		// The style and layout come from resources. The layout must contain an ImageView with id
		// progress and a TextView with id text, or the calls below throw NullPointerException.
		final Dialog customProgressDialog = new Dialog(context,
				R.style.ProgressBar);
		customProgressDialog.setContentView(R.layout.loading);
		customProgressDialog.setCanceledOnTouchOutside(false); // Prevent
																// touch
																// to
																// cancel
																// progressbar
		customProgressDialog.setCancelable(false); // Prevent pressing
													// back button to
													// cancel

		final ImageView imageView = (ImageView) customProgressDialog
				.findViewById(R.id.progress);
		// The rotate animation starts before the dialog is shown, so the spinner is already
		// running when it appears.
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.rotate);
		imageView.startAnimation(animation);

		TextView loadingText = (TextView) customProgressDialog
				.findViewById(R.id.text);
		// The typeface is loaded from the assets folder on each call. A missing font file makes
		// createFromAsset throw instead of falling back to a default.
		loadingText.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Medium.ttf"));
		loadingText.setText(R.string.loading);

		// The same instance is returned so the caller can keep it and dismiss it when the work
		// finishes.
		return customProgressDialog;

	}

}

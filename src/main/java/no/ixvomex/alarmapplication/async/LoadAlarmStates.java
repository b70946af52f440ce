/*
 * Sends one alarm state request (enable, disable, info or delete, chosen by the request type
 * string) for a single alarm id. It turns the server status into a dialog on the calling Activity.
 * Construction opens two private preference files: the app data file supplies the registration
 * token for enable requests, and the user info file holds the tracking and motion flags that a
 * successful disable clears. doInBackground builds the URL through AppConfig, converts it to a URI
 * and reads the status from ResponsHelper. onPostExecute then dismisses the progress dialog and
 * picks the message by status and request type.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

// use to update alarm states like enabling, disabling...
public class LoadAlarmStates extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private String mTAG;
    /**
     * The request type decides whether a token is required and which success dialog appears.
     */
    private String mRequestType;
    private String mAlarmId;
    private SharedPreferences sharedPreference;
    private SharedPreferences mSettings;

    public LoadAlarmStates(Context context, String TAG, String alarmId, String reqestType) {
        mContext = context;
        mTAG = TAG;
        mRequestType = reqestType;
        mAlarmId = alarmId;
        sharedPreference = mContext.getSharedPreferences(mContext.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        mSettings = mContext.getSharedPreferences(mContext.getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        ((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);

    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Stays empty for every request type other than enable_alarm, and is still passed into the
        // URL builder.
        String tokenId = "";

        // Check token id for the enabling choice
        if (mRequestType.equals("enable_alarm")) {
            // A missing registration key stops an enable request before any network call, and
            // NO_TOKEN_ID is returned so the error dialog can report it.
            tokenId = mSettings.getString("no.redrock.ixvomex.registration_key", null);
            if (tokenId == null)
                return ErrorMessages.NO_TOKEN_ID;
        }
        // Url Request
        String urlAlarmStatusRequest;
        try {
            urlAlarmStatusRequest = AppConfig.getAlarmStatusDataRequest(mContext, mRequestType, mAlarmId, tokenId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return ErrorMessages.URI_EXCEPTION;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlAlarmStatusRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result request
        return ResponsHelper.getStatusRequestArrayList(mContext, uri, mTAG).keyAt(0);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // Remove loading dialog
        try {
            ((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        // Only OK leads to a success message; any other status is mapped through
        // AppDialog.getErrorDialog. An OK for a request type that matches none of the four
        // constants shows nothing beyond the dismissed progress dialog.
        switch (result) {
            case ErrorMessages.OK:
                if (mRequestType.equals(AppConfig.URI_ENABLE_ALARM)) {
                    try {
                        ((Activity) mContext).showDialog(AppDialog.MESSAGE_ALARM_ENABLED);
                    } catch (Exception e) {
                    }
                } else if (mRequestType.equals(AppConfig.URI_DISABLE_ALARM)) {
                    // Stop tracking and motion services of the disabled alarm
                    stopServices();

                    try {
                        ((Activity) mContext).showDialog(AppDialog.MESSAGE_ALARM_DISABLED);
                    } catch (Exception e) {
                    }

                } else if (mRequestType.equals(AppConfig.URI_ACTIVATED_ALARM_INFO)) {
                    try {
                        ((Activity) mContext).showDialog(AppDialog.MESSAGE_GET_ACTIVATED_ALARM_INFO);
                    } catch (Exception e) {
                    }
                } else if (mRequestType.equals(AppConfig.URI_DELETE_ALARM)) {
                    // Show a message after delete an alarm
                    try {
                        ((Activity) mContext).showDialog(AppDialog.MESSAGE_ALARM_REMOVED);
                    } catch (Exception e) {
                    }
                }
                break;

            default:
                try {
                    ((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
                } catch (Exception e) {
                }
        }

    }

    /**
     * Stop services that share an alarm data
     */
    private void stopServices() {
        // Reset shared preference values
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        // Both flags are written and committed synchronously before the services are stopped, so
        // the preferences already read false when stopService is called.
        prefEditor.putBoolean("tracking", false);
        prefEditor.putBoolean("motion", false);
        prefEditor.commit();

        // Stop services
        mContext.stopService(new Intent(mContext, TrackingService.class));
        mContext.stopService(new Intent(mContext, MotionService.class));
    }

}

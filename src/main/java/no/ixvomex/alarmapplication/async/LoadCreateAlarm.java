/*
 * Registers an alarm on the server from a prebuilt request string, behind a progress dialog on the
 * calling Activity. For the SosAlarm tag, the integer that ResponsHelper returns is treated as the
 * new alarm's id. It is saved as the string preference sos_alarm_id in the user info file, and the
 * task then reports OK. Other tags pass the status straight through. onPostExecute turns OK into a
 * tag-specific dialog and any other value into the mapped error dialog.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public final class LoadCreateAlarm extends AsyncTask<Void, Void, Integer> {

    private Context context;
    /**
     * This already-formatted request is passed unchanged to AppConfig.getAddAlarmRequest.
     */
    String mAddAlarmRequest;
    private String mTAG;
    SharedPreferences sharedPreference;

    public LoadCreateAlarm(Context context, String tag, String addAlarmRequest) {
        this.context = context;
        this.mTAG = tag;
        this.mAddAlarmRequest = addAlarmRequest;
        sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        ((Activity) this.context).showDialog(AppDialog.PROGRESS_DIALOG_ID);

    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Url Request
        String uriRegisterRequest;
        try {
            uriRegisterRequest = AppConfig.getAddAlarmRequest(mAddAlarmRequest);
        } catch (UnsupportedEncodingException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(uriRegisterRequest);
        } catch (URISyntaxException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result request
        if (mTAG.equalsIgnoreCase("SosAlarm")) {

            // Here the returned value is stored, not checked against ErrorMessages. For example, a
            // result of 42 is saved as "42" and the task then returns OK.
            Integer result = ResponsHelper.getStatusRequest(context, uri, mTAG);
            // Save sos_alarm_id to shared preference
            if (result != null) {
                SharedPreferences.Editor prefEditor = sharedPreference.edit();
                prefEditor.putString("sos_alarm_id", result.toString());
                // commit writes synchronously on this background thread, so the id is stored
                // before onPostExecute runs.
                prefEditor.commit();
                return ErrorMessages.OK;
            } else {
                // A null result returns -3, which onPostExecute passes to getErrorDialog like any
                // other non-OK value.
                return -3;
            }
        } else {
            return ResponsHelper.getStatusRequest(context, uri, mTAG);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Remove loading dialog
        try {
            ((Activity) this.context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        // Check status result message
        if (result == ErrorMessages.OK) {
            if (mTAG.equalsIgnoreCase("SosAlarm")) {
                try {
                    ((Activity) this.context).showDialog(AppDialog.MESSAGE_SOS_ALARM_DATA_SAVED);
                } catch (Exception e) {
                }
            } else {
                // Success for any tag other than SosAlarm shows dialog id -1 on the activity.
                try {
                    ((Activity) this.context).showDialog(-1);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                ((Activity) this.context).showDialog(AppDialog.getErrorDialog(result));
            } catch (Exception e) {
            }
        }
    }
}

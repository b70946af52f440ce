/*
 * Sends a location update request for one alarm id in the background, with no progress dialog
 * because onPreExecute does nothing. The request URL comes from AppConfig using the context,
 * becomes a URI and goes to ResponsHelper. Success is silent; only a non-OK status shows an error
 * dialog on the context, which must then be an Activity.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public class UpdateAlarmPosition extends AsyncTask<Void, ArrayList<?>, Integer> {

    String mTAG;
    Context mContext;
    String alarmId;

    public UpdateAlarmPosition(Context context, String tag, String alarmId) {
        mTAG = tag;
        mContext = context;
        this.alarmId = alarmId;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Url Request
        String uriUpdateAlarmPosition;
        try {
            uriUpdateAlarmPosition = AppConfig.getUpdateAlarmLocationRequest(mContext, alarmId);
        } catch (UnsupportedEncodingException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(uriUpdateAlarmPosition);
        } catch (URISyntaxException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result request
        return ResponsHelper.getStatusRequest(mContext, uri, mTAG + " update");
    }

    @Override
    protected void onPostExecute(Integer result) {

        // Check status result message
        if (result != ErrorMessages.OK) {
            try {
                ((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
            } catch (Exception e) {
            }
        }
    }
}

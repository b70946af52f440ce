/*
 * Logs in on a background thread. It requires the registration token stored in the app data
 * preferences, builds a login URL from three caller values plus that token, and sends it through
 * ResponsHelper. Every result, including OK, is shown through AppDialog.getErrorDialog after the
 * progress dialog is removed, so that mapping decides what the user sees on success.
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

public final class LoadLogin extends AsyncTask<String[], Void, Integer> {

    private String mTAG = "";
    private final Context context;
    private SharedPreferences mSettings;

    public LoadLogin(Context context, String TAG) {
        this.context = context;
        this.mTAG = TAG;
        mSettings = context.getSharedPreferences(context.getString(R.string.prefs_app_data), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        ((Activity) context).showDialog(AppDialog.PROGRESS_DIALOG_ID);
    }

    @Override
    protected Integer doInBackground(String[]... params) {

        // Check registration id for the application
        String tokenId = mSettings.getString("no.redrock.ixvomex.registration_key", null);
        // Without a token no request is made, and NO_TOKEN_ID goes straight to onPostExecute.
        if (tokenId == null)
            return ErrorMessages.NO_TOKEN_ID;


        // Url Request
        String urlLoadLoginRequest;
        try {
            // The first parameter array must hold at least three elements, which are read in order
            // as the first three login arguments.
            urlLoadLoginRequest = AppConfig.getLoadLoginRequest(context, params[0][0], params[0][1], params[0][2], tokenId);
        } catch (UnsupportedEncodingException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlLoadLoginRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ErrorMessages.URI_EXCEPTION;
        }
        // Get result request
        return ResponsHelper.getStatusRequest(context, uri, mTAG);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // Remove loading dialog
        try {
            ((Activity) context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        try {
            ((Activity) context).showDialog(AppDialog.getErrorDialog(result));

        } catch (Exception e) {
        }

    }
}

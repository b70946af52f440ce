package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

/**
 * Runs the existing-user check off the UI thread. params[0] must hold at least two strings, and
 * the context must be an Activity because it is cast to show dialogs.
 */
public class CheckExistingUser extends AsyncTask<String[], Void, Integer> {

    private final Context context;
    private String mTAG = "";

    public CheckExistingUser(Context context, String TAG) {
        this.context = context;
        this.mTAG = TAG;
    }

    @Override
    protected void onPreExecute() {
        ((Activity) context).showDialog(5);

    }

    @Override
    protected Integer doInBackground(String[]... params) {

        // Url Request
        String urlLoadLoginRequest;
        try {
            urlLoadLoginRequest = AppConfig.getExistingUserCheckRequest(
                    params[0][0], params[0][1]);
        } catch (UnsupportedEncodingException e) {
            return -2;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlLoadLoginRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return -2;
        }

        // Get result request
        return ResponsHelper.getStatusRequest(context, uri, mTAG);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // Remove loading dialog
        try {
            ((Activity) context).dismissDialog(5);
        } catch (Exception e) {
        }

        // 67 (existing user) and 68 (new user) are the activity's own dialog ids; every other
        // status goes through AppDialog.getErrorDialog as in the other tasks.
        try {
            ((Activity) context).showDialog(result == 67 || result == 68 ? result : AppDialog.getErrorDialog(result));

        } catch (Exception e) {
        }

    }
}

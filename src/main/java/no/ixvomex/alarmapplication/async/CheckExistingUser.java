/*
 * Checks on a background thread whether a user exists on the server, while a progress dialog
 * blocks the activity. The caller passes one String array whose first two values AppConfig turns
 * into a request URL and then a URI. ResponsHelper performs the request and returns an integer
 * status. Encoding or URI syntax failures return ErrorMessages.URI_EXCEPTION early. The context
 * must be an Activity, because every UI step casts it to show and dismiss dialogs.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public class CheckExistingUser extends AsyncTask<String[], Void, Integer> {

    private final Context context;
    private String mTAG = "";

    public CheckExistingUser(Context context, String TAG) {
        this.context = context;
        this.mTAG = TAG;
    }

    @Override
    protected void onPreExecute() {
        ((Activity) context).showDialog(AppDialog.PROGRESS_DIALOG_ID);

    }

    @Override
    protected Integer doInBackground(String[]... params) {

        // Url Request
        String urlExistingUserRequest;
        try {
            // Only the first array passed to execute is read, and it needs at least two elements
            // or this throws ArrayIndexOutOfBoundsException.
            urlExistingUserRequest = AppConfig.getExistingUserCheckRequest(
                    params[0][0], params[0][1]);
        } catch (UnsupportedEncodingException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlExistingUserRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result request
        return ResponsHelper.getStatusRequest(context, uri, mTAG);

    }

    /**
     * Dismissal is wrapped in try/catch so that a dialog which is no longer shown does not crash
     * the callback. The chosen dialog is then shown with the same guard.
     */
    @Override
    protected void onPostExecute(Integer result) {

        // Remove loading dialog
        try {
            ((Activity) context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        // 67 (existing user) and 68 (new user) are the activity's own dialog ids; every other
        // status goes through AppDialog.getErrorDialog as in the other tasks.
        try {
            ((Activity) context).showDialog(result == AppDialog.MESSAGE_IS_EXISTING_USER || result == AppDialog.MESSAGE_IS_NEW_USER ? result : AppDialog.getErrorDialog(result));

        } catch (Exception e) {
        }

    }
}

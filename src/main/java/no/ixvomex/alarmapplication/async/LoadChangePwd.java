/*
 * Sends a password request whose kind depends on the caller's tag. From LoginActivity (compared
 * case-insensitively) it issues a reset request built from two parameters; from any other caller
 * it issues a change request built from one parameter. The resulting URI goes to ResponsHelper,
 * and the integer status picks the dialog. On OK that is a text-message-sent notice for the reset
 * path or a success notice for the change path; otherwise it is the mapped error dialog.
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

public final class LoadChangePwd extends AsyncTask<String[], Integer, Integer> {

    private final Context mContext;
    String mTAG = "";

    public LoadChangePwd(Context context, String TAG) {
        super();
        mContext = context;
        mTAG = TAG;

    }

    @Override
    protected void onPreExecute() {
        ((Activity) mContext).showDialog(AppDialog.PROGRESS_DIALOG_ID);

    }

    @Override
    protected Integer doInBackground(String[]... params) {

        // Request URL
        String urlChangePasswordRequest;
        // Reset reads two elements of the first parameter array, while change reads only one and
        // also passes the context to AppConfig.
        if (mTAG.equalsIgnoreCase("LoginActivity")) {
            try {
                urlChangePasswordRequest = AppConfig.getResetPasswordRequest(params[0][0], params[0][1]);
            } catch (UnsupportedEncodingException e) {
                return ErrorMessages.URI_EXCEPTION;
            }
        } else {
            try {
                urlChangePasswordRequest = AppConfig.getChangePasswordRequest(mContext, params[0][0]);
            } catch (UnsupportedEncodingException e) {
                return ErrorMessages.URI_EXCEPTION;
            }
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlChangePasswordRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result request
        return ResponsHelper.getStatusRequest(mContext, uri, mTAG);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // Dismissal can throw if the dialog is not showing; the catch keeps that from preventing
        // the result dialog below.
        try {
            ((Activity) mContext).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        // Check status result message
        if (result == ErrorMessages.OK) {
            // This is the same tag test as in doInBackground, so the success message matches the
            // request that was actually sent.
            if (mTAG.equalsIgnoreCase("LoginActivity")) {
                try {
                    ((Activity) mContext).showDialog(AppDialog.MESSAGE_SMS_SENT);
                } catch (Exception e) {
                }
            } else {
                try {
                    ((Activity) mContext).showDialog(AppDialog.MESSAGE_SUCCEDED_CHANGING_PASSWORD);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                ((Activity) mContext).showDialog(AppDialog.getErrorDialog(result));
            } catch (Exception e) {
            }
        }

    }

}

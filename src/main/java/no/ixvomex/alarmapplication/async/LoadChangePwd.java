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
 * A LoginActivity caller resets a password. Any other caller changes the password.
 */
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
        ((Activity) mContext).showDialog(5);

    }

    @Override
    protected Integer doInBackground(String[]... params) {

        // Request URL
        String urlChangePasswordRequest;
        // A reset needs two strings from params[0], while a change uses only params[0][0].
        if (mTAG.equalsIgnoreCase("LoginActivity")) {
            try {
                urlChangePasswordRequest = AppConfig.getResetPasswordRequest(params[0][0], params[0][1]);
            } catch (UnsupportedEncodingException e) {
                return -2;
            }
        } else {
            try {
                urlChangePasswordRequest = AppConfig.getChangePasswordRequest(mContext, params[0][0]);
            } catch (UnsupportedEncodingException e) {
                return -2;
            }
        }

        URI uri;
        try {
            uri = AppConfig.getUri(urlChangePasswordRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return -2;
        }

        // Get result request
        return ResponsHelper.getStatusRequest(mContext, uri, mTAG);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // dismissDialog throws if dialog 5 was never shown. The exception is ignored so the result
        // dialog still appears.
        try {
            ((Activity) mContext).dismissDialog(5);
        } catch (Exception e) {
        }

        // Check status result message
        if (result == 1) {
            // The same tag picks the success dialog: 28 after a reset, 35 after a change.
            if (mTAG.equalsIgnoreCase("LoginActivity")) {
                try {
                    ((Activity) mContext).showDialog(28);
                } catch (Exception e) {
                }
            } else {
                try {
                    ((Activity) mContext).showDialog(35);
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

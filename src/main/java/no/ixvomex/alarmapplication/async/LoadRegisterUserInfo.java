/*
 * Sends user profile data from a string map to the server, either as a new registration or as an
 * update, selected by the caller's tag compared case-insensitively. Each branch joins map values
 * into a slash-separated path and hands it to its own AppConfig builder. The shared tail converts
 * the result to a URI and gets a status from ResponsHelper. onPostExecute shows the registration
 * success dialog only for OK on the registration tag; every other case, including a successful
 * update, goes through AppDialog.getErrorDialog.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.ErrorMessages;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

public final class LoadRegisterUserInfo extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private String mTAG;
    private Map<String, String> mUserDataMap;
    SharedPreferences sharedPref;

    public LoadRegisterUserInfo(Context context, String tag, Map<String, String> userDataMap) {
        this.context = context;
        this.mTAG = tag;
        this.mUserDataMap = userDataMap;
        sharedPref = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        ((Activity) this.context).showDialog(AppDialog.PROGRESS_DIALOG_ID);

    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Url Request
        String uriUserRegisterDataRequest = "";

        if (mTAG.equalsIgnoreCase("RegisterUserActivity")) {
            // The path has ten segments in fixed order, with the platform segment hard-coded as
            // android. A missing key becomes the text null through string concatenation, so the
            // segment count stays the same. For example, firstname Ann and lastname Lee start the
            // path as Ann/Lee/.
            String urlString = mUserDataMap.get("firstname") + "/" + mUserDataMap.get("lastname") + "/" + mUserDataMap.get("phone_no") + "/" + mUserDataMap.get("country_code") + "/" + mUserDataMap.get("password") + "/" + "android" + "/" + mUserDataMap.get("language") + "/" + mUserDataMap.get("culture") + "/" + mUserDataMap.get("timeZone") + "/" + mUserDataMap.get("client");
            try {
                uriUserRegisterDataRequest = AppConfig.getShortRegisterRequest(urlString);
            } catch (UnsupportedEncodingException e) {
                return ErrorMessages.URI_EXCEPTION;
            }

        } else if (mTAG.equalsIgnoreCase("EditUserInfoActivity")) {
            // Build user info to one string
            StringBuilder updatedUserInfo = new StringBuilder();
            // The update path has eight segments and ends with a trailing slash, because each
            // append adds one after its value. Unlike registration, it carries no phone, password
            // or locale fields, and it passes the context to AppConfig.
            updatedUserInfo.append(mUserDataMap.get("firstname") + "/");
            updatedUserInfo.append(mUserDataMap.get("lastname") + "/");
            updatedUserInfo.append(mUserDataMap.get("illness") + "/");
            updatedUserInfo.append(mUserDataMap.get("insulin") + "/");
            updatedUserInfo.append(mUserDataMap.get("address") + "/");
            updatedUserInfo.append(mUserDataMap.get("postal_code") + "/");
            updatedUserInfo.append(mUserDataMap.get("sex") + "/");
            updatedUserInfo.append(mUserDataMap.get("email") + "/");

            try {
                uriUserRegisterDataRequest = AppConfig.getUpdateUserInfoRequest(context, updatedUserInfo.toString());
            } catch (UnsupportedEncodingException e) {
                return ErrorMessages.URI_EXCEPTION;
            }
        }

        URI uri;
        try {
            uri = AppConfig.getUri(uriUserRegisterDataRequest);
        } catch (URISyntaxException e) {
            return ErrorMessages.URI_EXCEPTION;
        }

        // Get result register request
        return ResponsHelper.getStatusRequest(context, uri, mTAG);

    }

    @Override
    protected void onPostExecute(Integer result) {

        // Remove loading dialog
        try {
            ((Activity) this.context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        // The tag check keeps an OK from the edit flow out of the registration success message.
        if (result == ErrorMessages.OK && mTAG.equalsIgnoreCase("RegisterUserActivity")) {
            try {
                ((Activity) this.context).showDialog(AppDialog.MESSAGE_SUCCEDED_REGESTER_USER);
            } catch (Exception e) {
            }

        } else {
            try {
                ((Activity) this.context).showDialog(AppDialog.getErrorDialog(result));
            } catch (Exception e) {
            }
        }

    }
}

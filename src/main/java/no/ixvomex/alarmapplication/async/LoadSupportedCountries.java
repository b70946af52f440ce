/*
 * Loads the country list through AppConfig.getCountries off the UI thread while a progress dialog
 * is shown, then hands the list to the listener on the UI thread. Any exception during loading is
 * swallowed, so the listener then receives null and has to handle that case. Exceptions thrown by
 * the listener itself are also caught.
 */
package no.ixvomex.alarmapplication.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import no.ixvomex.alarmapplication.interfaces.AsyncDataListener;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;

public class LoadSupportedCountries extends AsyncTask<Void, Void, ArrayList<Country>> {

    private final Context context;
    private final AsyncDataListener<ArrayList<Country>> listener;

    public LoadSupportedCountries(final Context context, final AsyncDataListener<ArrayList<Country>> listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        ((Activity) context).showDialog(AppDialog.PROGRESS_DIALOG_ID);
    }

    @Override
    protected ArrayList<Country> doInBackground(Void... params) {

        // Stays null unless getCountries returns normally.
        ArrayList<Country> data = null;

        // Read countries
        try {
            data = AppConfig.getCountries(context);
        } catch (Exception e) {
        }

        return data;
    }

    @Override
    protected void onPostExecute(ArrayList<Country> result) {
        // Remove loading dialog
        try {
            ((Activity) context).dismissDialog(AppDialog.PROGRESS_DIALOG_ID);
        } catch (Exception e) {
        }

        try {
            // This is called after the dismissal, so the listener runs with the progress dialog
            // already removed.
            listener.processData(result);
        } catch (Exception e) {
        }
    }
}

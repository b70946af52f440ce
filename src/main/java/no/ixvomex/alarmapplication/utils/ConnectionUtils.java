/*
 * Static checks on the active network, read from the system ConnectivityManager; ResponsHelper
 * sends no request while isFailover is true.
 */
package no.ixvomex.alarmapplication.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectionUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean bIsConnected = false;
        // getActiveNetworkInfo gives null when no network is active, and the caught exception
        // turns that into false.
        try {bIsConnected = cm.getActiveNetworkInfo().isConnected();} catch (NullPointerException e){}
        return bIsConnected;
    }

    public static boolean isFailover(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isFailover = false;
        try {isFailover = cm.getActiveNetworkInfo().isFailover();} catch (NullPointerException e){}
        return isFailover;
    }

}

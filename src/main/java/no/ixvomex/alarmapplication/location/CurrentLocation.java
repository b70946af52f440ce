/*
 * Registers one listener for GPS and network updates on the main looper and starts a timeout on
 * the same looper. The listener, the timeout and cancelTimer share the stopped and gotLocation
 * flags under this object's lock. That lock decides whether a callback goes to the LocationResult,
 * and the callback itself runs outside the lock. Once any fix has arrived the timeout does
 * nothing, but later fixes keep being reported until cancelTimer.
 */
package no.ixvomex.alarmapplication.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import no.ixvomex.alarmapplication.R;

/**
 * One search for the device's position. Each fix is stored in the user-info preferences (latitude,
 * longitude, location_accuracy) and then handed to the LocationResult, until cancelTimer(). When
 * the timeout ends before any fix, the result gets null.
 */
public class CurrentLocation {

    private LocationManager locationManager;
    private LocationResult locationResult;
    private Context context;
    private Handler timeoutHandler;
    /**
     * Set by the first fix so that the timeout later stays silent.
     */
    private boolean gotLocation;
    /**
     * Once true, fixes and the timeout are both ignored. It is set when no provider is enabled,
     * and by cancelTimer.
     */
    private boolean stopped;

    /**
     * Gets each fix, or null on timeout, together with the context passed to getLocation.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location, Context context);
    }

    /**
     * Starts the search on the enabled providers. Returns false, and never calls back, when no
     * provider is enabled or the search is not allowed.
     *
     * @param timeout minutes to wait for a first fix
     */
    public boolean getLocation(Context context, LocationResult result, float timeout) {
        this.context = context;
        this.locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gpsEnabled && !networkEnabled) {
                stopped = true;
                return false;
            }
            // Minimum time and distance of 0 ask for every update, and the main looper makes the
            // listener run on the UI thread.
            if (gpsEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Undoes any registration already made, for example GPS registered before the network
            // request threw. The timeout is not started yet at this point.
            cancelTimer();
            return false;
        }

        timeoutHandler = new Handler(Looper.getMainLooper());
        // Converts minutes to milliseconds. For example, a timeout of 0.5 gives 0.5 × 60 × 1000 =
        // 30000 ms.
        timeoutHandler.postDelayed(timeoutRunnable, (long) (timeout * 60 * 1000));
        return true;
    }

    /**
     * Stops the timeout and the location updates. Safe to call at any time, and more than once.
     */
    public synchronized void cancelTimer() {
        stopped = true;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Reports null only if no fix came and no one stopped the search. It stops the updates first,
     * under the lock, so a fix that arrives later is dropped.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            synchronized (CurrentLocation.this) {
                if (stopped || gotLocation) {
                    return;
                }
                cancelTimer();
            }
            // Called outside the lock, so the result handler can call cancelTimer or start a new
            // search without holding this object.
            locationResult.gotLocation(null, context);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            synchronized (CurrentLocation.this) {
                if (stopped) {
                    return;
                }
                // Fixes after this one still get stored and reported, because only stopped blocks
                // them.
                gotLocation = true;
                saveLocationData(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()));
            }
            // Runs after the preferences are written, so the handler already sees the new values
            // in the user-info preferences.
            locationResult.gotLocation(location, context);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Stores the numbers as strings. commit writes synchronously before the callback runs.
     */
    private void saveLocationData(String latitude, String longitude, String locationAccuracy) {
        SharedPreferences sharedPreference = context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        prefEditor.putString("latitude", latitude);
        prefEditor.putString("longitude", longitude);
        prefEditor.putString("location_accuracy", locationAccuracy);
        prefEditor.commit();
    }
}

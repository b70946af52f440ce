/*
 * Watches the device position and raises a motion alarm when the device has stayed within a small
 * radius. onStartCommand registers one location listener, using GPS when it is enabled and the
 * network provider otherwise, and starts two timers: an alarm check every five seconds and a
 * movement check every two minutes. The listeners keep newLocation as the best fix accepted by
 * isBetterLocation and save it to the user-info preferences. The movement check compares that fix
 * with storedLocation and writes isLocationChanged false when the device moved less than 10 m. The
 * five-second task reads that flag, together with isBuzzing and motion_alarm_not_buzzed, to decide
 * whether to open StopAlarmActivity.
 */
package no.ixvomex.alarmapplication.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.StopAlarmActivity;

public class MotionService extends Service {
    /**
     * Milliseconds in one minute; isBetterLocation uses it to decide whether a fix is
     * significantly newer or older.
     */
    private static final int ONE_MINUTES = 1000 * 60;
    /**
     * Used by isBetterLocation as the largest accuracy loss, in metres, that a newer fix from the
     * same provider may have and still be accepted.
     */
    private static final int MAX_DISTANCE_IN_TWO_MINUTES = 200;
    /**
     * Speed limit in metres per second that a significantly newer fix must stay under to be
     * accepted.
     */
    private static final int MAX_DISTANCE_IN_SECONDS = 30;
    /**
     * Set true in onStartCommand and false in onDestroy; being static, it is shared by all code in
     * the process.
     */
    public static boolean IsRunning;
    /**
     * Both timers are created in onCreate, and stopGPSRequest cancels and nulls them. A cancelled
     * Timer cannot be scheduled again.
     */
    private Timer _timer, trackingTimer;
    Long _trackingLimitValue;
    private SharedPreferences sharedPreference;
    private LocationManager locationManager;
    /**
     * storedLocation is the reference point for the movement check and newLocation is the best fix
     * so far; both start null.
     */
    private Location storedLocation = null,newLocation = null;
    /**
     * Coordinates saved on an earlier run, defaulting to "0"; used only to seed a location before
     * any fix arrives.
     */
    String locationLat = null;
    String locationLng = null;
    Long _serverRateLimitValue;
    float _distanceFilterValue;
    public static String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";
    boolean gps_enabled = false;
    boolean network_enabled = false;
    protected boolean isTriggered = false;
    public boolean isFirstLocation = true;
    protected boolean checkDistance = false;
    @Override
    public void onCreate() {
        super.onCreate();
        _timer = new Timer();
        trackingTimer = new Timer();
    }
    //Initilize the GPS_TRACKER
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), MODE_PRIVATE);
        locationLat = sharedPreference.getString("latitude", "0");
        locationLng = sharedPreference.getString("longitude", "0");
        // Fixed settings: listener updates come at most every two minutes or every 10 m, and the
        // same 10 m is the radius under which the device counts as not moving.
        _distanceFilterValue = 10f;
        _trackingLimitValue = (long) (2 * 60 * 1000);
        _serverRateLimitValue = (long) (5 * 60 * 1000);
        if(locationManager == null){
            locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        }
        // When no provider is enabled, the user only sees a toast and no timers are scheduled.
        if(!requestLocationUpdate()){
            Toast.makeText(getApplicationContext(),getString(R.string.no_location_device_available), Toast.LENGTH_LONG).show();
        } else {
            // The alarm check first runs after 5 s and then every 5 s; the movement check first
            // runs after two minutes, which gives the listener time to deliver a fix.
            _timer.scheduleAtFixedRate(getTimerTask(), 5000, 5000);
            trackingTimer.scheduleAtFixedRate(getTrackerTimerTask(), _trackingLimitValue, _trackingLimitValue);
        }
        return START_STICKY;
    }
    /**
     * Returns false only when neither GPS nor network reports enabled. An exception from
     * isProviderEnabled leaves that flag at its previous value, which starts as false. Only one
     * listener is registered.
     */
    public boolean requestLocationUpdate(){
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}
        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            if (gps_enabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _trackingLimitValue, _distanceFilterValue, locationListenerGps);
            } else if (network_enabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _trackingLimitValue, _distanceFilterValue, locationListenerNetwork);
            }
            return true;
        }
    }
    LocationListener locationListenerNetwork = new LocationListener() {
        // Holds the service lock so the five-second task cannot seed a location at the same
        // moment. The first accepted fix also becomes storedLocation, and every accepted fix is
        // saved so the next start can seed from it.
        public void onLocationChanged(Location location) {
            synchronized (MotionService.this) {
                boolean isBetterLocation = isBetterLocation(location,newLocation);
                if(isBetterLocation){
                    newLocation = location;
                    if(storedLocation==null){
                        storedLocation = newLocation;
                    }
                    saveLocationData(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
                }
            }
        }
        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };
    LocationListener locationListenerGps = new LocationListener() {
        // Same handling as the network listener; this one is registered when GPS is enabled.
        public void onLocationChanged(Location location) {
            synchronized (MotionService.this) {
                boolean isBetterLocation = isBetterLocation(location,newLocation);
                if(isBetterLocation){
                    newLocation = location;
                    if(storedLocation==null){
                        storedLocation = newLocation;
                    }
                    saveLocationData(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()));
                }
            }
        }
        public void onProviderDisabled(String provider) { }
        public void onProviderEnabled(String provider) { }
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    };
    /**
     * Every two minutes, if the best fix is under 10 m from the reference, marks the position as
     * unchanged; otherwise the reference moves to the new fix, so movement is measured per
     * interval. Example: a fix 4 m away sets the flag false and keeps the reference, while a fix
     * 25 m away becomes the new reference. This task reads the locations without taking the
     * service lock.
     */
    private TimerTask getTrackerTimerTask(){
        return new TimerTask() {
            public void run() {
                if (storedLocation !=null && newLocation !=null ) {
                    float storedAndNewDistance = storedLocation.distanceTo(newLocation);
                    if (storedAndNewDistance < _distanceFilterValue) {
                        try {
                            SharedPreferences.Editor prefEditor = sharedPreference.edit();
                            // Only this task sets the flag false; the five-second task sets it
                            // back to true when it fires the alarm.
                            prefEditor.putBoolean("isLocationChanged", false);
                            prefEditor.commit();
                        } catch (Exception ex) {
                            SharedPreferences.Editor prefEditor = sharedPreference.edit();
                            prefEditor.putBoolean("isLocationChanged", false);
                            prefEditor.commit();
                        }
                    } else {
                        storedLocation = newLocation;
                    }
                }
            }
        };
    }
    /**
     * commit writes synchronously, so later reads in the same process see the new coordinates.
     */
    private void saveLocationData(String latitude, String longitude) {
        // Update user in SharedPreferences
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        prefEditor.putString("latitude", latitude);
        prefEditor.putString("longitude", longitude);
        prefEditor.commit();
    }
    /**
     * Every five seconds, makes sure a location exists, then fires the alarm when the device is
     * marked unchanged, nothing is buzzing, and motion_alarm_not_buzzed is still true. The
     * defaults treat a missing isLocationChanged as moved and a missing isBuzzing as not buzzing.
     */
    private TimerTask getTimerTask() {
        return new TimerTask() {
            public void run() {
                synchronized (MotionService.this) {
                    // Before any fix arrives, a location is built from the saved coordinates, with
                    // its time left at the default, so the movement check has two locations to
                    // compare.
                    if(newLocation == null){
                        newLocation = new Location(CONSTRUCTED_LOCATION_PROVIDER);
                        newLocation.setLatitude(Double.valueOf(locationLat));
                        newLocation.setLongitude(Double.valueOf(locationLng));
                        storedLocation = newLocation;
                    }
                }
                boolean isLocationChanged = sharedPreference.getBoolean("isLocationChanged",true);
                boolean isBuzzing = sharedPreference.getBoolean("isBuzzing",false);
                boolean notBuzzedYet = sharedPreference.getBoolean("motion_alarm_not_buzzed",true);
                if( !isLocationChanged && !isBuzzing && notBuzzedYet ) {
                    // isLocationChanged and isBuzzing are set back to true before the launch,
                    // which stops the next five-second run from launching the activity again.
                    SharedPreferences.Editor prefEditor = sharedPreference.edit();
                    prefEditor.putBoolean("motion_alarm_triggered",true);
                    prefEditor.putBoolean("isLocationChanged", true);
                    prefEditor.putBoolean("isBuzzing", true);
                    prefEditor.commit();
                    Intent notifyUser = new Intent(getApplicationContext(), StopAlarmActivity.class);
                    notifyUser.putExtra("buzz",true);
                    notifyUser.putExtra("alarm_id",sharedPreference.getString("training_alarm_id",""));
                    notifyUser.putExtra("alarm_is_triggered", "0");
                    notifyUser.putExtra("sound", "Signal");
                    notifyUser.putExtra("notify_alarm_id", 0);
                    notifyUser.putExtra("body","Bevegelses alarmen er utl\u00afst, trykk stopp for \u00c2 utsette alarmen");
                    // NEW_TASK lets the activity start from the application context, and
                    // NO_HISTORY keeps it off the back stack once it is left.
                    notifyUser.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    getApplicationContext().startActivity(notifyUser);
                }
            }
        };
    }
    @Override
    public void onDestroy() {
        // Timers and listeners are released before the running flag is cleared.
        stopGPSRequest();
        IsRunning = false;
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public void stopGPSRequest(){
        // Nulling each timer after cancelling it makes a repeated call skip that step;
        // locationManager itself is kept.
        isTriggered = true;
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        if(trackingTimer != null ){
            trackingTimer.cancel();
            trackingTimer = null;
        }
        if (locationManager != null) {
            if (locationListenerNetwork != null) {
                locationManager.removeUpdates(locationListenerNetwork);
            }
            if(locationListenerGps != null ){
                locationManager.removeUpdates(locationListenerGps);
            }
        }
    }
    /**
     * A missing current best always loses to the new fix. A fix more than a minute newer wins if
     * its implied speed stays under 30 m/s, and a fix more than a minute older always loses.
     * Otherwise accuracy decides: a more accurate fix wins; a newer fix wins if it is not less
     * accurate; a newer fix from the same provider also wins if it is at most 200 m less accurate.
     * Example: a fix 90 s newer and 1800 m away gives 1800/90 = 20, which is under 30, so it is
     * accepted.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > ONE_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -ONE_MINUTES;
        boolean isNewer = timeDelta > 0;
        float distanceDeltaInMeter = currentBestLocation.distanceTo(location);
        // timeDelta/1000 is whole seconds by integer division. The quotient only matters when the
        // fix is more than a minute newer, and then the divisor is at least 60.
        float distanceDeltaInSecond = distanceDeltaInMeter/(timeDelta/1000);
        if (isSignificantlyNewer && ( distanceDeltaInSecond < MAX_DISTANCE_IN_SECONDS )) {
                return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius in metres, so a smaller value is better. The cast truncates toward
        // zero: 12.7 against 12.2 gives 0.5, which becomes 0 and counts as neither more nor less
        // accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > MAX_DISTANCE_IN_TWO_MINUTES;
        boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
    /**
     * Null-safe comparison: two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}

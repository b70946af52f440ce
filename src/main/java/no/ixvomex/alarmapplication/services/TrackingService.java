/*
 * Sends the device position to the alarm server at a configurable rate until the server reports
 * the session done. onStartCommand reads both rates from the tracking-settings preferences, seeds
 * currentBestLocation from saved coordinates, registers one listener and schedules a repeating
 * task. A listener replaces currentBestLocation when isBetterLocation accepts a fix, saves it with
 * its accuracy, and sets _hasLocationChanged. The task sends only while that flag is set, clearing
 * it first. A response with is_done 1 cancels the task and stops the service, and onDestroy then
 * removes the listeners and writes trackingRunning false.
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

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.RestJsonClient;

import org.apache.http.client.utils.URIUtils;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 *
 * This service is to keep track of the user location by sending his/her location to the given server.
 * This service will kill itself automatically whenever the user will confirm his/her safe location from the server.
 *
 */

public class TrackingService extends Service {

    private static final int ONE_MINUTES = 1000 * 60;
    private static final int MAX_DISTANCE_IN_TWO_MINUTES = 200;
    private static final int MAX_DISTANCE_IN_SECONDS = 30;
    /**
     * Created in onCreate; cancelled and nulled in stopGPSRequest.
     */
    private Timer _timer;
    /**
     * Milliseconds between listener updates, from the tracking-limit setting in seconds.
     */
    Long _trackingLimitValue;
    /**
     * Milliseconds between send attempts, from the rate-limit setting in seconds.
     */
    Long _serverRateLimitValue;
    /**
     * Never assigned, so it stays 0 and listener updates are not limited by distance.
     */
    float _distanceFilterValue;
    public static boolean IsRunning = false;
    SharedPreferences sharedPreference;
    /**
     * Pending-send flag: set by the seed and by listeners, and cleared by the timer task. A
     * listener assigns the isBetterLocation result directly, so a rejected fix also clears a
     * pending send.
     */
    private boolean _hasLocationChanged = false;
    LocationManager locationManager;
    public static String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Best fix so far; it first holds a location built from the saved coordinates, with time 0.
     */
    private Location currentBestLocation = null;
    SharedPreferences settings;
    String locationLat = null;
    String locationLng = null;
    /**
     * Outcomes of one send: OK keeps tracking, IS_DONE ends the service, and ERROR covers every
     * failure.
     */
    private enum enumResponseFromServer{
        OK,
        IS_DONE,
        ERROR
    }
    @Override
    public void onCreate() {
        super.onCreate();
        _timer = new Timer();
        // The user-info preferences are opened once here; onStartCommand, the listeners and the
        // send all depend on this.
        sharedPreference = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.prefs_name_user_info), MODE_PRIVATE);
        IsRunning = false;
    }

    //Initilize the GPS_TRACKER
    public  int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        settings = getSharedPreferences(getString(R.string.prefs_tracking_settings), MODE_PRIVATE);
        // The setting is in seconds and defaults to 15; for example, 20 becomes 20000 ms below.
        int iTrackingLimitValue = settings.getInt(getString(R.string.prefs_tracking_settings_tracking_limit), 15);
        locationLat = sharedPreference.getString("latitude", "0");
        locationLng = sharedPreference.getString("longitude", "0");
        // The location is seeded only while none exists, and setting the flag makes the first
        // timer run send the saved position.
        if(currentBestLocation == null){
            currentBestLocation = new Location(CONSTRUCTED_LOCATION_PROVIDER);
            currentBestLocation.setLatitude(Double.valueOf(locationLat));
            currentBestLocation.setLongitude(Double.valueOf(locationLng));
            _hasLocationChanged = true;
        }
        _trackingLimitValue = (long) (iTrackingLimitValue * 1000);
        // Defaults to 30 s, which becomes 30000 ms between send attempts.
        int iServerRateLimitValue = settings.getInt(getString(R.string.prefs_tracking_settings_rate_limit), 30);
        _serverRateLimitValue = (long) (iServerRateLimitValue * 1000);
        if(locationManager == null){
            locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        }
        if(!requestLocationUpdate()){
            Toast.makeText(getApplicationContext(),getString(R.string.no_location_device_available), Toast.LENGTH_LONG).show();
        } else {
            // No initial delay, so the seeded position is sent at once.
            _timer.scheduleAtFixedRate(getTimerTask(), 0, _serverRateLimitValue);
        }
        return START_STICKY;
    }
    /**
     * Returns false only when both providers report disabled; GPS is preferred and only one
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
        public void onLocationChanged(Location location) {
            // Unlike the other service, this listener takes no lock; the flag always takes the
            // result of the latest comparison.
            _hasLocationChanged = isBetterLocation(location, currentBestLocation);
            if(_hasLocationChanged) {
                currentBestLocation = location;
                saveLocationData(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()));
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
                _hasLocationChanged = isBetterLocation(location, currentBestLocation);
            if(_hasLocationChanged) {
                currentBestLocation = location;
                saveLocationData(String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()), String.valueOf(location.getAccuracy()));
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    private void saveLocationData(String latitude, String longitude, String location_accuracy) {
        // Update user in SharedPreferences
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        // All three values are stored as strings; commit writes synchronously.
        prefEditor.putString("latitude", latitude);
        prefEditor.putString("longitude", longitude);
        prefEditor.putString("location_accuracy", location_accuracy);
        prefEditor.commit();
    }

    @Override
    public void onDestroy() {
        stopGPSRequest();
        IsRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Turns the GPS off.
     */
    public void stopGPSRequest(){
        // Cancels sending and records in preferences that tracking stopped. It then removes both
        // listeners and drops the manager, so a later onStartCommand fetches it again.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        SharedPreferences.Editor prefEditor = sharedPreference.edit();
        prefEditor.putBoolean("trackingRunning", false);
        prefEditor.commit();
        // Turn off GPS tracking (if it's on)
        if (locationManager != null) {
            if (locationListenerNetwork != null) {
                locationManager.removeUpdates(locationListenerNetwork);
            }
            if(locationListenerGps != null ){
                locationManager.removeUpdates(locationListenerGps);
            }
            locationManager = null;
        }
    }
    private TimerTask getTimerTask() {
        return new TimerTask() {
            public void run() {
                // The flag is cleared before the network call, so a fix that arrives during the
                // request is sent on the next run. After OK or ERROR the task waits; a failed
                // position is resent only once a newer fix sets the flag again.
                if(_hasLocationChanged){
                    _hasLocationChanged = false;
                    enumResponseFromServer response = sendLocationToServer();
                    if(response==enumResponseFromServer.IS_DONE){
                        this.cancel();
                        // stopSelf leads to onDestroy, which cancels the timer and removes the
                        // listeners.
                        stopSelf();
                    }
                }
            }
        };
    }
    /**
     * Builds the path alarm/AddPositionWithDate/android/110/username/password/country
     * code/longitude/latitude/time, with each part URL-encoded. Longitude comes before latitude.
     */
    private enumResponseFromServer sendLocationToServer(){
        if (currentBestLocation == null) {
            return enumResponseFromServer.ERROR;
        }
        StringBuilder uriPath = new StringBuilder();
        uriPath.append("alarm/AddPositionWithDate/android/110/");
        String username = sharedPreference.getString("username", "");
        String password = sharedPreference.getString("password", "");
        String countryCode = sharedPreference.getString("country_code", "");
        long locationDateInMillis = currentBestLocation.getTime();
        // The seeded location has time 0, so the current time is sent in its place.
        if(locationDateInMillis == 0 ){
            locationDateInMillis = System.currentTimeMillis();
        }
        // Formats the time in UTC, for example "2000-01-01 12:00:00", which contains a space.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String positionDateTime = sdf.format(locationDateInMillis);
        uriPath.append(URLEncoder.encode(username));
        uriPath.append("/");
        // URLEncoder turns spaces into '+', which a path does not treat as a space, so the
        // password and the date swap it for %20.
        uriPath.append(URLEncoder.encode(password).replace("+", "%20"));
        uriPath.append("/");
        uriPath.append(URLEncoder.encode(countryCode));
        uriPath.append("/");
        uriPath.append(URLEncoder.encode(Double.toString(currentBestLocation.getLongitude())));
        uriPath.append("/");
        uriPath.append(URLEncoder.encode(Double.toString(currentBestLocation.getLatitude())));
        uriPath.append("/");
        uriPath.append(URLEncoder.encode(positionDateTime).replace("+", "%20"));
        try {
            // A port of -1 means the default https port; the URI has no query and no fragment.
            final URI uri = URIUtils.createURI(
                    "https",
                    AppConfig.URL_SERVER_ADDRESS,
                    -1,
                    uriPath.toString(),
                    null, null);
            String responseFromServer = RestJsonClient.connect(uri.toString());
            JSONObject json = (JSONObject) JSONValue.parse(responseFromServer);
            // Reading a missing status gives null, but containsKey is checked before oStatus is
            // dereferenced.
            String oStatus = (String) json.get("status");
            if (!json.containsKey("status")) {
               return enumResponseFromServer.ERROR;
            } else if (oStatus.equalsIgnoreCase("bad_request")) {
                return enumResponseFromServer.ERROR;
            } else if (oStatus.equalsIgnoreCase("error_user_name_password")) {
                return enumResponseFromServer.ERROR;
            } else if (oStatus.equalsIgnoreCase("ok")) {
                // is_done is compared by its string form, so a number 1 and a string "1" both
                // count.
                if (json.containsKey("is_done") && json.get("is_done").toString().equals("1")) {
                    return enumResponseFromServer.IS_DONE;
                }else {
                    return enumResponseFromServer.OK;
                }
            } else{
                return enumResponseFromServer.ERROR;
            }
        } catch (URISyntaxException | NullPointerException | JSONException | IOException e) {
            // Every listed failure, including a null parse result, maps to ERROR and the timer
            // keeps running.
            return enumResponseFromServer.ERROR;
        }
    }
    /**
     * Same rules as the movement service: a missing current best loses; a fix more than a minute
     * newer wins below 30 m/s; a fix more than a minute older loses; otherwise accuracy and
     * provider decide.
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
        // Integer seconds as the divisor; it only matters when timeDelta exceeds 60000 ms, so it
        // is then at least 60.
        float distanceDeltaInSecond = distanceDeltaInMeter/(timeDelta/1000);
        if (isSignificantlyNewer && ( distanceDeltaInSecond < MAX_DISTANCE_IN_SECONDS )) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Truncation means accuracy differences under 1 m count as equal.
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

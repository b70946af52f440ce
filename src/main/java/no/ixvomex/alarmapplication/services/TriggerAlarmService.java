/*
 * Repeatedly sends an SOS alarm to the server from a background service until the server accepts
 * it. onStartCommand loads the user preferences and schedules a timer task every 5 seconds; each
 * run builds a request path from the stored values, calls the server and maps the JSON "status" to
 * OK or ERROR. On OK the timer is cancelled, isTriggered is set and the service stops itself; on
 * ERROR nothing changes, so the next tick retries.
 */
package no.ixvomex.alarmapplication.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.RestJsonClient;

import org.apache.http.client.utils.URIUtils;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TriggerAlarmService extends Service {
	private SharedPreferences sharedPreference;
	/**
	 * Shared by the timer task and the stop path; set to null once cancelled after an OK, so
	 * onDestroy skips a second cancel.
	 */
	private Timer _timer;
	/**
	 * Checked at the start of each run, so a tick that fires after an accepted alarm sends no
	 * further request.
	 */
	protected boolean isTriggered = false;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created once per service instance; onStartCommand schedules onto this same timer.
		_timer = new Timer();
	}

	/**
	 * The preferences must be loaded before scheduling, because the first run starts with zero
	 * delay and reads sharedPreference.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Load the stored user info and alarm data
		sharedPreference = getSharedPreferences(getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);

		// kick off our timer to run once each 5 seconds
		_timer.scheduleAtFixedRate(getTimerTask(), 0L, 5000L);

		// If this service is killed after onStartCommand, it will be restarted
		// with START_STICKY
		return START_STICKY;
	}

	/**
	 * java.util.Timer runs each task on its own background thread, so the blocking network call
	 * stays off the main thread.
	 */
	private TimerTask getTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (!isTriggered) {
					//The app should send the SOS alarm to the server each 5 second
					triggerSosALarm();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_timer != null) {
			_timer.cancel();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/*****************************************************************************************************************
	 * Trigger SOS alarm request to server
	 */
	private void triggerSosALarm() {
		// Only OK changes state; ERROR leaves the timer running, so the request repeats 5 seconds
		// later.
		enumResponseFromServer responseFromServer = sendTriggerSosAlarm();
		// Take some action depending on result from the server
		if (responseFromServer == enumResponseFromServer.OK) {

			// When the triggered alarm gets accepted by the server, there is no need to restart the service and this
			// timer can be canceled
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
			// Set after cancelling, so a run already in progress cannot send again once the alarm
			// is accepted.
			isTriggered = true;
			this.stopSelf();

		} else if (responseFromServer == enumResponseFromServer.ERROR) {
			//there is no need to make any changes
		}
	}

	private enumResponseFromServer sendTriggerSosAlarm() {
		URI uriTriggerAlarm = null;
		String uri = null;
		String url = null;

		String protocolVersion = "110";

		// Missing preferences fall back to empty path segments, "0" coordinates, or the literal
		// text "null" for accuracy.
		uri = "alarm/TriggerAlarmWithLocationAccuracy/android/" + protocolVersion + "/"
				+ sharedPreference.getString("username", "") + "/" + sharedPreference.getString("password", "") + "/"
				+ sharedPreference.getString("country_code", "") + "/" + sharedPreference.getString("triggered_alarm_id", "") + "/"
				+ sharedPreference.getString("longitude", "0") + "/" + sharedPreference.getString("latitude", "0") + "/"
				+ sharedPreference.getString("location_accuracy", "null");

		try {
			url = URLEncoder.encode(uri, "UTF-8");
			// URLEncoder encodes slashes and turns spaces into "+"; for example "alarm/a b"
			// becomes "alarm%2Fa+b", then "alarm/a+b", then "alarm/a%20b", keeping the path
			// segments while encoding each value.
			url = url.replace("%2F", "/");
			url = url.replace("+", "%20");
			url = url.replace(":", "%3A");
		} catch (UnsupportedEncodingException e1) {
			return enumResponseFromServer.ERROR;
		}

		try {
			// Port -1 leaves the default port for the https scheme.
			uriTriggerAlarm = URIUtils.createURI("https", AppConfig.URL_SERVER_ADDRESS, -1, url, null, null);
			String json = RestJsonClient.connect(uriTriggerAlarm.toString());
			JSONObject returnJson = (JSONObject) JSONValue.parse(json);
			String status = (String) returnJson.get("status");

			// A reply without "status" returns ERROR here, before the null status is compared.
			if (!returnJson.containsKey("status")) {
				return enumResponseFromServer.ERROR;
			} else if (status.equalsIgnoreCase("bad_request")) {
				//Bad request!
				return enumResponseFromServer.ERROR;
			} else if (status.equalsIgnoreCase("error_user_name_password")) {
				//There is no user defined with that user name and password!
				return enumResponseFromServer.ERROR;
			} else if (status.equalsIgnoreCase("ok")) {
				return enumResponseFromServer.OK;
			}
		} catch (URISyntaxException | NullPointerException | JSONException | IOException e) {
			// Any failure, including a null parse result, counts as ERROR, so the timer retries.
			return enumResponseFromServer.ERROR;
		}
		// Reached for an unrecognised status value.
		return enumResponseFromServer.ERROR;
	}

	private static enum enumResponseFromServer {
		OK, ERROR;
	}
}

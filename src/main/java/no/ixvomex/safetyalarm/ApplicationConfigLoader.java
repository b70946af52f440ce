/*
 * Entry activity that registers this app's settings with AppConfig, then opens the welcome screen
 * and closes itself.
 */
package no.ixvomex.safetyalarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.ixvomex.alarmapplication.activity.WelcomeActivity;
import no.ixvomex.alarmapplication.utils.AppConfig;

public class ApplicationConfigLoader extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the welcome screen is started, so AppConfig already holds these settings.
        AppConfig.InitAppSettings(new AppSettings(getApplicationContext()));

        Intent myIntent = new Intent(this, WelcomeActivity.class);
        startActivity(myIntent);
        finish();
    }
}

/*
 * App-specific settings type that only passes its context to AppSettingsBase.
 */
package no.ixvomex.safetyalarm;

import android.content.Context;

import no.ixvomex.alarmapplication.utils.AppSettingsBase;

public class AppSettings extends AppSettingsBase {
    public AppSettings(Context c) {
        super(c);
    }
}

/*
 * Two start-up checks. The first shows that the launcher opens the welcome screen with its country
 * button, username field and login button. The second changes the installed version code and shows
 * that the request builders put it into their paths after "android/".
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.WelcomeActivity;
import no.ixvomex.alarmapplication.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensWelcomeScreen() {
        // AppRunner.start opens the launcher activity and returns the screen left showing.
        Activity shown = AppRunner.start();

        assertTrue(shown instanceof WelcomeActivity);
        assertEquals(shown.getString(R.string.select_country_code),
                ((Button) shown.findViewById(R.id.button_choose_country)).getText().toString());
        assertTrue(shown.findViewById(R.id.editText_welcomeview_username) instanceof EditText);
        assertTrue(shown.findViewById(R.id.button_login_user) instanceof Button);
    }

    @Test
    public void everyRequestPathCarriesTheInstalledVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version code is changed on the package info that the shadow package manager serves,
        // before the app is started.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 111;
        AppRunner.start();
        // Two different request builders are checked, so the version is not hard-wired into only
        // one of them; both must begin with "android/111/".
        assertTrue(AppConfig.getRegisterKinRequest(app, "Kari", "98765432", "47").startsWith("kin/register/android/111/"));
        assertTrue(AppConfig.getCanDeleteKinRequest(app, "1").startsWith("kin/CanDeleteSponsor/android/111/"));
    }
}

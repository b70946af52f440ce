package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensWelcomeScreen() {
        Activity shown = AppRunner.start();

        assertTrue(shown instanceof WelcomeActivity);
        assertEquals(shown.getString(R.string.select_country_code),
                ((Button) shown.findViewById(R.id.button_choose_country)).getText().toString());
        assertTrue(shown.findViewById(R.id.editText_welcomeview_username) instanceof EditText);
        assertTrue(shown.findViewById(R.id.button_login_user) instanceof Button);
    }
}

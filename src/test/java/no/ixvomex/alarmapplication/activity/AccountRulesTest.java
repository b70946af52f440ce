/*
 * Checks the rules that the account flows depend on. These are the mapping from server statuses
 * and client error codes to dialog ids, the phone-number length check per country, and the order
 * in which the sign-up form reports mistakes.
 */
package no.ixvomex.alarmapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.util.ArrayList;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Country;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.AppDialog;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.Util;
import no.ixvomex.safetyalarm.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account jobs rest on: error dialogs, the phone-number check, sign-up checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void serverStatusesAndClientErrorsMapToTheirDialogs() {
        // statuses and dialogs line up by index. An unknown status such as "something_new" falls
        // back to 14, the same dialog as db_error.
        String[] statuses = {"ok", "error_user_name_password", "bad_request", "error_user_exists", "non_premium",
                "existing_kin", "alarm_bounds", "db_error", "update_needed", "something_new"};
        int[] dialogs = {0, 19, 18, 16, 44, 72, 56, 14, 6, 14};
        for (int i = 0; i < statuses.length; i++) {
            // "ok" has no error mapping, so the success code 1 is passed directly.
            int code = "ok".equals(statuses[i]) ? 1 : ResponsHelper.getErrorMessageFromStatus(statuses[i]);
            assertEquals(statuses[i], dialogs[i], AppDialog.getErrorDialog(code));
        }
        // Client-side codes: bad URL, not JSON, missing field, no push key, I/O, failover.
        int[][] codes = {{-2, 11}, {-3, 12}, {-4, 55}, {-9, 25}, {-16, 40}, {-22, 61}, {-24, 74}};
        for (int[] code : codes) {
            assertEquals(code[1], AppDialog.getErrorDialog(code[0]));
        }
        // A null code gives 6, the same dialog as update_needed.
        assertEquals(6, AppDialog.getErrorDialog(null));
    }

    @Test
    public void phoneNumberNeedsTheCountrysLengthInDigits() {
        AppRunner.start();
        // The real address is put back in finally, so later tests keep it even if getCountries
        // throws.
        String server = AppConfig.URL_SERVER_ADDRESS;
        ArrayList<Country> countries;
        try {
            // No server answers here, so the bundled list is used.
            AppConfig.URL_SERVER_ADDRESS = "localhost:1";
            countries = AppConfig.getCountries(RuntimeEnvironment.getApplication());
        } finally {
            AppConfig.URL_SERVER_ADDRESS = server;
        }
        // The bundled list has Finland at 1, Norway at 2 and Sweden at 3.
        assertEquals("Sweden", countries.get(3).getEnglishName());
        Country norway = countries.get(2);
        // The check returns 0 for a valid number, or the required length otherwise. "9555 000" is
        // eight characters but only seven digits, so it still gives 8.
        assertEquals(0, Util.isValidPhoneNumber(norway, "95550000"));
        assertEquals(8, Util.isValidPhoneNumber(norway, "9555000"));
        assertEquals(8, Util.isValidPhoneNumber(norway, "9555 000"));
        // Finland has no length rule.
        assertEquals(0, Util.isValidPhoneNumber(countries.get(1), "123"));
    }

    @Test
    public void signUpShowsTheFirstMistakesDialog() {
        Activity welcome = AppRunner.start();
        // Dialing code 47 makes the form use Norway's length rule.
        welcome.getSharedPreferences(welcome.getString(R.string.prefs_name_user_info), 0).edit()
                .putString("country_code", "47").commit();
        Activity register = AppRunner.launch(new Intent(welcome, RegisterUserActivity.class));
        AppRunner.waitFor(() -> !shadowOf(register).getDialogById(5).isShowing());

        // The checks run in a fixed order, and each row breaks only the first rule that is not yet
        // satisfied. Passwords of 4 and 10 characters pass the length check, while 3 and 11 give
        // 73. The last row has every field valid, but the helper leaves the box unchecked, so it
        // gives 4.
        assertEquals(7, register(register, "95550000", "95550000", "abcd", ""));
        assertEquals(65, register(register, "123", "123", "abcd", "abcd"));
        assertEquals(69, register(register, "95550000", "95550001", "abcd", "abcd"));
        assertEquals(73, register(register, "95550000", "95550000", "abc", "abc"));
        assertEquals(73, register(register, "95550000", "95550000", "abcdefghijk", "abcdefghijk"));
        assertEquals(70, register(register, "95550000", "95550000", "abcd", "abce"));
        assertEquals(4, register(register, "95550000", "95550000", "abcdefghij", "abcdefghij"));
    }

    /** Fills the form with names and the given phone numbers and passwords; returns the dialog shown. */
    private static int register(Activity register, String mobile, String confirmMobile, String password,
            String confirmPassword) {
        text(register, R.id.editTextFirstName, "Kari");
        text(register, R.id.editTextSurname, "Nordmann");
        text(register, R.id.editTextMobile, mobile);
        text(register, R.id.editTextConfirmMobile, confirmMobile);
        text(register, R.id.editTextPassword, password);
        text(register, R.id.editTextConfirmPassword, confirmPassword);
        ((CheckedTextView) register.findViewById(R.id.checkBoxAcceptConditions)).setChecked(false);
        register.findViewById(R.id.button_register_user).performClick();
        return shadowOf(register).getLastShownDialogId();
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}

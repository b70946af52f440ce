/*
 * Runs the app's account screens under Robolectric: log in, sign up, home, settings, editing the
 * profile and having no network. Screens come from AppRunner, and the steps are view clicks, text
 * typed into EditTexts and presses on dialog buttons. A request is followed by dialogAfter, which
 * polls until the last shown dialog is no longer the progress dialog 5 and returns the next one.
 * Accounts are created through registerOnServer with the app's own request, and results are
 * checked in the user-info and tracking preferences and in started intents. Each test uses its own
 * phone number.
 */
package no.ixvomex.alarmapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpAdView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;


import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.safetyalarm.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, each from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The Robolectric application. It is used for preferences, system services and the queue of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeSendsKnownNumbersToLoginAndNewOnesToSignUp() {
        Activity welcome = startWelcome();
        click(welcome, R.id.button_login_user);
        // With no country chosen, the login button only shows a toast and sends nothing.
        assertEquals(welcome.getString(R.string.error_no_country_selected), ShadowToast.getTextOfLatestToast());

        // The label carries a trailing ") ". A bare "(+4" would also match labels such as "(+45)
        // ".
        chooseCountry(welcome, "(+47) ");
        assertEquals("(+47) Norway", text(welcome, R.id.button_choose_country));
        // Seven digits for a country that needs eight. The error text is formatted with that
        // required length.
        type(welcome, R.id.editText_welcomeview_username, "9555100");
        click(welcome, R.id.button_login_user);
        assertEquals(String.format(welcome.getString(R.string.error_invalid_phone_number), 8),
                ShadowToast.getTextOfLatestToast());

        // A request that fails shows its error dialog (a failover network gives 61).
        type(welcome, R.id.editText_welcomeview_username, "95551001");
        network().getActiveNetworkInfo().setFailover(true);
        click(welcome, R.id.button_login_user);
        assertEquals(61, dialogAfter(welcome));
        // Turned off again so the next click reaches the server.
        network().getActiveNetworkInfo().setFailover(false);

        // The number was never registered, so the dialog comes first and then the sign-up screen
        // is started.
        click(welcome, R.id.button_login_user);
        assertEquals(68, dialogAfter(welcome));
        assertTrue(AppRunner.launchStarted() instanceof RegisterUserActivity);

        // This number is registered first, so the same button leads to the login screen.
        registerOnServer("47", "95551002");
        type(welcome, R.id.editText_welcomeview_username, "95551002");
        click(welcome, R.id.button_login_user);
        assertEquals(67, dialogAfter(welcome));
        assertTrue(AppRunner.launchStarted() instanceof LoginActivity);
    }

    @Test
    public void countryButtonWaitsForTheCountryList() {
        AppRunner.start();
        CountDownLatch hold = AppRunner.holdBackgroundTasks();
        // The screen is launched while background tasks are held, so the country list cannot have
        // arrived when the button is tapped.
        Activity welcome = AppRunner.launch(new Intent(app, WelcomeActivity.class));
        // A tap while the list is still loading does nothing.
        click(welcome, R.id.button_choose_country);
        // After the release the list can load, and the same button then opens the country picker.
        AppRunner.releaseBackgroundTasks(hold);
        chooseCountry(welcome, "(+47) ");
        assertEquals("(+47) Norway", text(welcome, R.id.button_choose_country));
    }

    @Test
    public void signUpWithAcceptedTermsRegistersAndOpensLogin() {
        // An unregistered number opens sign-up. 95552002 is registered separately so that the
        // first attempt hits an existing user.
        Activity register = enter("47", "95552001");
        registerOnServer("47", "95552002");
        // Waits for the sign-up screen's own progress dialog 5 to close before the form is filled.
        AppRunner.waitFor(() -> !shadowOf(register).getDialogById(5).isShowing());
        // The number typed on the welcome screen is carried into the mobile field.
        assertEquals("95552001", text(register, R.id.editTextMobile));
        type(register, R.id.editTextFirstName, "Kari");
        type(register, R.id.editTextSurname, "Nordmann");
        type(register, R.id.editTextPassword, AppRunner.PASSWORD);
        type(register, R.id.editTextConfirmPassword, AppRunner.PASSWORD);

        // Reject leaves the box unchecked and accept checks it. Accept comes last so the box stays
        // checked for the registration below.
        assertFalse(readTerms(register, R.id.button_reject));
        assertTrue(readTerms(register, R.id.button_accept));

        type(register, R.id.editTextMobile, "95552002");
        type(register, R.id.editTextConfirmMobile, "95552002");
        click(register, R.id.button_register_user);
        // 16 is the dialog that AccountRulesTest maps from status error_user_exists.
        assertEquals(16, dialogAfter(register));

        type(register, R.id.editTextMobile, "95552001");
        type(register, R.id.editTextConfirmMobile, "95552001");
        click(register, R.id.button_register_user);
        assertEquals(46, dialogAfter(register));
        // A successful sign-up also stores the names locally.
        assertEquals("Kari", userInfo().getString("firstname", null));
        assertEquals("Nordmann", userInfo().getString("lastname", null));
        press(shadowOf(register).getDialogById(46), AlertDialog.BUTTON_NEUTRAL);
        Activity login = AppRunner.launchStarted();
        assertTrue(login instanceof LoginActivity);
        // The login screen opens with the password from sign-up already filled in.
        assertEquals(AppRunner.PASSWORD, text(login, R.id.editPassword));
    }

    @Test
    public void logInWithPasswordOpensHome() {
        Activity login = enter("45", "95553001", true);
        // The number is shown with its dialing code, here "+45 95553001".
        assertEquals("+45 95553001", text(login, R.id.username_textView));
        // An empty password only shows a toast, with no request and no dialog.
        type(login, R.id.editPassword, "");
        click(login, R.id.button_login_user_login);
        assertEquals(login.getString(R.string.empty_username_and_or_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.editPassword, "wrong1");
        click(login, R.id.button_login_user_login);
        // 19 is the dialog mapped from status error_user_name_password.
        assertEquals(19, dialogAfter(login));

        type(login, R.id.editPassword, AppRunner.PASSWORD);
        click(login, R.id.button_login_user_login);
        // 0 is the dialog for status "ok".
        assertEquals(0, dialogAfter(login));
        Activity home = AppRunner.launchStarted();
        assertTrue(home instanceof HomeActivity);
        // The partner tab is for Norwegian numbers only.
        assertEquals(View.GONE, home.findViewById(R.id.action_vitus).getVisibility());
    }

    @Test
    public void forgotPasswordSendsOneBySms() {
        Activity login = enter("47", "95554001", true);
        click(login, R.id.button_user_forgot_password);
        assertEquals(28, dialogAfter(login));
    }

    @Test
    public void laterStartLogsInByItself() {
        Activity login = enter("47", "95555001", true);
        type(login, R.id.editPassword, AppRunner.PASSWORD);
        click(login, R.id.button_login_user_login);
        // The returned id is not needed; the call only waits for the login request.
        dialogAfter(login);
        assertTrue(AppRunner.launchStarted() instanceof HomeActivity);
        // Logging in once is enough for the next start to reach home without typing.
        assertTrue(restart() instanceof HomeActivity);
    }

    @Test
    public void homeOpensItsAlarmsPendingMessageAndBars() {
        Activity home = AppRunner.startLoggedIn("95556001");
        // The buttons and alarms arrays line up by index, as do tabs and screens below. Each click
        // is checked against its own started intent, in order.
        int[] buttons = {R.id.button_dashboard_sos_alarm, R.id.button_dashboard_alarm, R.id.button_dashboard_workout};
        Class<?>[] alarms = {SosAlarm.class, MyAlarm.class, MyWorkoutAlarm.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            assertStarted(alarms[i]);
        }
        // Unlike the +45 login above, the partner tab is shown for this account.
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_vitus).getVisibility());
        int[] tabs = {R.id.action_home, R.id.action_guardians, R.id.action_vitus, R.id.action_statuslist, R.id.action_pref};
        Class<?>[] screens = {HomeActivity.class, ListKinsActivity.class, VitusActivity.class,
                StatusListAlarmInfo.class, SettingsActivity.class};
        // Keeps the intent of the last tab, SettingsActivity, to launch it at 393.
        Intent started = null;
        for (int i = 0; i < tabs.length; i++) {
            click(home, tabs[i]);
            started = assertStarted(screens[i]);
        }
        // Switching tabs finishes the home screen.
        assertTrue(home.isFinishing());

        Activity settings = AppRunner.launch(started);
        int[] titleBar = {R.id.action_findposition, R.id.action_training, R.id.action_status};
        Class<?>[] targets = {MyAlarm.class, MyWorkoutAlarm.class, StatusListAlarmInfo.class};
        for (int i = 0; i < titleBar.length; i++) {
            click(settings, titleBar[i]);
            assertStarted(targets[i]);
        }

        // The pending-notification extras make home show an alert with the message.
        AppRunner.launch(new Intent(app, HomeActivity.class).putExtra("pending_notification_title", "Guardian")
                .putExtra("pending_notification", "Kari accepted"));
        assertEquals("Kari accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void settingsStoreTrackingChoicesAndOpenMailAndInformation() {
        Activity settings = settings("95557001");
        SharedPreferences tracking = app.getSharedPreferences(app.getString(R.string.prefs_tracking_settings), 0);
        click(settings, R.id.radioHighRes);
        // The mode is stored under a key with the same string as the preferences file name. High
        // resolution stores mode 1 and a distance filter of 10.
        assertEquals(1, tracking.getInt(app.getString(R.string.prefs_tracking_settings), -1));
        assertEquals(10, tracking.getInt(app.getString(R.string.prefs_tracking_settings_distance_filter), -1));
        assertEquals("10 m", text(settings, R.id.textViewDistanceFilter));
        assertEquals("10 s", text(settings, R.id.textViewTrackingLimit));

        click(settings, R.id.radioBattery);
        assertEquals(0, tracking.getInt(app.getString(R.string.prefs_tracking_settings), -1));
        assertEquals(60, tracking.getInt(app.getString(R.string.prefs_tracking_settings_tracking_limit), -1));
        assertEquals(180, tracking.getInt(app.getString(R.string.prefs_tracking_settings_rate_limit), -1));
        // Limits are stored in seconds. 60 is shown as "1 m" and 180 as "3 m", while 10 and 15 are
        // shown in seconds.
        assertEquals("1 m", text(settings, R.id.textViewTrackingLimit));
        assertEquals("3 m", text(settings, R.id.textViewRateLimit));

        SeekBar rate = settings.findViewById(R.id.seekBarRateLimit);
        rate.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so the test calls it directly to make the
        // screen save. Slider step 2 gives mode 2 and a rate of 15 s.
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals(2, tracking.getInt(app.getString(R.string.prefs_tracking_settings), -1));
        assertEquals(15, tracking.getInt(app.getString(R.string.prefs_tracking_settings_rate_limit), -1));
        assertEquals(2, tracking.getInt(app.getString(R.string.prefs_tracking_settings_rate_limit_seekbar_value), -1));
        assertEquals("15 s", text(settings, R.id.textViewRateLimit));

        LinearLayout root = settings.findViewById(R.id.content_import);
        // The banner, when there is one, is the last child of content_import.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof DfpAdView);
        // A profile whose ads_should_display is "0" gets no banner.
        app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), 0).edit().putString("ads_should_display", "0").commit();
        LinearLayout noAds = AppRunner.launch(new Intent(app, SettingsActivity.class)).findViewById(R.id.content_import);
        assertFalse(noAds.getChildAt(noAds.getChildCount() - 1) instanceof DfpAdView);

        click(settings, R.id.button_send_email);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is the ACTION_SEND intent wrapped inside the chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(AppConfig.IXVOMEX_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(settings, R.id.button_see_information);
        assertStarted(InformationActivity.class);
    }

    @Test
    public void settingsBannerRotatesAgainAfterAPause() {
        HomeActivity home = AppRunner.startLoggedIn("95557002");
        // A profile whose banner turns every 10 s.
        userInfo().edit().putString("ads_rotation_speed", "10").commit();
        click(home, R.id.action_pref);
        // Built with a controller so that the test can drive pause and resume itself.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        LinearLayout root = settings.get().findViewById(R.id.content_import);
        // A one-element array lets the anonymous listener count loads. It is attached after setup,
        // so earlier loads are not counted.
        int[] loads = {0};
        ((DfpAdView) root.getChildAt(root.getChildCount() - 1)).setAdListener(new AdListener() {
            public void onReceiveAd(Ad ad) { loads[0]++; }
            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) { }
            public void onPresentScreen(Ad ad) { }
            public void onDismissScreen(Ad ad) { }
            public void onLeaveApplication(Ad ad) { }
        });
        settings.pause().resume();
        // Advancing the main looper by the 10 s rotation speed should give exactly one load after
        // the resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, loads[0]);
    }

    @Test
    public void editNameStoresTheNewNames() {
        Activity edit = editUserInfo("95558001");
        assertEquals("Ola", text(edit, R.id.editTextFirstName));
        // A first name of only a space counts as empty and gives dialog 47.
        type(edit, R.id.editTextFirstName, " ");
        click(edit, R.id.button_save_user_info);
        assertEquals(47, dialogAfter(edit));

        type(edit, R.id.editTextFirstName, "Per");
        type(edit, R.id.editTextSurname, "Hansen");
        click(edit, R.id.button_save_user_info);
        assertEquals(0, dialogAfter(edit));
        assertEquals(edit.getString(R.string.user_has_been_updated),
                shadowOf((AlertDialog) shadowOf(edit).getDialogById(0)).getMessage());
        // The local name is cleared, so the check below can only pass if the next login fetches
        // the names from the server.
        userInfo().edit().putString("firstname", "").commit();
        // The next login reads the names back from the server.
        restart();
        AppRunner.waitFor(() -> "Per".equals(userInfo().getString("firstname", "")));
        assertEquals("Hansen", userInfo().getString("lastname", ""));
    }

    @Test
    public void changedPasswordIsStoredAndLogsInNextTime() {
        Activity edit = editUserInfo("95559001");
        click(edit, R.id.button_change_user_password);
        // Dialog 33 holds an EditText as its view. The same object is filled again after the
        // second click, so the test relies on the screen reusing dialog 33.
        AlertDialog dialog = (AlertDialog) shadowOf(edit).getDialogById(33);
        ((EditText) shadowOf(dialog).getView()).setText("newpass1");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(35, dialogAfter(edit));
        assertEquals("newpass1", userInfo().getString("password", null));
        // A second change on the same screen is stored as well.
        press(shadowOf(edit).getDialogById(35), AlertDialog.BUTTON_NEUTRAL);
        click(edit, R.id.button_change_user_password);
        ((EditText) shadowOf(dialog).getView()).setText("newpass2");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(35, dialogAfter(edit));
        assertEquals("newpass2", userInfo().getString("password", null));

        // The stored new password is what the automatic login uses.
        assertTrue(restart() instanceof HomeActivity);
    }

    @Test
    public void logOutReturnsToWelcomeWithoutLoggingInAgain() {
        Activity edit = editUserInfo("95550101");
        click(edit, R.id.button_logout_user);
        // Logging out clears login_user, which the next start reads.
        assertFalse(userInfo().getBoolean("login_user", true));
        assertTrue(edit.isFinishing());
        Activity welcome = AppRunner.launchStarted();
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(welcome.findViewById(R.id.button_login_user).isShown());

        // The next start shows the welcome screen instead of logging in.
        assertTrue(AppRunner.start().findViewById(R.id.button_login_user).isShown());
    }

    @Test
    public void withoutNetworkScreensShowDialog10() {
        // With no active network, every screen below shows dialog 10, either on start or on its
        // button.
        shadowOf(network()).setActiveNetworkInfo(null);
        Activity welcome = AppRunner.start();
        assertTrue(shadowOf(welcome).getDialogById(10).isShowing());
        Activity login = AppRunner.launch(new Intent(app, LoginActivity.class));
        type(login, R.id.editPassword, AppRunner.PASSWORD);
        click(login, R.id.button_login_user_login);
        assertEquals(10, (int) shadowOf(login).getLastShownDialogId());
        Activity register = AppRunner.launch(new Intent(app, RegisterUserActivity.class));
        click(register, R.id.button_register_user);
        assertEquals(10, (int) shadowOf(register).getLastShownDialogId());
        Activity home = AppRunner.launch(new Intent(app, HomeActivity.class));
        assertTrue(shadowOf(home).getDialogById(10).isShowing());
    }

    // ---- a user's steps ----

    private Activity startWelcome() {
        // Returns only after the welcome screen's progress dialog 5 has closed.
        Activity welcome = AppRunner.start();
        AppRunner.waitFor(() -> !shadowOf(welcome).getDialogById(5).isShowing());
        return welcome;
    }

    /** Starts the app again; returns the screen it leads to, after an automatic login if any. */
    private static Activity restart() {
        Activity shown = AppRunner.start();
        // A welcome screen without a login button is logging in by itself. The test waits for that
        // request and then takes the screen it started.
        if (shown instanceof WelcomeActivity && shown.findViewById(R.id.button_login_user) == null) {
            dialogAfter(shown);
            shown = AppRunner.launchStarted();
        }
        return shown;
    }

    /** Picks the country whose label starts with the given text. */
    private static void chooseCountry(Activity welcome, String label) {
        click(welcome, R.id.button_choose_country);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // There is no break, so every matching item is clicked. The ") " suffix keeps that to one
        // item.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    /** Types the number on the welcome screen and continues; returns the screen that opens. */
    private Activity enter(String dialingCode, String phone) {
        return enter(dialingCode, phone, false);
    }

    private Activity enter(String dialingCode, String phone, boolean registered) {
        Activity welcome = startWelcome();
        if (registered) {
            // When registered is true, the number exists on the server before it is typed, so the
            // welcome screen leads to login instead of sign-up.
            registerOnServer(dialingCode, phone);
        }
        chooseCountry(welcome, "(+" + dialingCode + ") ");
        type(welcome, R.id.editText_welcomeview_username, phone);
        click(welcome, R.id.button_login_user);
        dialogAfter(welcome);
        return AppRunner.launchStarted();
    }

    /**
     * Each step takes the activity that the previous click started: home, then settings, then the
     * profile editor.
     */
    private Activity settings(String phone) {
        click(AppRunner.startLoggedIn(phone), R.id.action_pref);
        return AppRunner.launchStarted();
    }

    private Activity editUserInfo(String phone) {
        click(settings(phone), R.id.button_change_user_info);
        return AppRunner.launchStarted();
    }

    /** Opens the terms, presses accept or reject, and hands the result back; returns the box. */
    private static boolean readTerms(Activity register, int button) {
        click(register, R.id.button_show_conditions);
        Activity terms = AppRunner.launchStarted();
        assertEquals(AppConfig.URL_EULA, shadowOf((WebView) terms.findViewById(R.id.webview_main)).getLastLoadedUrl());
        click(terms, button);
        assertTrue(terms.isFinishing());
        shadowOf(register).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), null);
        return ((CheckedTextView) register.findViewById(R.id.checkBoxAcceptConditions)).isChecked();
    }

    /** Signs the user up through the app's own request, as another phone would. */
    private void registerOnServer(String dialingCode, String phone) {
        try {
            // Slash-separated fields, with the given name, phone, dialing code and the shared test
            // password in place.
            String path = AppConfig.getShortRegisterRequest("Ola/Nordmann/" + phone + "/" + dialingCode + "/"
                    + AppRunner.PASSWORD + "/android/en/en_US/3600/" + app.getString(R.string.app_name));
            // 1 is the code the rules test uses for status "ok". Any exception is rethrown as an
            // AssertionError so that the test fails.
            assertEquals(1, (int) ResponsHelper.getStatusRequest(app, AppConfig.getUri(path), "RegisterUserActivity"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the request running behind the progress dialog; returns the dialog shown after it. */
    private static int dialogAfter(Activity activity) {
        // Any id other than 5 ends the wait, including the dialog that was already showing before
        // the request.
        AppRunner.waitFor(() -> shadowOf(activity).getLastShownDialogId() != 5);
        return shadowOf(activity).getLastShownDialogId();
    }

    private Intent assertStarted(Class<?> screen) {
        // Takes the next started intent off the queue, so the checks must run in the same order as
        // the starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ConnectivityManager network() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private SharedPreferences userInfo() {
        return app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), 0);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void press(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Runs the work that the button posted to the main thread before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

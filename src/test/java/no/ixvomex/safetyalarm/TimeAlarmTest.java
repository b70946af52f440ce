/*
 * Drives the app's time-alarm screens under Robolectric: the home dashboard, the alarm list, the
 * registration form and the ringing screen. It checks both what the views show and what the
 * server's alarm list holds afterwards. Each test logs in with its own number and seeds guardians
 * and alarms through the same request helpers the app uses. It then clicks views and waits on the
 * main looper or the loading dialog before asserting. The geocoder shadow and the media setup
 * apply to every test: each position maps to one fixed address, and every media player the app
 * creates is collected so tests can check which sound asset it plays.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.PushService;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.activity.MyAlarm;
import no.ixvomex.alarmapplication.activity.RegisterAlarm;
import no.ixvomex.alarmapplication.activity.StopAlarmActivity;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The time alarms from the user's side: list, create, edit, switch off, delete, and the ringing alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimeAlarmTest.KnownPlaces.class)
public class TimeAlarmTest {

    /** The geocoder service: every position is at one known street address. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Ignores the coordinates and maxResults and always returns a one-element list. Every
         * reverse lookup the form makes therefore fills in the same address line, which the
         * creation test waits for and later finds stored with a trailing space.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Karl Johans gate 1");
            return Arrays.asList(address);
        }
    }

    /**
     * Static, so an asset's start offset is read once per name and reused by later tests in the
     * same run.
     */
    private static final Map<String, Long> OFFSETS = new HashMap<>();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the create listener. JUnit makes a new instance per test, so
     * index 0 is the first player made in the current test (the sound picker's preview) and the
     * last index is the newest (the ringing screen's).
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The sound assets get media info, each told apart by its place in the app's package. */
    @Before
    public void giveTheSoundsMediaInfo() throws IOException {
        // Asset file descriptors carry no path, so each descriptor source is named by its start
        // offset alone. sound() builds the same string, which makes a player opened on an asset
        // compare equal to the expected DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        for (String name : new String[] {"Alarm 1", "Alarm 2", "Alarm 3", "Signal"}) {
            // A 500 ms duration with no preparation delay lets the shadow players prepare at once
            // and report really playing for these four sources.
            ShadowMediaPlayer.addMediaInfo(sound(name), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // Runs for every MediaPlayer created during the test, including those inside the
        // activities under test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Opens the asset only the first time a name is seen, to learn where it starts in the package;
     * later calls just format the cached offset. An unknown name makes openFd throw IOException.
     */
    private DataSource sound(String name) throws IOException {
        if (!OFFSETS.containsKey(name)) {
            OFFSETS.put(name, app.getAssets().openFd("alarmsounds/" + name + ".ogg").getStartOffset());
        }
        return DataSource.toDataSource("asset at " + OFFSETS.get(name));
    }

    /**
     * Rows show the time without seconds, and the checkbox mirrors the stored on flag: "1" ticked,
     * "0" not.
     */
    @Test
    public void homesAlarmButtonListsTheAlarmsWithTimeAndState() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070001");
        int kin = AppRunner.addAcceptedKin("Ann", "41070001");
        addAlarm("07:30:00", "1", kin);
        addAlarm("21:05:00", "0", kin);

        // openMyAlarm returns only after the loading dialog has gone, so the adapter already holds
        // both alarms.
        ListView list = openMyAlarm(home).findViewById(R.id.list_view_alarms);

        // Filtering on list_text keeps only alarm rows, leaving out any header or footer child.
        List<View> rows = rows(list, R.id.list_text);
        assertEquals(2, rows.size());
        assertEquals("Goes off 07:30", text(rows.get(0), R.id.list_text));
        assertTrue(((CheckBox) rows.get(0).findViewById(R.id.list_checkbox_activate)).isChecked());
        assertEquals("Goes off 21:05", text(rows.get(1), R.id.list_text));
        assertFalse(((CheckBox) rows.get(1).findViewById(R.id.list_checkbox_activate)).isChecked());
    }

    @Test
    public void theFooterButtonCreatesAnAlarmWithTimeSoundGuardiansWarningsCommentAndPlace() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070002");
        AppRunner.addAcceptedKin("Ann", "41070002");
        AppRunner.addAcceptedKin("Bo", "41070003");
        // Registered but never accepted, so this one is expected to stay out of the form's list:
        // three guardians exist, yet the test waits for two rows.
        guardian("Cy", "41070004");
        MyAlarm myAlarm = openMyAlarm(home);

        myAlarm.findViewById(R.id.button_action).performClick();
        RegisterAlarm register = (RegisterAlarm) AppRunner.launchStarted();
        // Opening the form shows the time picker at once; 00:00 is picked because it has always
        // passed today, which is checked against the stored date below.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("00:00", text(register, R.id.textview_alarm_title_time));
        ListView kins = register.findViewById(R.id.register_alarm_listview_choose_kin);
        // Guardians load in the background, so the rows are read only after both accepted ones are
        // drawn.
        AppRunner.waitFor(() -> rows(kins, R.id.list_text_name).size() == 2);

        register.findViewById(R.id.button_choose_sound).performClick();
        AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second sound; tapping it starts a preview, which is the first player this
        // test creates.
        shadowOf(sounds).clickOnItem(1);
        assertEquals(sound("Alarm 2"), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());
        sounds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Alarm 2", text(register, R.id.button_choose_sound));

        // Each check on sending, in turn: a guardian, a comment, a place, a stored position
        register.findViewById(R.id.button_send_request).performClick();
        // The send checks run in a fixed order, so each assertion below proves the previous check
        // has passed.
        assertEquals(app.getString(R.string.error_message_set_alarm_at_least_one_kin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Ticks the second accepted guardian; the saved alarm later holds exactly that one.
        rows(kins, R.id.list_text_name).get(1).findViewById(R.id.list_text_name).performClick();
        register.findViewById(R.id.button_send_request).performClick();
        assertEquals(app.getString(R.string.time_alarm_message_empty), ShadowToast.getTextOfLatestToast());
        // The field is clicked before typing and the done button confirms it, the same path a user
        // takes to enter the comment.
        register.findViewById(R.id.edittext_info_to_kins).performClick();
        ((EditText) register.findViewById(R.id.edittext_info_to_kins)).setText("Call me");
        register.findViewById(R.id.button_message_done).performClick();
        // Ticking this is why the stored turned-off warning flag is "1".
        register.findViewById(R.id.checkbox_WarnKinsWhenTurningOffAlarm).performClick();
        register.findViewById(R.id.button_send_request).performClick();
        assertEquals(app.getString(R.string.time_alarm_location_empty), ShadowToast.getTextOfLatestToast());

        // The search started when the guardians were loaded ends without a fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With no listener left, nothing is searching when the next send runs.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        ((EditText) register.findViewById(R.id.edittext_where_am_i)).setText("Office");
        register.findViewById(R.id.button_send_request).performClick();
        // A typed place without a stored position fails with this error prefix, and the send
        // starts a new search, which is why exactly one listener is registered.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Det oppstod en feil"));
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners().size());

        // The GPS button finds the position, fills in its address and shows it on the map
        register.findViewById(R.id.button_gps_postion).performClick();
        // The fix reaches the listener the GPS button registered; the geocoder shadow then
        // supplies the address that replaces the typed place.
        shadowOf(locationManager()).simulateLocation(CurrentLocationTest.fix(59.91, 10.75));
        AppRunner.waitFor(() -> text(register, R.id.edittext_where_am_i).equals("Karl Johans gate 1"));
        WebView map = register.findViewById(R.id.mapview);
        // The map is moved by loading a JavaScript call carrying the fix's coordinates.
        assertEquals("javascript:showLocationByLatLon(59.91,10.75);", shadowOf(map).getLastLoadedUrl());

        register.findViewById(R.id.button_send_request).performClick();
        // The form finishes only after the save succeeds, so the reload below sees the new alarm.
        AppRunner.waitFor(register::isFinishing);
        Alarm alarm = reloaded(myAlarm).get(0);
        // Stored as date plus time with seconds; e.g. 00:00 chosen today is saved as tomorrow's
        // date followed by 00:00:00.
        assertEquals("a time already past today goes off tomorrow", LocalDate.now().plusDays(1) + " 00:00:00", alarm.getAlarmTime());
        assertEquals("1", alarm.getIsOn());
        assertEquals("Alarm 2", alarm.getAlarmSoundName());
        // Comment and place come back with one trailing space each.
        assertEquals("Call me ", alarm.getCommentText());
        assertEquals("Karl Johans gate 1 ", alarm.getLocationText());
        assertEquals("59.91", alarm.getLatitude());
        assertEquals("10.75", alarm.getLongitude());
        assertEquals("1", alarm.getWarnKinsWhenAlarmIsSet());
        assertEquals("1", alarm.getWarnKinsWhenAlarmIsTurnedOff());
        assertEquals(1, alarm.getKins().size());
        assertEquals("Bo", alarm.getKins().get(0).getName());
    }

    @Test
    public void tickingASwitchedOffAlarmEditsItAndSwitchesItOn() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070003");
        int kin = AppRunner.addAcceptedKin("Ann", "41070005");
        // The stored position, not the form, is where the saved latitude checked below comes from.
        location("59.91", "10.75");
        addAlarm("07:30:00", "0", kin);
        MyAlarm myAlarm = openMyAlarm(home);

        rows(myAlarm.findViewById(R.id.list_view_alarms), R.id.list_text).get(0).findViewById(R.id.list_checkbox_activate).performClick();
        RegisterAlarm register = (RegisterAlarm) AppRunner.launchStarted();
        ListView kins = register.findViewById(R.id.register_alarm_listview_choose_kin);
        AppRunner.waitFor(() -> rows(kins, R.id.list_text_name).size() == 1);
        // The alarm's own guardian arrives pre-ticked when the form opens for an existing alarm.
        assertTrue(((CheckedTextView) rows(kins, R.id.list_text_name).get(0).findViewById(R.id.list_text_name)).isChecked());
        // Unticked, Ann stays so when the list draws her row again, and the alarm needs a guardian
        rows(kins, R.id.list_text_name).get(0).findViewById(R.id.list_text_name).performClick();
        // A fresh row, built with no recycled view at the first data position past the headers,
        // shows whether the untick lives in the data and not only in the drawn view.
        assertFalse(((CheckedTextView) kins.getAdapter().getView(kins.getHeaderViewsCount(), null, kins)
                .findViewById(R.id.list_text_name)).isChecked());
        register.findViewById(R.id.button_send_request).performClick();
        assertEquals(app.getString(R.string.error_message_set_alarm_at_least_one_kin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        rows(kins, R.id.list_text_name).get(0).findViewById(R.id.list_text_name).performClick();
        // The form is filled from the stored alarm: comment, sound and time; the title is trimmed
        // because its text may be padded.
        assertEquals("Sleeping", text(register, R.id.edittext_info_to_kins));
        assertEquals("Alarm 3", text(register, R.id.button_choose_sound));
        assertEquals("07:30", text(register, R.id.textview_alarm_title_time).trim());
        ((EditText) register.findViewById(R.id.edittext_info_to_kins)).setText("Out running");
        register.findViewById(R.id.button_send_request).performClick();
        AppRunner.waitFor(register::isFinishing);

        Alarm alarm = reloaded(myAlarm).get(0);
        assertEquals("1", alarm.getIsOn());
        assertEquals("Out running ", alarm.getCommentText());
        assertEquals("Alarm 3", alarm.getAlarmSoundName());
        assertEquals("59.91", alarm.getLatitude());
        assertEquals("Ann", alarm.getKins().get(0).getName());
        // The list row is ticked once reloaded() has resumed the list screen and reread the
        // alarms.
        assertTrue(((CheckBox) rows(myAlarm.findViewById(R.id.list_view_alarms), R.id.list_text).get(0)
                .findViewById(R.id.list_checkbox_activate)).isChecked());
    }

    @Test
    public void untickingASwitchedOnAlarmSwitchesItOff() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070004");
        addAlarm("07:30:00", "1", AppRunner.addAcceptedKin("Ann", "41070006"));
        MyAlarm myAlarm = openMyAlarm(home);
        ListView list = myAlarm.findViewById(R.id.list_view_alarms);

        rows(list, R.id.list_text).get(0).findViewById(R.id.list_checkbox_activate).performClick();

        // Switching off goes straight to the server without opening the form, so the test waits on
        // the shared adapter's item before checking the row and the server copy.
        AppRunner.waitFor(() -> "0".equals(MyAlarm.alarmsAdapter.getItem(0).getIsOn()));
        assertFalse(((CheckBox) rows(list, R.id.list_text).get(0).findViewById(R.id.list_checkbox_activate)).isChecked());
        assertEquals("0", alarms().get(0).getIsOn());
    }

    @Test
    public void theRowsDeleteButtonRemovesTheAlarmAfterConfirming() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070005");
        int kin = AppRunner.addAcceptedKin("Ann", "41070007");
        addAlarm("07:30:00", "1", kin);
        addAlarm("08:00:00", "1", kin);
        MyAlarm myAlarm = openMyAlarm(home);
        ListView list = myAlarm.findViewById(R.id.list_view_alarms);

        rows(list, R.id.list_text).get(0).findViewById(R.id.list_button_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alarm_remove), shadowOf(confirm).getTitle());
        // The neutral button is the confirm action of this dialog.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        AppRunner.waitFor(() -> rows(list, R.id.list_text).size() == 1);
        assertEquals("Goes off 08:00", text(rows(list, R.id.list_text).get(0), R.id.list_text));
        assertEquals(app.getString(R.string.alarm_deleted), ShadowToast.getTextOfLatestToast());
        // The server keeps only the second alarm, matching the one row left.
        assertEquals(1, alarms().size());
    }

    @Test
    public void anAlarmMessageRingsUntilStoppedThenTheAlarmIsOffAndHomeShows() throws Exception {
        AppRunner.startLoggedIn("91070006");
        addAlarm("07:30:00", "1", AppRunner.addAcceptedKin("Ann", "41070008"));
        String id = alarms().get(0).getAlarmId();

        Bundle message = new Bundle();
        message.putString("alarm_id", id);
        // Passed exactly as the delivered message would carry it; the ringing screen reads the
        // same keys.
        message.putString("alarm_is_triggered", "0");
        message.putString("sound", "Alarm 3");
        message.putString("body", "Time alarm 07:30");
        PushService.deliver(app, message);
        // Idling runs what the delivery posted to the main thread, which is what starts the
        // ringing screen.
        shadowOf(Looper.getMainLooper()).idle();
        StopAlarmActivity ringing = (StopAlarmActivity) AppRunner.launchStarted();

        // The newest player is the one the ringing screen started.
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(sound("Alarm 3"), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        ringing.findViewById(R.id.button_stop_alarm).performClick();
        // Stopping talks to the server first, so the test waits until the dialog showing the
        // deactivated text is the latest one.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.alarm_deactivated_text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertFalse(player.isReallyPlaying());
        assertEquals("0", alarms().get(0).getIsOn());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog leads to the home screen, which the idle lets start.
        assertTrue(AppRunner.launchStarted() instanceof HomeActivity);
    }

    @Test
    public void backOnANewAlarmsFormAfterTickingAGuardianNoneIsTicked() throws Exception {
        Activity home = AppRunner.startLoggedIn("91070007");
        AppRunner.addAcceptedKin("Ann", "41070010");
        openMyAlarm(home).findViewById(R.id.button_action).performClick();
        RegisterAlarm register = (RegisterAlarm) AppRunner.launchStarted();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView kins = register.findViewById(R.id.register_alarm_listview_choose_kin);
        AppRunner.waitFor(() -> rows(kins, R.id.list_text_name).size() == 1);
        rows(kins, R.id.list_text_name).get(0).findViewById(R.id.list_text_name).performClick();

        // Pausing and resuming the form stands for leaving it and coming back; on resume it shows
        // the time picker again and reloads the guardians.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(register);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(register);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loading check stops this from passing on the old list before the reload has run.
        AppRunner.waitFor(() -> !loading() && rows(kins, R.id.list_text_name).size() == 1);
        register.findViewById(R.id.button_send_request).performClick();
        // The earlier tick did not survive the resume, so sending asks for a guardian.
        assertEquals(app.getString(R.string.error_message_set_alarm_at_least_one_kin), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backPressedWhileTheAlarmListLoadsShowsNoErrorOnTheLeftScreen() {
        Activity home = AppRunner.startLoggedIn("91070008");
        // A wrong stored password makes the list's load fail, which would normally end in an error
        // dialog.
        userInfo().edit().putString("password", "wrong").commit();
        // Held tasks keep the load running until after back is pressed, so its failure arrives on
        // a screen that has already left.
        CountDownLatch hold = AppRunner.holdBackgroundTasks();
        home.findViewById(R.id.button_dashboard_alarm).performClick();
        MyAlarm left = (MyAlarm) AppRunner.launchStarted();
        left.onBackPressed();
        AppRunner.releaseBackgroundTasks(hold);

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs owned by the left screen count; any other dialog passes.
            assertFalse(dialog.getOwnerActivity() == left && dialog instanceof AlertDialog);
        }
    }

    /** The motion buzz, with the display off and on twice, then its stop button: leaving keeps it stopped and frees the screen. */
    @Test
    public void stoppingTheMotionBuzzKeepsItStoppedAndFreesTheScreenLock() throws Exception {
        AppRunner.startLoggedIn("91070009");
        addAlarm("07:30:00", "1", AppRunner.addAcceptedKin("Ann", "41070011"));
        // Built by hand because the buzz is started with its own extras instead of a push message.
        Intent buzz = new Intent(app, StopAlarmActivity.class).putExtra("buzz", true).putExtra("alarm_id", alarms().get(0).getAlarmId())
                .putExtra("alarm_is_triggered", "0").putExtra("sound", "Signal");
        // setup() runs create, start and resume, so the screen is showing before the display
        // cycles.
        ActivityController<StopAlarmActivity> ringing = Robolectric.buildActivity(StopAlarmActivity.class, buzz).setup();
        // Two pause and resume pairs stand for the display going off and on twice.
        ringing.pause().resume().pause().resume();

        ringing.get().findViewById(R.id.button_stop_sheduled_alarm).performClick();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.alarm_deactivated_text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Leaving fully, down to destroy, is what must release the wake lock.
        ringing.pause().stop().destroy();

        // The default true means the check passes only when false has been written.
        assertFalse(userInfo().getBoolean("motion_alarm_triggered", true));
        // Only the newest wake lock is checked, the one the screen last took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // The user's world: guardians answering by SMS, alarms set before, the stored position

    private String guardian(String name, String phone) throws Exception {
        // Sends the same register request the app sends and returns the server's status as a
        // string; the guardian is left unaccepted.
        return ResponsHelper.getStatusRequest(app, AppConfig.getUri(AppConfig.getRegisterKinRequest(app, name, phone, "47")),
                "RegisterKinActivity").toString();
    }

    private void addAlarm(String time, String isOn, int kinId) throws Exception {
        // Only the id matters here; selected so the guardian goes into the request.
        Kin kin = new Kin(String.valueOf(kinId), "", "", Kin.KinAcceptanceStatus.ACCEPTED);
        kin.setSelected(true);
        // The date is fixed and only the time varies; the comment and sound given here are what
        // the edit form later shows.
        Alarm alarm = new Alarm("0", "10.75", "59.91", "Home", "Sleeping", "token", "2030-01-02 " + time, " ", "1", "0",
                isOn, "Alarm 3", new ArrayList<>(Arrays.asList(kin)), "standard", "1", "0", "0");
        // Status 1 means the server accepted the alarm; any other value fails setup at once.
        assertEquals(Integer.valueOf(1), ResponsHelper.getStatusRequest(app,
                AppConfig.getUri(AppConfig.getAddAlarmRequest(alarm.getAddTimeAlarmToUriRequest(userInfo()))), "RegisterAlarm"));
    }

    /**
     * The third element of the load response holds the alarms; a null there yields an empty list.
     */
    private List<Alarm> alarms() throws Exception {
        ArrayList<?> list = ResponsHelper.getStatusRequestArrayList(app,
                AppConfig.getUri(AppConfig.getLoadRequest(app, AppConfig.URI_GET_ALARMS)), "MyAlarm update").get(2);
        List<Alarm> alarms = new ArrayList<>();
        if (list != null) {
            list.forEach(each -> alarms.add((Alarm) each));
        }
        return alarms;
    }

    private void location(String latitude, String longitude) {
        // commit() writes synchronously, so the next screen reads the position at once.
        userInfo().edit().putString("latitude", latitude).putString("longitude", longitude).commit();
    }

    private SharedPreferences userInfo() {
        // The preferences the app keeps its login and position in, under the name from its
        // resources.
        return app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    // The screens

    private MyAlarm openMyAlarm(Activity home) {
        // Goes through the dashboard button so the list opens the way a user reaches it.
        home.findViewById(R.id.button_dashboard_alarm).performClick();
        MyAlarm myAlarm = (MyAlarm) AppRunner.launchStarted();
        AppRunner.waitFor(() -> !loading());
        return myAlarm;
    }

    /** Back in MyAlarm after RegisterAlarm has finished: it reloads its list. */
    private List<Alarm> reloaded(MyAlarm myAlarm) {
        // Calling onResume directly makes the list screen reload, as it does when the form
        // finishes; the alarms are then read from the static adapter.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(myAlarm);
        AppRunner.waitFor(() -> !loading());
        List<Alarm> alarms = new ArrayList<>();
        for (int i = 0; i < MyAlarm.alarmsAdapter.getCount(); i++) {
            alarms.add(MyAlarm.alarmsAdapter.getItem(i));
        }
        return alarms;
    }

    private static boolean loading() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Loading means the latest dialog is showing and holds a progress view; a plain alert
        // never counts.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.progress) != null;
    }

    /** The list's laid-out rows that hold the given view. */
    private static List<View> rows(ListView list, int id) {
        // A ListView makes child rows only during layout, so it is measured and laid out at 480 by
        // 4000 pixels first; only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View view, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if it is absent.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Same lookup as above, from the activity's content view instead of a row.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/*
 * Robolectric tests that drive the SOS screen the way a user would, against the replacement
 * server. openSos logs a user in, adds one accepted guardian and opens the SOS screen on its
 * settings tab. arm picks that guardian, feeds a GPS fix, fills in the message and saves;
 * triggered then runs the ten-second count-down and the trigger service. Requests are observed
 * only through the lines logged under the "RestJsonClient" tag: sent counts them, and awaitReply
 * waits for one more than a count taken beforehand. The static alarm that SosAlarm keeps is
 * cleared before each test, so each test starts like a fresh process.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.activity.SosAlarm;
import no.ixvomex.alarmapplication.activity.StatusListAlarmDetailsUpdate;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.services.TriggerAlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The SOS alarm: its settings tab, the SOS button's count-down, the trigger and the reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SosAlarmTest {

    // The Robolectric application of the running test, through which the tests read and write the
    // app's shared preferences.
    private final Application app = RuntimeEnvironment.getApplication();

    // Runs before every test, and is also called in the middle of the new-process test to drop the
    // alarm the first screen loaded.
    @Before
    public void newProcess() throws Exception {
        // SosAlarm keeps the alarm it loaded in a static field, which a new process starts without
        Field loaded = SosAlarm.class.getDeclaredField("sosAlarm");
        // setAccessible lets the write through whatever access the field declares.
        loaded.setAccessible(true);
        // The target is null because the field is static, and the stored value is reset to null.
        loaded.set(null, null);
    }

    // The fix most tests use: 8 m accuracy, stamped with the current wall time. The "8.0" at the
    // end of the trigger and position requests comes from this accuracy.
    static void fix(double latitude, double longitude) {
        fix(latitude, longitude, 8f, System.currentTimeMillis());
    }

    /** A GPS fix through the location service, with its accuracy in metres and its time. */
    static void fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The elapsed-realtime stamp is taken from Robolectric's clock, so it moves on with
        // idleFor like the app's timers do.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        // simulateLocation hands the fix to the listeners that are registered with the shadow
        // location manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper runs the callbacks that were posted for the fix, so the app has
        // handled it before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The preferences file named by prefs_name_user_info. The tests read sos_alarm_id,
    // triggered_alarm_id and sos_alarm_trigged from it, and write password and username to it.
    static SharedPreferences userInfo(Context app) {
        return app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }

    /** The newest dialog showing, with the given message; null when there is none. */
    static AlertDialog dialogSaying(Context context, int message) {
        // Only the newest alert dialog is looked at, so an older dialog that is still open behind
        // it never counts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Matching on both showing and message text lets waitFor poll until exactly this dialog is
        // up, and lets a caller tell one error dialog from another.
        return dialog != null && dialog.isShowing()
                && context.getString(message).equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
    }

    // Waits for the dialog and presses its neutral button, which is where these dialogs put their
    // OK. It then idles so that the click handler and whatever it posts have run.
    static void pressOk(Context context, int message) {
        AppRunner.waitFor(() -> dialogSaying(context, message) != null);
        dialogSaying(context, message).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long sent(String request) {
        // Counts every logged request whose text contains the fragment. Callers pass a full path
        // to check it was sent exactly once, or take a count before an action to measure only the
        // new requests.
        return ShadowLog.getLogsForTag("RestJsonClient").stream().filter(log -> log.msg.contains(request)).count();
    }

    /** Waits until the app has had its answer to one more such request than before. */
    static void awaitReply(String request, long before) {
        // Both conditions are needed: the count shows the request went out, and the closed latest
        // dialog shows its answer has been handled. For example, with before = 0 this returns
        // after the first matching request once the loading dialog is gone.
        AppRunner.waitFor(() -> sent(request) > before && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String tab(Activity sos) {
        // The tags are the tab names "sos_settings" and "sos_alarm".
        return ((TabHost) sos.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SosAlarm openSos(String phone, String guardianPhone) {
        // The phone number is the user's login and shows up inside the request paths that the
        // tests check.
        Activity home = AppRunner.startLoggedIn(phone);
        AppRunner.addAcceptedKin("Kari", guardianPhone);
        home.findViewById(R.id.button_dashboard_sos_alarm).performClick();
        // Takes the SosAlarm that the dashboard click asked for and brings it up, so the waits
        // below see its requests.
        SosAlarm sos = (SosAlarm) AppRunner.launchStarted();
        // No SOS alarm is saved yet, so the settings tab loads the accepted guardians
        awaitReply("/kin/getKin/", 0);
        // With nothing saved, the screen stays on the settings tab.
        assertEquals("sos_settings", tab(sos));
        return sos;
    }

    /** Picks the guardian, finds the position, writes a message and saves: the SOS tab is then armed. */
    private void arm(SosAlarm sos) {
        // The add-guardian button opens a choice list. Item 0 is the one accepted guardian that
        // openSos added, and the positive button confirms the choice.
        sos.findViewById(R.id.button_sos_alarm_add_kins).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The position to save is this fix. The add request carries it longitude first,
        // "/10.75/59.91/".
        fix(59.91, 10.75);

        // A save with a guardian and a position but an empty message is refused with a toast,
        // which proves the message is checked last.
        sos.findViewById(R.id.button_save_sos_settings).performClick();
        assertEquals(sos.getString(R.string.sos_message_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) sos.findViewById(R.id.edittext_info_to_kins)).setText("Help me");
        sos.findViewById(R.id.button_save_sos_settings).performClick();
        pressOk(sos, R.string.dialog_message_sos_alarm_data_saved);
        // The default "1" makes a missing sos_alarm_id count as not yet saved, so the wait ends
        // only once the tab has switched and a real id has been stored.
        AppRunner.waitFor(() -> "sos_alarm".equals(tab(sos)) && !"1".equals(userInfo(app).getString("sos_alarm_id", "1")));
    }

    private SosAlarm triggered(String phone, String guardianPhone) {
        SosAlarm sos = openSos(phone, guardianPhone);
        arm(sos);
        // Counted before the tap, so that awaitReply waits for the reload that follows the trigger
        // and not for an earlier one.
        long loads = sent("/alarm/getSOSAlarm/");
        sos.findViewById(R.id.frameLayout_sos_alarm).performClick();
        // The button reads "10" at the tap and goes down once per second, so after 9.5 s it shows
        // "1" and the last tick is less than a second away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        countDownEnds(sos);
        runTriggerService();
        awaitReply("/alarm/getSOSAlarm/", loads);
        return sos;
    }

    /** Runs the TriggerAlarmService the app started, as the system would, until it stops itself. */
    static void runTriggerService() {
        Application app = RuntimeEnvironment.getApplication();
        // Pops the intent the app used to start its service, and fails if the next started service
        // is anything else.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TriggerAlarmService.class.getName(), started.getComponent().getClassName());
        // The service is built with that very intent and given one start command (flags 0, start
        // id 1), as the system would do.
        ServiceController<TriggerAlarmService> trigger = Robolectric.buildService(TriggerAlarmService.class, started).create().startCommand(0, 1);
        // The service has finished its work when it calls stopSelf.
        AppRunner.waitFor(() -> shadowOf(trigger.get()).isStoppedBySelf());
    }

    /** Runs the clock on until the count-down has set the alarm off, a second at most. */
    private static void countDownEnds(SosAlarm sos) {
        // Ten steps of 100 ms give a second at most. The loop stops as soon as the reset button
        // shows, so no extra clock time runs on after the trigger.
        for (int i = 0; i < 10 && sos.findViewById(R.id.button_sos_reset_alarm).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void settingsTabSavesGuardiansMessageAndPositionThenLoadsTheAlarmBack() {
        SosAlarm sos = openSos("90000101", "40000101");

        // Without a chosen guardian nothing is saved
        sos.findViewById(R.id.button_save_sos_settings).performClick();
        pressOk(sos, R.string.error_message_set_alarm_at_least_one_kin);
        // and the SOS tab is not open yet
        long loads = sent("/kin/getKin/");
        ((TabHost) sos.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sos_alarm");
        // Opening the SOS tab before anything is saved shows this error and returns to the
        // settings tab.
        pressOk(sos, R.string.error_message_store_sos_alarm_data);
        assertEquals("sos_settings", tab(sos));
        awaitReply("/kin/getKin/", loads);

        arm(sos);

        ListView chosen = sos.findViewById(R.id.tab_sos_settings);
        // One chosen guardian gives three entries with the guardian at position 1, so the list
        // holds one more entry before it and one after it.
        assertEquals(3, chosen.getAdapter().getCount());
        assertEquals("Kari", ((Kin) chosen.getAdapter().getItem(1)).getName());
        assertEquals("Help me", ((EditText) sos.findViewById(R.id.edittext_info_to_kins)).getText().toString());
        // The push registration key stored in the app-data preferences is part of the add request.
        String pushKey = app.getSharedPreferences(app.getString(R.string.prefs_app_data), Context.MODE_PRIVATE).getString("no.redrock.ixvomex.registration_key", null);
        // The add request is logged once and carries the user's phone, the push key and the
        // position as longitude then latitude.
        assertEquals(1, sent("/alarm/add/android/110/90000101/secret/47/%20/" + pushKey + "/10.75/59.91/"));
        // The message goes out URL-encoded, so "Help me" becomes "Help%20me", followed by the
        // alarm name.
        assertEquals(1, sent("/Help%20me/Alarm%201/"));
        // After saving, the big button shows the plain SOS label, which means it is armed and not
        // counting.
        assertEquals(sos.getString(R.string.sos), text(sos, R.id.button_sos_stop_alarm));
    }

    @Test
    public void sosButtonCountsDownTriggersTheAlarmAndSendsEachNewPosition() {
        SosAlarm sos = openSos("90000102", "40000102");
        arm(sos);
        String alarmId = userInfo(app).getString("sos_alarm_id", null);

        sos.findViewById(R.id.frameLayout_sos_alarm).performClick();
        // The tap starts the count at "10".
        assertEquals("10", text(sos, R.id.button_sos_stop_alarm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        assertEquals("1", text(sos, R.id.button_sos_stop_alarm));
        // Nothing has been started while the count is still running.
        assertNull(shadowOf(app).peekNextStartedService());

        countDownEnds(sos);
        assertEquals(sos.getString(R.string.sos_alarm_triggered), text(sos, R.id.text_sos_alarm_triggered));
        assertEquals(View.VISIBLE, sos.findViewById(R.id.button_sos_reset_alarm).getVisibility());
        // The trigger stores the saved SOS alarm's id as triggered_alarm_id; StatusListTest also
        // sets this key before it runs the trigger service.
        assertEquals(alarmId, userInfo(app).getString("triggered_alarm_id", null));

        runTriggerService();
        // The trigger request sends the last fix as longitude, latitude and then the 8.0 accuracy.
        assertEquals(1, sent("/alarm/TriggerAlarmWithLocationAccuracy/android/110/90000102/secret/47/" + alarmId + "/10.75/59.91/8.0"));

        fix(59.92, 10.76);
        // Later fixes go out as position updates with the latitude first, "/59.92/10.76/8.0",
        // which is the reverse of the order in the trigger and add requests.
        AppRunner.waitFor(() -> sent("/alarm/UpdateAlarmPosition/android/110/90000102/secret/47/" + alarmId + "/59.92/10.76/8.0") == 1);
    }

    @Test
    public void resetArmsTheSosAgainAndGoToKinsOpensTheAlarmsReplies() {
        SosAlarm sos = triggered("90000103", "40000103");
        String alarmId = userInfo(app).getString("sos_alarm_id", null);

        sos.findViewById(R.id.button_sos_go_to_alarm_kins).performClick();
        // The go-to-guardians button starts the replies screen and passes the alarm id as the
        // "alarmId" extra.
        Intent replies = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusListAlarmDetailsUpdate.class.getName(), replies.getComponent().getClassName());
        assertEquals(alarmId, replies.getStringExtra("alarmId"));

        // Counted before the reset, so the wait below needs the reload that comes after the
        // disable.
        long loads = sent("/alarm/getSOSAlarm/");
        sos.findViewById(R.id.button_sos_reset_alarm).performClick();
        // The reset first shows the deactivated dialog, and the disable request has been sent by
        // the time it is confirmed.
        pressOk(sos, R.string.alarm_deactivated_text);
        assertEquals(1, sent("/alarm/disable/android/110/90000103/secret/47/" + alarmId));
        awaitReply("/alarm/getSOSAlarm/", loads);
        assertEquals(sos.getString(R.string.sos), text(sos, R.id.button_sos_stop_alarm));
        assertEquals(View.GONE, sos.findViewById(R.id.button_sos_reset_alarm).getVisibility());
        assertEquals(View.GONE, sos.findViewById(R.id.text_sos_alarm_triggered).getVisibility());
        // The default is true, so this passes only if the reset stored false.
        assertFalse(userInfo(app).getBoolean("sos_alarm_trigged", true));

        // Once reset, a tap starts a new count-down from "10".
        sos.findViewById(R.id.frameLayout_sos_alarm).performClick();
        assertEquals("10", text(sos, R.id.button_sos_stop_alarm));
    }

    @Test
    public void aSecondTapDuringTheCountDownCancelsIt() {
        SosAlarm sos = openSos("90000104", "40000104");
        arm(sos);

        sos.findViewById(R.id.frameLayout_sos_alarm).performClick();
        // After 3.5 s the label has gone 10, 9, 8, 7 (one step at 0, 1, 2 and 3 s), so it reads
        // "7".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("7", text(sos, R.id.button_sos_stop_alarm));
        // A tap on the counting button stops the count-down and puts back the SOS label and the
        // start hint.
        sos.findViewById(R.id.button_sos_stop_alarm).performClick();
        assertEquals(sos.getString(R.string.sos), text(sos, R.id.button_sos_stop_alarm));
        assertEquals(sos.getString(R.string.info_start_sos_alarm), text(sos, R.id.textView_alarm_stop_info));

        // Ten more seconds would be enough for a count-down left running to finish; instead no
        // service starts and no triggered id is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(sos.getString(R.string.sos), text(sos, R.id.button_sos_stop_alarm));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(userInfo(app).getString("triggered_alarm_id", null));
    }

    static void back(Activity activity) {
        // Both the down and the up event are sent, since a back press is reported on the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backFirstLeavesTheMessageFieldThenOpensHomeOnce() {
        SosAlarm sos = openSos("90000105", "40000105");
        // The click gives the message field focus, which the first back press has to clear.
        sos.findViewById(R.id.edittext_info_to_kins).performClick();
        assertTrue(sos.findViewById(R.id.edittext_info_to_kins).hasFocus());

        back(sos);
        assertFalse(sos.findViewById(R.id.edittext_info_to_kins).hasFocus());
        // The first back press only clears the focus: the screen stays open and starts nothing.
        assertFalse(sos.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());

        back(sos);
        assertTrue(sos.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second press finishes the screen and starts the home screen exactly once; the queue
        // of started activities is empty afterwards.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void countDownAndTrigger(SosAlarm sos) {
        // The same tap and count-down as in triggered, but the trigger service is left unstarted
        // so that the caller can run it differently.
        sos.findViewById(R.id.frameLayout_sos_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
        countDownEnds(sos);
    }

    @Test
    public void aTriggerServiceTheSystemStopsSendsTheAlarmNoMore() throws Exception {
        SosAlarm sos = openSos("90000106", "40000106");
        arm(sos);
        countDownAndTrigger(sos);
        // The password was changed on another phone: the server refuses the alarm, sent again each 5 s
        userInfo(app).edit().putString("password", "changed").commit();
        // The service is built from the intent the app started and is not run until it stops
        // itself, because the server keeps refusing the request.
        ServiceController<TriggerAlarmService> trigger = Robolectric.buildService(TriggerAlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String sending = "/alarm/TriggerAlarmWithLocationAccuracy/android/110/90000106/changed/";
        AppRunner.waitFor(() -> sent(sending) == 1);
        // Destroying the service stands in for the system stopping it.
        trigger.destroy();
        // Six seconds of real time is longer than the 5 s between repeated sends, so a send that
        // was still scheduled would show up as a second request.
        Thread.sleep(6000);
        assertEquals(1, sent(sending));
    }

    @Test
    public void aTriggerOnAFailoverNetworkKeepsTheScreenAnsweringAndLoadsTheAlarmFiveSecondsLater() {
        SosAlarm sos = openSos("90000107", "40000107");
        arm(sos);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is marked as a failover network before the count-down starts.
        network.getActiveNetworkInfo().setFailover(true);
        long start = System.currentTimeMillis();
        countDownAndTrigger(sos);
        // The count-down and trigger take under 4 s of wall time, so the screen is not held up
        // while the network is in failover.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertEquals(View.VISIBLE, sos.findViewById(R.id.button_sos_reset_alarm).getVisibility());

        // The network is back before the check
        network.getActiveNetworkInfo().setFailover(false);
        long loads = sent("/alarm/getSOSAlarm/");
        // Five seconds of looper time must pass before the alarm is loaded again, and the network
        // is already back by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitReply("/alarm/getSOSAlarm/", loads);
    }

    @Test
    public void aTriggeredAlarmOpenedInANewProcessSendsPositionsOnceItHasLoaded() throws Exception {
        SosAlarm sos = triggered("90000108", "40000108");
        String alarmId = userInfo(app).getString("sos_alarm_id", null);
        // The process ends with its screen, and a new one opens the SOS screen
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(sos);
        newProcess();
        long loads = sent("/alarm/getSOSAlarm/");
        // A slow network: a fix comes before the alarm has loaded
        List<Runnable> slow = new ArrayList<>();
        // While the new screen is launched, every AsyncTask is kept in this list instead of being
        // run, so its loads cannot finish before the fix below.
        ShadowPausedAsyncTask.overrideExecutor(slow::add);
        SosAlarm again = (SosAlarm) AppRunner.launch(new Intent(app, SosAlarm.class));
        // Passing null puts the normal executor back for any tasks started later.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fix(59.93, 10.77);
        // The held tasks are now run on the real thread pool, after the fix has already arrived.
        slow.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        awaitReply("/alarm/getSOSAlarm/", loads);
        assertEquals(again.getString(R.string.sos_alarm_triggered), text(again, R.id.text_sos_alarm_triggered));

        fix(59.94, 10.78);
        // The fix that comes after the load is sent as a position update; the fragment stops
        // before the accuracy, so only the id and the latitude/longitude order are checked.
        AppRunner.waitFor(() -> sent("/alarm/UpdateAlarmPosition/android/110/90000108/secret/47/" + alarmId + "/59.94/10.78/") == 1);
    }
}

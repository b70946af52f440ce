/*
 * Robolectric tests for the workout alarm, driven as a user would: AppRunner logs a phone number
 * in and adds accepted guardians, the dashboard opens MyWorkoutAlarm on its settings page (child 0
 * of its ViewSwitcher), and sending moves it to the session page (child 1). Each test then checks
 * three things: the request paths counted by the SosAlarmTest helpers, the flags in the user-info
 * preferences, and the services the app started or stopped. Services do not run on their own. run
 * builds each one from the app's queue of started intents, oldest first, so calls must follow the
 * order in which the app started them. Several steps sleep or poll in real time as well as idling
 * the main looper, so that work outside the looper can finish.
 */
package no.ixvomex.safetyalarm;

import static no.ixvomex.safetyalarm.SosAlarmTest.awaitReply;
import static no.ixvomex.safetyalarm.SosAlarmTest.back;
import static no.ixvomex.safetyalarm.SosAlarmTest.fix;
import static no.ixvomex.safetyalarm.SosAlarmTest.pressOk;
import static no.ixvomex.safetyalarm.SosAlarmTest.runTriggerService;
import static no.ixvomex.safetyalarm.SosAlarmTest.sent;
import static no.ixvomex.safetyalarm.SosAlarmTest.userInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.MyWorkoutAlarm;
import no.ixvomex.alarmapplication.activity.StopAlarmActivity;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.RestJsonClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The workout alarm: its settings page, its session page and the services the session runs. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutAlarmTest {

    /**
     * Day.month.year, then hour.minute, with dots: the form in which the session page shows when
     * the workout ends.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH.mm");

    /**
     * Robolectric's application, whose preferences and queues of started and stopped services and
     * activities every assertion reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service controller built in a test, so that destroyServices can end them all and none
     * keeps running into the next test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void newProcess() {
        // These flags are static, so a service left marked as running by an earlier test would
        // change how the app starts this one.
        TrackingService.IsRunning = false;
        MotionService.IsRunning = false;
    }

    @After
    public void destroyServices() {
        services.forEach(ServiceController::destroy);
    }

    /** Builds and starts the service the app started last, as the system would. */
    private <T extends Service> T run(Class<T> type) {
        // Takes the oldest intent in Robolectric's started-service queue and removes it. If
        // nothing was started, the next line fails with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building from the app's own intent keeps any extras the app put on it. Start id 1 stands
        // for a first start.
        ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted, such as dialogs and listener work, before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int page(Activity workout) {
        return ((ViewSwitcher) workout.findViewById(R.id.viewSwither_content)).getDisplayedChild();
    }

    /** The guardian's tick box in this row of the list (row 0 is its header), scrolled into view. */
    private static CheckedTextView guardianRow(ListView guardians, int row) {
        // setSelection scrolls the row into view, and idling lays the list out. getChildAt counts
        // only visible children, so the row is offset by the first visible position: row 2 with
        // row 1 at the top is child 1.
        guardians.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        return guardians.getChildAt(row - guardians.getFirstVisiblePosition()).findViewById(R.id.list_text_name);
    }

    /** A five-minute workout with the chosen boxes and the guardians, all ticked, sent from the settings page. */
    private MyWorkoutAlarm startWorkout(String phone, boolean motion, boolean share, String... kinPhones) {
        // Each guardian is added already accepted and named "Kari " plus its phone number, so the
        // list shows them in the order given.
        Activity home = AppRunner.startLoggedIn(phone);
        for (String kinPhone : kinPhones) {
            AppRunner.addAcceptedKin("Kari " + kinPhone, kinPhone);
        }
        click(home, R.id.button_dashboard_workout);
        MyWorkoutAlarm workout = (MyWorkoutAlarm) AppRunner.launchStarted();
        // No workout alarm yet: the settings page loads the accepted guardians
        awaitReply("/kin/getKin/", 0);
        assertEquals(0, page(workout));

        // Progress 0 is the shortest choice, which the assertion below shows as 5 minutes.
        SeekBar duration = workout.findViewById(R.id.seekbar_workout_alarm_time);
        duration.setProgress(0);
        // setProgress does not end a touch, so the stop-tracking callback, where the app takes the
        // new value, is called by hand.
        shadowOf(duration).getOnSeekBarChangeListener().onStopTrackingTouch(duration);
        assertEquals("5 " + workout.getString(R.string.time_minute), ((TextView) workout.findViewById(R.id.text_view_training_alarm_seekbar_time)).getText().toString());
        // Each click ticks a box that starts unticked, so a false argument leaves that feature
        // off.
        if (motion) {
            click(workout, R.id.checkbox_activate_vibration_alarm);
        }
        if (share) {
            click(workout, R.id.checkbox_share_your_gps_position);
        }
        ListView guardians = workout.findViewById(R.id.register_alarm_listview_choose_kin);
        // Row 0 is the list's header, so the guardians fill rows 1 up to the number of phones
        // passed.
        for (int row = 1; row <= kinPhones.length; row++) {
            guardianRow(guardians, row).performClick();
        }
        // This fix becomes the position sent with the workout, longitude 10.75 and latitude 59.91.
        fix(59.91, 10.75);
        ((EditText) workout.findViewById(R.id.edittext_info_to_kins)).setText("Running");

        click(workout, R.id.button_send_request);
        // Sending only changes page once the server's reply has come, so the test waits for page 1
        // instead of reading it at once.
        AppRunner.waitFor(() -> page(workout) == 1);
        return workout;
    }

    @Test
    public void workoutSendsDurationBoxesAndGuardianThenShowsTheSessionAndStartsItsServices() {
        // Taken before the workout is sent. If the clock passes a minute boundary during the run,
        // the page shows this minute plus 5, or the later one, so both are accepted below.
        LocalDateTime sentAt = LocalDateTime.now().plusMinutes(5);
        MyWorkoutAlarm workout = startWorkout("90000201", true, true, "40000201");

        // The push registration key stored at login goes into the request, so the test reads the
        // stored one.
        String pushKey = app.getSharedPreferences(app.getString(R.string.prefs_app_data), Context.MODE_PRIVATE).getString("no.redrock.ixvomex.registration_key", null);
        // 0%3A5 is the duration 0:5 in hours and minutes. Only this prefix, up to the sound, is
        // checked, so guardian ids and flags after it are not.
        assertEquals(1, sent("/alarm/addTraining/android/110/90000201/secret/47/0%3A5/" + pushKey + "/10.75/59.91/Running%20/Alarm%201/"));
        String session = ((TextView) workout.findViewById(R.id.textview_workout_text)).getText().toString();
        assertTrue(session, session.equals(workout.getString(R.string.workout_function_is_activated) + "\n" + sentAt.format(SHOWN))
                || session.equals(workout.getString(R.string.workout_function_is_activated) + "\n" + LocalDateTime.now().plusMinutes(5).format(SHOWN)));
        assertTrue(userInfo(app).getBoolean("tracking", false));
        assertTrue(userInfo(app).getBoolean("motion", false));
        // Tracking must have been started before motion, because the queue gives intents back in
        // start order.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** A fix a little later, once the position before it has reached the server. */
    private static void laterFix(double latitude, double longitude) throws InterruptedException {
        // The real-time sleep lets the earlier position's request finish. Idling the looper for
        // two seconds moves its clock past the one-second limits set by the tests.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix(latitude, longitude);
    }

    @Test
    public void positionSharingSendsEachNewPositionAtTheChosenRateUntilTheServerSaysDone() throws Exception {
        // The settings screen's choice: a position every second, sent every second
        app.getSharedPreferences(app.getString(R.string.prefs_tracking_settings), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.prefs_tracking_settings_rate_limit), 1)
                .putInt(app.getString(R.string.prefs_tracking_settings_tracking_limit), 1).commit();
        // Share only, no motion check, so the only service the app starts is TrackingService.
        startWorkout("90000202", false, true, "40000202");
        TrackingService tracking = run(TrackingService.class);
        String sending = "/alarm/AddPositionWithDate/android/110/90000202/secret/47/";

        // The first position sent is the fix taken in startWorkout.
        AppRunner.waitFor(() -> sent(sending + "10.75/59.91/") == 1);
        laterFix(59.95, 10.8);
        AppRunner.waitFor(() -> sent(sending + "10.8/59.95/") == 1);
        assertFalse(shadowOf(tracking).isStoppedBySelf());

        // The alarm is switched off elsewhere (the guardian's or the web page's off button)
        String off = AppConfig.getAlarmStatusDataRequest(app, AppConfig.URI_DISABLE_ALARM, userInfo(app).getString("training_alarm_id", null), "");
        RestJsonClient.connect(AppConfig.getUri(off).toString());
        laterFix(60.0, 10.9);
        AppRunner.waitFor(() -> shadowOf(tracking).isStoppedBySelf());
        // The position after the switch-off is still sent exactly once. Its reply is what makes
        // the service stop itself.
        assertEquals(1, sent(sending + "10.9/60.0/"));
    }

    @Test
    public void motionCheckAsksAreYouFineAndAlarmsTheGuardiansWhenNobodyAnswers() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Maps each asset's file descriptor to a text key holding its offset, so that the player's
        // data source can be compared with the Signal asset's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource signal = DataSource.toDataSource("asset at " + app.getAssets().openFd("alarmsounds/Signal.ogg").getStartOffset());
        // Without media info, Robolectric's player throws when given an unknown data source. Here
        // the sound lasts 500 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(signal, new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects each player's shadow as it is created, so players.get(0) is the first sound
        // played in this test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startWorkout("90000203", true, false, "40000203");
        String trainingId = userInfo(app).getString("training_alarm_id", null);

        // The watch's two-minute check has found the same place: its next 5-second look asks
        run(MotionService.class);
        userInfo(app).edit().putBoolean("isLocationChanged", false).commit();
        AppRunner.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("Signal", asked.getStringExtra("sound"));
        StopAlarmActivity question = (StopAlarmActivity) AppRunner.launch(asked);
        assertEquals(signal, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // "I'm fine" restarts the watch
        click(question, R.id.button_buzz_alarm);
        assertTrue(question.isFinishing());
        assertTrue(userInfo(app).getBoolean("isLocationChanged", false));
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The MotionService controller is entry 0, since run built no other in this test. It is
        // destroyed before the restarted one is built from the app's new start intent.
        services.remove(0).destroy();
        run(MotionService.class);

        // Asked again, nobody answers: two minutes later the alarm goes to the guardians
        userInfo(app).edit().putBoolean("isLocationChanged", false).commit();
        AppRunner.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        question = (StopAlarmActivity) AppRunner.launch(shadowOf(app).getNextStartedActivity());
        // A real-time limit of the two-minute wait plus ten seconds, checked every half second.
        long end = System.currentTimeMillis() + 130000;
        while (!question.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertTrue(question.isFinishing());
        // Nobody answered, so the training alarm's own id is stored as the alarm to trigger.
        assertEquals(trainingId, userInfo(app).getString("triggered_alarm_id", null));
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        runTriggerService();
        // The trigger carries the position from startWorkout, longitude first.
        assertEquals(1, sent("/alarm/TriggerAlarmWithLocationAccuracy/android/110/90000203/secret/47/" + trainingId + "/10.75/59.91/"));
    }

    @Test
    public void offButtonSwitchesTheWorkoutOffStopsItsServicesAndShowsTheSettingsPage() {
        // Two guardians, so the settings page must redraw more than one reused row.
        MyWorkoutAlarm workout = startWorkout("90000204", true, true, "40000204", "40000214");
        shadowOf(app).clearStartedServices();

        click(workout, R.id.button_alarm_off);
        // Counted before the confirmation is pressed, so awaitReply below waits for the reload
        // that follows it.
        long kinLoads = sent("/kin/getKin/");
        pressOk(workout, R.string.alarm_deactivated_text);
        AppRunner.waitFor(() -> page(workout) == 0);
        // The settings page draws its guardians again, reusing the rows
        awaitReply("/kin/getKin/", kinLoads);
        ListView guardians = workout.findViewById(R.id.register_alarm_listview_choose_kin);
        for (int row = 1; row <= 2; row++) {
            CheckedTextView guardian = guardianRow(guardians, row);
            // Fresh from the server, so not ticked yet
            assertEquals(((Kin) guardians.getItemAtPosition(row)).getName(), guardian.getText().toString());
            // A fresh load from the server ticks nobody, even though both rows were ticked before
            // sending.
            assertFalse(guardian.isChecked());
        }
        // so sending asks for a guardian first
        click(workout, R.id.button_send_request);
        pressOk(workout, R.string.error_message_set_alarm_at_least_one_kin);
        // Back first only leaves the message field
        click(workout, R.id.edittext_info_to_kins);
        back(workout);
        assertFalse(workout.isFinishing());

        // Exactly one disable request, carrying the stored training alarm id.
        assertEquals(1, sent("/alarm/disable/android/110/90000204/secret/47/" + userInfo(app).getString("training_alarm_id", null)));
        // Stopped in this order: tracking, then motion.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The defaults are true, so false proves that the app wrote false.
        assertFalse(userInfo(app).getBoolean("tracking", true));
        assertFalse(userInfo(app).getBoolean("motion", true));
    }

    /**
     * fixSeconds sets the tracking limit and sendSeconds the rate limit. Note that this is the
     * opposite of the order in which positionSharingSends writes them.
     */
    private void trackingSettings(int fixSeconds, int sendSeconds) {
        app.getSharedPreferences(app.getString(R.string.prefs_tracking_settings), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.prefs_tracking_settings_tracking_limit), fixSeconds)
                .putInt(app.getString(R.string.prefs_tracking_settings_rate_limit), sendSeconds).commit();
    }

    @Test
    public void trackingKeepsGoingThroughRefusedPositionsAndStopsForGoodWhenTheServerSaysDone() throws Exception {
        trackingSettings(1, 1);
        AppRunner.startLoggedIn("90000205");
        // The password was changed on another phone: the server refuses the positions
        userInfo(app).edit().putString("password", "changed").putString("latitude", "59.91").putString("longitude", "10.75").commit();
        // A sharing service the system starts again after the workout has ended
        ServiceController<TrackingService> restarted = Robolectric.buildService(TrackingService.class, new Intent(app, TrackingService.class)).create().startCommand(0, 2);
        services.add(restarted);
        TrackingService tracking = restarted.get();
        // A refused position is still sent, and the next one follows, so refusals do not stop the
        // service.
        AppRunner.waitFor(() -> sent("/90000205/changed/47/10.75/59.91/") == 1);
        laterFix(59.95, 10.8);
        AppRunner.waitFor(() -> sent("/90000205/changed/47/10.8/59.95/") == 1);
        assertFalse(shadowOf(tracking).isStoppedBySelf());

        // Accepted again, but no alarm takes positions any more: the service stops and sends no more
        userInfo(app).edit().putString("password", AppRunner.PASSWORD).commit();
        laterFix(60.0, 10.9);
        AppRunner.waitFor(() -> shadowOf(tracking).isStoppedBySelf());
        // The first accepted reply stops the service, and that one position is sent exactly once.
        assertEquals(1, sent("/90000205/secret/47/10.9/60.0/"));
        laterFix(60.1, 11.0);
        Thread.sleep(2000);
        // A later fix sends nothing at all, whatever the password.
        assertEquals(0, sent("/11.0/60.1/"));
    }

    @Test
    public void bothServicesKeepAFixOnlyWhenItIsBetterThanTheLastOne() {
        AppRunner.start();
        // One fix a second but one send an hour, so only the kept fix changes and sending plays no
        // part.
        trackingSettings(1, 3600);
        long now = System.currentTimeMillis();
        ServiceController<TrackingService> tracking = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        services.add(tracking);
        // fix here takes latitude, longitude, accuracy in metres and the fix's time in
        // milliseconds.
        fix(59.95, 10.8, 10f, now);
        assertEquals("59.95", userInfo(app).getString("latitude", null));
        // The accuracy is stored as the float's text, so 10f becomes "10.0".
        assertEquals("10.0", userInfo(app).getString("location_accuracy", null));
        // Two minutes older than the one kept
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // More accurate (5 m against 10 m) but 120000 ms older than the kept fix, so it is
        // dropped.
        fix(58.0, 10.0, 5f, now - 120000);
        // Newer, but 490 m less accurate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix(58.1, 10.1, 500f, now + 10000);
        assertEquals("59.95", userInfo(app).getString("latitude", null));
        // More accurate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fix(60.0, 10.9, 5f, now + 20000);
        assertEquals("60.0", userInfo(app).getString("latitude", null));
        // Tracking is destroyed first, so only the motion service takes the fixes below.
        tracking.destroy();

        // MotionService takes a fix every two minutes and chooses the same way
        ServiceController<MotionService> motion = Robolectric.buildService(MotionService.class).create().startCommand(0, 1);
        services.add(motion);
        // Three minutes of looper time pass the two-minute timer, so the service asks for a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Ten seconds newer and only 5 m less accurate than the 5 m fix kept last, and it is kept,
        // unlike the 500 m one.
        fix(61.0, 11.0, 10f, now + 30000);
        assertEquals("61.0", userInfo(app).getString("latitude", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fix(58.0, 10.0, 5f, now - 120000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fix(58.1, 10.1, 500f, now + 40000);
        assertEquals("61.0", userInfo(app).getString("latitude", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        fix(62.0, 12.0, 5f, now + 50000);
        assertEquals("62.0", userInfo(app).getString("latitude", null));
    }
}

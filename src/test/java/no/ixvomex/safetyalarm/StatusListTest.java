/*
 * Status-list tests against the replacement server. The helpers addAlarm, trigger, disable and
 * newestAlarm build their requests with the app's own AppConfig and ResponsHelper code, and
 * AppRunner.startLoggedIn switches the user these requests go out as. Screens are opened through
 * the bottom bar, and waits end when loaded sees the screen's loading dialog closed. The lists
 * carry two entries besides the alarms and one row before them, hence the counts minus 2 and the
 * positions plus 1 in row and openAlarm. The later tests drive the adapter, details view and reply
 * parser directly, with fixed flags and fixed JSON.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.c2dm.PushService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.StatusListAlarmDetailsUpdate;
import no.ixvomex.alarmapplication.activity.StatusListAlarmInfo;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.services.TriggerAlarmService;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The status list's jobs from the app's start against the replacement server (alarms and guardians
 * made there with the app's own request code), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusTabListsOwnAndGuardedAlarmsWithTypeTimeAndStatus() throws Exception {
        // The first user gets an SOS alarm guarded by the second user and triggers it. The second
        // user then logs in and makes two time alarms of their own, disabling the newer one.
        AppRunner.startLoggedIn("94590101");
        addAlarm("sos", "2030-01-01 10:00:00", AppRunner.addAcceptedKin("Ann", "94590102"));
        trigger(newestAlarm().getAlarmId());
        Activity home = AppRunner.startLoggedIn("94590102");
        int kin = AppRunner.addAcceptedKin("Kari", "94590103");
        addAlarm("standard", "2030-01-02 07:30:00", kin);
        addAlarm("standard", "2030-01-03 08:00:00", kin);
        disable(newestAlarm().getAlarmId());

        ListView list = (ListView) openStatusList(home).findViewById(R.id.list_view_alarms);

        // The second user's list shows their own two alarms and the one they guard.
        assertEquals(3, list.getAdapter().getCount() - 2);
        assertRow(list, 0, R.drawable.ic_alarm_time, "Alarm 03.01.2030, 08.00", R.string.status_alarm_deactive);
        assertRow(list, 1, R.drawable.ic_alarm_time, "Alarm 02.01.2030, 07.30", R.string.status_alarm_active);
        // A null title skips the title check for the guarded alarm.
        assertRow(list, 2, R.drawable.ic_alarm_sos, null, R.string.status_alarm_executed);
    }

    @Test
    public void tappingAnAlarmShowsItsDetailsAndBackReturnsToTheList() throws Exception {
        Activity home = AppRunner.startLoggedIn("94590201");
        addAlarm("standard", "2030-01-02 07:30:00", AppRunner.addAcceptedKin("Kari", "94590202"));
        StatusListAlarmInfo screen = openStatusList(home);

        // Opening a row switches the view switcher to its details child.
        openAlarm(screen, 0);
        assertEquals(app.getString(R.string.status_title_alarm), text(screen, R.id.textView_alarm_status_title));
        // The alarm time is shown as day.month.year followed by hour.minute.
        assertTrue(text(screen, R.id.textView_alarm_time).matches(".*02\\.01\\.2030.*07\\.30"));
        assertEquals(app.getString(R.string.status_alarm_active), text(screen, R.id.textView_alarm_status));
        View guardian = row((ListView) screen.findViewById(R.id.list_view_alarm_kins), 0);
        assertEquals("Kari", text(guardian, R.id.textViewKinName));
        assertEquals("94590202", text(guardian, R.id.textViewKinMobile));
        assertEquals(app.getString(R.string.status_kin_confirmed), text(guardian, R.id.textViewKinConfirmedText));

        // Back from the details returns to the list child and loads the list again.
        screen.onBackPressed();
        AppRunner.waitFor(() -> loaded(screen));
        assertEquals(0, ((ViewSwitcher) screen.findViewById(R.id.viewswitcher_content)).getDisplayedChild());
        assertEquals(1, ((ListView) screen.findViewById(R.id.list_view_alarms)).getAdapter().getCount() - 2);
    }

    @Test
    public void actionButtonOfAnExecutedAlarmShowsTheGuardiansReplies() throws Exception {
        Activity home = AppRunner.startLoggedIn("94590301");
        // Three guardians: the first accepts by SMS, the third rejects, and the second never
        // answers.
        addAlarm("sos", "2030-01-02 07:30:00", AppRunner.addAcceptedKin("Kari", "94590302"),
                AppRunner.addAcceptedKin("Per", "94590303"), AppRunner.addAcceptedKin("Ola", "94590304"));
        trigger(newestAlarm().getAlarmId());
        AppRunner.smsAnswer("94590302", "accepted");
        AppRunner.smsAnswer("94590304", "rejected");
        StatusListAlarmInfo screen = openStatusList(home);
        openAlarm(screen, 0);
        assertEquals(app.getString(R.string.status_alarm_executed), text(screen, R.id.textView_alarm_status));

        Button action = (Button) screen.findViewById(R.id.button_AlarmAction);
        // An executed alarm's action button shows the replies instead of switching the alarm off.
        assertEquals(app.getString(R.string.alarm_released), action.getText().toString());
        action.performClick();
        AppRunner.waitFor(() -> loaded(screen));

        assertEquals(app.getString(R.string.response_on_alarm), text(screen, R.id.textView_alarm_status_title));
        ListView replies = (ListView) screen.findViewById(R.id.list_view_alarm_kins);
        assertEquals(3, replies.getAdapter().getCount() - 2);
        // The replies are listed with the confirmed guardian first, then the pending one, then the
        // rejected one.
        assertReplies(replies, "Kari", "Per", "Ola");

        // Back to the details, then the replies asked for again and the screen left before they come
        action.performClick();
        AppRunner.waitFor(() -> loaded(screen));
        CountDownLatch hold = AppRunner.holdBackgroundTasks();
        action.performClick();
        screen.finish();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
        AppRunner.releaseBackgroundTasks(hold);
    }

    @Test
    public void actionButtonOfAnActiveAlarmSwitchesItOff() throws Exception {
        Activity home = AppRunner.startLoggedIn("94590401");
        addAlarm("standard", "2030-01-02 07:30:00", AppRunner.addAcceptedKin("Kari", "94590402"));
        StatusListAlarmInfo screen = openStatusList(home);
        openAlarm(screen, 0);

        Button action = (Button) screen.findViewById(R.id.button_AlarmAction);
        // An active alarm's action reads turn_off_alarm.
        assertEquals(app.getString(R.string.turn_off_alarm), action.getText().toString());
        action.performClick();
        // The wait needs both the request to be done and the confirmation dialog to be up.
        AppRunner.waitFor(() -> loaded(screen) && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alarm_deactivated_text), text(off, android.R.id.message));
        off.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRunner.waitFor(() -> loaded(screen));

        assertEquals(0, ((ViewSwitcher) screen.findViewById(R.id.viewswitcher_content)).getDisplayedChild());
        // After the OK, the screen is back on the list, and the row's status shows the alarm as
        // deactivated.
        assertEquals(app.getString(R.string.status_alarm_deactive),
                text(row((ListView) screen.findViewById(R.id.list_view_alarms), 0), R.id.textView_item_status));
    }

    @Test
    public void footerButtonEmptiesTheListForThisUserOnly() throws Exception {
        Activity home = AppRunner.startLoggedIn("94590501");
        addAlarm("standard", "2030-01-02 07:30:00", AppRunner.addAcceptedKin("Kari", "94590502"));
        StatusListAlarmInfo screen = openStatusList(home);

        // The footer button asks for confirmation, and its neutral button confirms.
        screen.findViewById(R.id.button_action).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.statuslist_remove), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppRunner.waitFor(() -> loaded(screen));
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_view_alarms)).getAdapter().getCount() - 2);

        // The guardian's list still holds the alarm, so the clearing affected only the user who
        // pressed the button.
        ListView guardians = (ListView) openStatusList(AppRunner.startLoggedIn("94590502")).findViewById(R.id.list_view_alarms);
        assertEquals(1, guardians.getAdapter().getCount() - 2);
    }

    @Test
    public void pushForATriggeredAlarmOpensItsLiveDetailsAndATapReloadsTheReplies() throws Exception {
        AppRunner.startLoggedIn("94590601");
        // The second guardian's id is kept so that guardian can be deleted later.
        int per = AppRunner.addAcceptedKin("Per", "94590603");
        addAlarm("standard", "2030-01-02 07:30:00", AppRunner.addAcceptedKin("Kari", "94590602"), per,
                AppRunner.addAcceptedKin("Eva", "94590604"), AppRunner.addAcceptedKin("Ola", "94590605"));
        Alarm alarm = newestAlarm();
        trigger(alarm.getAlarmId());
        // The time string is split on '-', ' ' and ':' into year, month, day, hour, minute and
        // second. The regex below then expects day.month.year followed by hour.minute.
        String[] time = newestAlarm().getAlarmTime().split("[- :]");
        AppRunner.startLoggedIn("94590602");

        // A push carrying the alarm id and a triggered flag of "1" must open the live details
        // screen for that alarm.
        Bundle push = new Bundle();
        push.putString("alarm_id", alarm.getAlarmId());
        push.putString("alarm_is_triggered", "1");
        PushService.deliver(app, push);
        shadowOf(Looper.getMainLooper()).idle();
        Activity live = AppRunner.launchStarted();
        assertTrue(live instanceof StatusListAlarmDetailsUpdate);
        AppRunner.waitFor(() -> loaded(live));

        TextView shown = (TextView) live.findViewById(R.id.textView_alarm_time_status);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(shown.getText().toString().matches(".*" + time[2] + "\\." + time[1] + "\\." + time[0] + ".*" + time[3] + "\\." + time[4]));
        ListView replies = (ListView) live.findViewById(R.id.list_view_alarm_kins_status);
        assertEquals(4, replies.getAdapter().getCount() - 2);
        // Straight after the trigger, nobody has answered yet, so the first row shows pending.
        assertEquals(app.getString(R.string.status_kin_pending), text(row(replies, 0), R.id.textViewKinConfirmedText));

        // Kari and Ola answer; the owner takes Per off the guardian list; the next tap shows the replies without him.
        AppRunner.smsAnswer("94590602", "accepted");
        AppRunner.smsAnswer("94590605", "rejected");
        SharedPreferences user = app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
        // The username is switched to the owner so the delete-guardian request goes out as the
        // owner, and is switched back to the guardian afterwards.
        user.edit().putString("username", "94590601").commit();
        assertEquals(1, (int) ResponsHelper.getStatusRequest(app,
                AppConfig.getUri(AppConfig.getDeleteKinRequest(app, String.valueOf(per))), "ListKinsActivity"));
        user.edit().putString("username", "94590602").commit();
        live.findViewById(R.id.button_AlarmAction).performClick();
        AppRunner.waitFor(() -> loaded(live));
        // The tap loads the replies again: the deleted guardian is gone, and the others appear in
        // confirmed, pending, rejected order.
        assertEquals(3, replies.getAdapter().getCount() - 2);
        assertReplies(replies, "Kari", "Eva", "Ola");

        // The display turned off and on twice, then the screen left: its screen lock is free
        Instrumentation screen = ShadowInstrumentation.getInstrumentation();
        // Two pause and resume cycles, each waiting for the reload, then finishing and destroying
        // the screen. After that the newest wake lock must be released.
        for (int i = 0; i < 2; i++) {
            screen.callActivityOnPause(live);
            screen.callActivityOnResume(live);
            AppRunner.waitFor(() -> loaded(live));
        }
        live.finish();
        screen.callActivityOnDestroy(live);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** is_on, is_scheduled, stopped_by_user: the status in the list row and on the details page, and the action. */
    @Test
    public void statusTypeIconAndActionShownForEachFlagCombination() {
        // The screen is only created and never started, so nothing is loaded. Its adapter and
        // details view are then fed one alarm per case.
        StatusListAlarmInfo screen = Robolectric.buildActivity(StatusListAlarmInfo.class).create().get();
        ListView list = (ListView) screen.findViewById(R.id.list_view_alarms);
        // Each case is is_on, is_scheduled, stopped_by_user, the expected status, the expected
        // action label (null when the button is hidden), the type and the expected icon. For
        // example "1","1","0" counts as executed even though is_on is set, while any case with
        // stopped_by_user "1" is deactivated.
        Object[][] cases = {
                { "1", "0", "0", R.string.status_alarm_active, R.string.turn_off_alarm, "standard", R.drawable.ic_alarm_time },
                { "0", "1", "0", R.string.status_alarm_executed, R.string.alarm_released, "sos", R.drawable.ic_alarm_sos },
                { "1", "1", "0", R.string.status_alarm_executed, R.string.alarm_released, "training", R.drawable.ic_alarm_workout },
                { "1", "0", "1", R.string.status_alarm_deactive, R.string.turn_off_alarm, "standard", R.drawable.ic_alarm_time },
                { "0", "0", "0", R.string.status_alarm_deactive, null, "standard", R.drawable.ic_alarm_time },
                { "0", "1", "1", R.string.status_alarm_deactive, null, "standard", R.drawable.ic_alarm_time },
        };
        for (Object[] c : cases) {
            // Only the is_scheduled, is_on, type and stopped_by_user arguments change between
            // cases.
            Alarm alarm = new Alarm("7", "0", "0", " ", " ", " ", "2024-05-01 07:30:00", " ", (String) c[1], "0", (String) c[0],
                    "Alarm_1", new ArrayList<Kin>(), (String) c[5], "", "", (String) c[2]);
            // The whole case row is printed on any failed assertion, so it is clear which
            // combination broke.
            String flags = Arrays.toString(c);
            View row = screen.new AlarmAdapter(screen, R.layout.alarm_status_list_item, new ArrayList<>(Arrays.asList(alarm)))
                    .getView(0, null, list);
            assertEquals(flags, screen.getString((Integer) c[3]), text(row, R.id.textView_item_status));
            assertEquals(flags, c[6], shadowOf(((ImageView) row.findViewById(R.id.imageview_alarm_type)).getDrawable()).getCreatedFromResId());

            screen.showAlarmDetails(alarm);
            assertEquals(flags, screen.getString((Integer) c[3]), text(screen, R.id.textView_alarm_status));
            Button action = (Button) screen.findViewById(R.id.button_AlarmAction);
            // A hidden action is INVISIBLE, not GONE.
            assertEquals(flags, c[4] == null ? View.INVISIBLE : View.VISIBLE, action.getVisibility());
            if (c[4] != null) {
                assertEquals(flags, screen.getString((Integer) c[4]), action.getText().toString());
            }
        }
    }

    /** getActivatedAlarmInfo's "alarm" list as ResponsHelper reads it for the status screens. */
    @Test
    public void repliesListReading() throws Exception {
        // The fourth row has no name.
        String rows = "{\"kin_id\":\"1\",\"name\":\"A\",\"phone_no\":\"41\",\"response\":\"pending\"},"
                + "{\"kin_id\":\"2\",\"name\":\"B\",\"phone_no\":\"42\",\"response\":\"REJECTED\"},"
                + "{\"kin_id\":\"3\",\"name\":\"C\",\"phone_no\":\"43\",\"response\":\"accepted\"},"
                + "{\"kin_id\":\"4\",\"phone_no\":\"44\",\"response\":\"accepted\"}";
        SparseArray<ArrayList<?>> read = readReplies("{\"status\":\"ok\",\"alarm\":[" + rows + "]}");
        ArrayList<?> kins = read.get(AppConfig.ALARM_KINS_FROM_JSON_OBJECT_);
        // Of the four rows, three are kept, and they stay in the order received.
        assertEquals("a row without a name is left out", 3, kins.size());
        // "REJECTED" in capitals is still read as REJECTED, so letter case does not matter for the
        // response.
        Kin.KinAcceptanceStatus[] expected = { Kin.KinAcceptanceStatus.PENDING, Kin.KinAcceptanceStatus.REJECTED,
                Kin.KinAcceptanceStatus.ACCEPTED };
        for (int i = 0; i < 3; i++) {
            Kin kin = (Kin) kins.get(i);
            assertEquals(String.valueOf(i + 1), kin.getKinId());
            assertEquals(expected[i], kin.getAcceptanceStatus());
        }
        // A row that has no response gives -4 as the first key instead of a kin list.
        assertEquals("a row without a response fails the reply", -4,
                readReplies("{\"status\":\"ok\",\"alarm\":[{\"kin_id\":\"1\",\"name\":\"A\",\"phone_no\":\"4\"}]}").keyAt(0));
        // A non_premium status gives -17 as the first key.
        assertEquals(-17, readReplies("{\"status\":\"non_premium\"}").keyAt(0));
    }

    /** A time alarm with these guardians, sent as the alarm screen sends it, for the logged-in user. */
    private void addAlarm(String type, String time, int... kinIds) throws Exception {
        ArrayList<Kin> kins = new ArrayList<>();
        // Each guardian id is sent as a selected, accepted guardian; the other fields are left
        // empty.
        for (int id : kinIds) {
            Kin kin = new Kin("0", String.valueOf(id), "", "", Kin.KinAcceptanceStatus.ACCEPTED);
            kin.setSelected(true);
            kins.add(kin);
        }
        Alarm alarm = new Alarm("0", "10.75", "59.91", "Home", "Call me", "token", time, " ", "0", "0", "1", "Alarm_1", kins,
                type, "1", "0", "0");
        // The request is built from the user-info preferences, so it goes out as whoever is logged
        // in at the time.
        String request = alarm.getAddTimeAlarmToUriRequest(
                app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE));
        // The server's status must be 1 for the alarm to count as added.
        assertEquals(1, (int) ResponsHelper.getStatusRequest(app, AppConfig.getUri(AppConfig.getAddAlarmRequest(request)), "RegisterAlarm"));
    }

    /** The logged-in user's newest alarm, read from the status list as the status screen reads it. */
    private Alarm newestAlarm() throws Exception {
        SparseArray<ArrayList<?>> list = ResponsHelper.getStatusRequestArrayList(app,
                AppConfig.getUri(AppConfig.getLoadRequest(app, AppConfig.URL_GET_STATUSLIST)), "StatusListAlarmInfo update");
        // The first entry of the status list is taken as the newest alarm.
        return (Alarm) list.get(AppConfig.ALARMS_FROM_JSON_ARRAY).get(0);
    }

    /** Sets the alarm off as the app's trigger service does, until the server takes it. */
    private void trigger(String alarmId) {
        // The alarm id is stored first, because the service is built without an intent and this
        // preference is where it finds the id.
        app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE).edit()
                .putString("triggered_alarm_id", alarmId).commit();
        TriggerAlarmService service = Robolectric.buildService(TriggerAlarmService.class).create().startCommand(0, 1).get();
        // The service calls stopSelf once the server has accepted the trigger.
        AppRunner.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The first guardian shown confirmed, the second waiting, the third rejected, in this order. */
    private void assertReplies(ListView replies, String confirmed, String waiting, String rejected) {
        // The three names and the three expected reply texts pair up by position.
        String[] names = { confirmed, waiting, rejected };
        int[] shown = { R.string.status_kin_confirmed, R.string.status_kin_pending, R.string.status_kin_rejected };
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(row(replies, i), R.id.textViewKinName));
            assertEquals(names[i], app.getString(shown[i]), text(row(replies, i), R.id.textViewKinConfirmedText));
        }
    }

    private void disable(String alarmId) throws Exception {
        // The last argument is left empty, and the first key of the result must be status 1.
        String request = AppConfig.getAlarmStatusDataRequest(app, AppConfig.URI_DISABLE_ALARM, alarmId, "");
        assertEquals(1, ResponsHelper.getStatusRequestArrayList(app, AppConfig.getUri(request), "MyAlarm").keyAt(0));
    }

    /** Taps the bottom bar's status tab and waits for the list. */
    private static StatusListAlarmInfo openStatusList(Activity from) {
        from.findViewById(R.id.action_statuslist).performClick();
        StatusListAlarmInfo screen = (StatusListAlarmInfo) AppRunner.launchStarted();
        AppRunner.waitFor(() -> loaded(screen));
        return screen;
    }

    private static void openAlarm(StatusListAlarmInfo screen, int index) {
        // Position index + 1 skips the list's first row, and the details child must be shown
        // afterwards.
        shadowOf((ListView) screen.findViewById(R.id.list_view_alarms)).performItemClick(index + 1);
        assertEquals(1, ((ViewSwitcher) screen.findViewById(R.id.viewswitcher_content)).getDisplayedChild());
    }

    /** Whether the screen's requests are done: its loading dialog (5) has been shown and is closed. */
    private static boolean loaded(Activity screen) {
        // No dialog means the screen has not started loading yet, so that counts as not loaded.
        Dialog loading = shadowOf(screen).getDialogById(5);
        return loading != null && !loading.isShowing();
    }

    /** Row i of a list below its header, drawn as the list draws it. */
    private static View row(ListView list, int i) {
        // The row is drawn fresh by the adapter, so its texts are checked without depending on
        // list layout.
        return list.getAdapter().getView(i + 1, null, list);
    }

    private void assertRow(ListView list, int i, int typeIcon, String title, int status) {
        View row = row(list, i);
        // The icon is compared by the resource it was made from.
        assertEquals(typeIcon, shadowOf(((ImageView) row.findViewById(R.id.imageview_alarm_type)).getDrawable()).getCreatedFromResId());
        if (title != null) {
            assertEquals(title, text(row, R.id.textView_item_title));
        }
        assertEquals(app.getString(status), text(row, R.id.textView_item_status));
    }

    private static String text(Object parent, int id) {
        // Handles an activity, a dialog or a plain view as the place to look up the id.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Serves one reply on a free local port and reads it as the status list's replies request does. */
    private static SparseArray<ArrayList<?>> readReplies(String reply) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The response length is sent up front, so the reader gets the whole reply and then
            // the end of the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return ResponsHelper.getStatusRequestArrayList(RuntimeEnvironment.getApplication(),
                    URI.create("http://localhost:" + server.getAddress().getPort() + "/"), "StatusListAlarmInfo status");
        } finally {
            // Stopping with no delay in finally frees the port even when reading the reply throws.
            server.stop(0);
        }
    }
}

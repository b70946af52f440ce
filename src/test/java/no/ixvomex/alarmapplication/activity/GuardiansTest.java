/*
 * Drives the guardian screens end to end under Robolectric. Each test logs in as a new user and
 * seeds kins or an alarm through the app's own request helpers. It then opens ListKinsActivity and
 * RegisterKinActivity by clicking as a user would, and reads back the rows, alerts and toasts.
 * After any click that may start a request, the helpers wait until no non-alert dialog shows, so
 * every read sees the settled screen. Before each pick, Contacts is registered under the contacts
 * authority, so the app's queries return the name and number held in its static fields.
 */
package no.ixvomex.alarmapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.objects.Alarm;
import no.ixvomex.alarmapplication.objects.Kin;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.safetyalarm.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Guardians (kins): the list, its order, removing, adding, and a guardian's answer. */
@RunWith(RobolectricTestRunner.class)
public class GuardiansTest {

    /**
     * The logged-in home screen set by logIn; every screen under test is opened from its tab bar.
     */
    private Activity home;

    @Before
    public void logIn() {
        // freshNumber("4") gives an eight-digit number starting with 4 that no earlier run used,
        // so each test starts with a user who has no kins.
        home = AppRunner.startLoggedIn(freshNumber("4"));
    }

    @Test
    public void guardiansTabListsKinsInPriorityOrderAndRefreshReloads() throws Exception {
        ListKinsActivity list = openGuardians();
        // With no kins, the list opens with the "at least one kin" alert; dismissing it keeps
        // alert() from reading it again later.
        assertEquals(text(R.string.error_message_set_alarm_at_least_one_kin), dismissAlert());
        assertEquals(Arrays.asList(), rows(list));

        // These kins are registered straight through the request code, so the already open list
        // shows them only after refresh.
        String kari = addKin("Kari Nordmann");
        String ola = addKin("Ola Nordmann");
        refresh(list);

        // Both rows are pending because neither kin has answered by SMS.
        String pending = text(R.string.status_kin_pending);
        assertEquals(Arrays.asList("Kari Nordmann " + kari + " " + pending, "Ola Nordmann " + ola + " " + pending),
                rows(list));
    }

    @Test
    public void arrowsMoveAKinAndTheServerKeepsTheOrder() throws Exception {
        String a = addKin("A");
        String b = addKin("B");
        String c = addKin("C");
        ListKinsActivity list = openGuardians();

        // Row indexes here count kins only, because clickRow adds one for the header. Down on the
        // first kin swaps it with the second: A, B, C becomes B, A, C.
        clickRow(list, 0, R.id.buttonPrioritizeKinDown);
        assertEquals(Arrays.asList(b, a, c), numbers(list));
        // Up on the last kin (A at index 2) gives B, C, A. Refresh reloads from the server, so the
        // assert checks the stored order and not just the screen.
        clickRow(list, 2, R.id.buttonPrioritizeKinUp);
        refresh(list);
        assertEquals(Arrays.asList(b, c, a), numbers(list));
    }

    @Test
    public void deleteRemovesAKinButNotOneOnAnActiveAlarm() throws Exception {
        // This kin is accepted and put on an active alarm, which makes the server refuse to delete
        // it.
        String onAlarm = freshNumber("9");
        setAlarmWith(AppRunner.addAcceptedKin("On Alarm", onAlarm));
        addKin("Free");
        ListKinsActivity list = openGuardians();

        // The free kin is second because it was added after the one on the alarm.
        delete(list, 1);
        refresh(list);
        assertEquals(Arrays.asList(onAlarm), numbers(list));

        delete(list, 0);
        // The refusal comes as an alert, and the row is not removed.
        assertEquals(text(R.string.error_kin_in_use), dismissAlert());
        assertEquals(Arrays.asList(onAlarm), numbers(list));
    }

    @Test
    public void addKinPickedFromContactsSendsTheRequestAndTheListShowsItPending() throws Exception {
        ListKinsActivity list = openGuardians();
        RegisterKinActivity register = openRegisterKin(list);
        // openRegisterKin has already waited for the country label, so the default can be read
        // here.
        assertEquals("(+47) Norway", text(register, R.id.button_choose_country));

        String number = freshNumber("9");
        // The contact's number carries a +47 prefix and a space; the field must receive only the
        // bare digits.
        pickContact(register, "Kari Nordmann", "+47 " + number);
        assertEquals("Kari Nordmann", text(register, R.id.editTextFirstnameKin));
        assertEquals(number, text(register, R.id.editTextKinMobileNumber));

        // True means a progress dialog showed, so a request went out.
        assertTrue(send(register));
        assertEquals(text(R.string.kin_request_sent), alert());
        // The negative button closes the "request sent" alert and ends the screen; waitFor polls
        // until isFinishing turns true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.waitFor(register::isFinishing);

        refresh(list);
        assertEquals(Arrays.asList("Kari Nordmann " + number + " " + text(R.string.status_kin_pending)), rows(list));
    }

    @Test
    public void sendRefusesEmptyFieldsAWrongLengthAndAKnownNumber() throws Exception {
        String known = addKin("Kari");
        ListKinsActivity list = openGuardians();
        RegisterKinActivity register = openRegisterKin(list);

        // An empty name is refused locally with a toast, and no request is sent.
        type(register, "", "41234567");
        assertFalse(send(register));
        assertEquals(text(R.string.there_exists_fields_that_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        // Seven digits are refused with an alert about the number, again without a request.
        type(register, "Ola", "4123456");
        assertFalse("a wrong length is not sent", send(register));
        assertEquals(text(R.string.error_message_phone_number_contains_country_code), dismissAlert());

        // A number that is already registered passes the local checks, so a request is sent, and
        // the server's refusal shows as an alert.
        type(register, "Kari", known);
        assertTrue(send(register));
        assertEquals(text(R.string.error_guardian_already_exists), alert());
    }

    /** A contact's number loses its +country code; one stored without it is kept; one that can't be read is told. */
    @Test
    public void contactNumberParsing() throws Exception {
        ListKinsActivity list = openGuardians();
        RegisterKinActivity register = openRegisterKin(list);

        // The +47 code and the dashes are both dropped: "+47 987-65-432" becomes "98765432".
        pickContact(register, "With Code", "+47 987-65-432");
        assertEquals("98765432", text(register, R.id.editTextKinMobileNumber));
        pickContact(register, "Without Code", "412-34-567");
        assertEquals("41234567", text(register, R.id.editTextKinMobileNumber));
        // Neither of the two picks raised an alert.
        assertNull(alert());

        // After the code only one digit is left; the app reports that it can't read the number.
        pickContact(register, "Too Short", "+47 1");
        assertEquals(text(R.string.error_message_problem_parsing_phone_number), alert());
    }

    @Test
    public void guardiansAnswersShowInTheList() throws Exception {
        String yes = addKin("Yes");
        String no = addKin("No");
        ListKinsActivity list = openGuardians();

        // Each kin's SMS reply is stored on the server; after refresh the rows show "accepted" as
        // confirmed and "rejected" as rejected.
        AppRunner.smsAnswer(yes, "accepted");
        AppRunner.smsAnswer(no, "rejected");
        refresh(list);

        assertEquals(Arrays.asList("Yes " + yes + " " + text(R.string.status_kin_confirmed),
                "No " + no + " " + text(R.string.status_kin_rejected)), rows(list));
    }

    /**
     * A failing kin load shows its own error, never "add a kin" (42), on each screen that loads the kins:
     * here the server refuses the password.
     */
    @Test
    public void failingKinLoadShowsItsOwnError() throws Exception {
        // A wrong stored password makes every kin request fail authentication; commit writes it
        // before any screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(text(R.string.prefs_name_user_info), Context.MODE_PRIVATE)
                .edit().putString("password", "wrong").commit();

        // All three screens that load kins are started before waiting, so their loads run side by
        // side.
        List<Activity> screens = new ArrayList<>(Arrays.asList(openGuardians(),
                AppRunner.launch(new Intent(home, RegisterAlarm.class)), AppRunner.launch(new Intent(home, SosAlarm.class))));
        waitForRequests();
        for (Activity screen : screens) {
            List<String> shown = new ArrayList<>();
            // Every screen's dialogs sit in one global shown list, so each dialog is matched to
            // its screen by owner activity.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.getOwnerActivity() == screen && dialog instanceof AlertDialog) {
                    shown.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
                }
            }
            String name = screen.getClass().getSimpleName();
            assertTrue(name, shown.contains(text(R.string.wrong_username_and_or_password)));
            assertFalse(name, shown.contains(text(R.string.error_message_set_alarm_at_least_one_kin)));
        }
    }

    /** Back pressed while the kins still load: the load ends quietly and the list opened next is right. */
    @Test
    public void leavingTheGuardiansWhileTheyLoadEndsQuietly() throws Exception {
        String kari = addKin("Kari");
        // The hold keeps the kin load from finishing, so back and destroy both happen while it is
        // still running.
        CountDownLatch hold = AppRunner.holdBackgroundTasks();
        home.findViewById(R.id.action_guardians).performClick();
        ListKinsActivity left = (ListKinsActivity) AppRunner.launchStarted();
        left.onBackPressed();
        // The screen is destroyed explicitly, so the released load ends against a destroyed
        // activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(left);
        AppRunner.releaseBackgroundTasks(hold);
        // Clears starts left over from the held screen, so the next launchStarted picks up only
        // the list opened below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // A list opened normally afterwards shows exactly the one kin.
        assertEquals(Arrays.asList(kari), numbers(openGuardians()));
    }

    /** A country chosen stays when the screen comes back from the contacts; with none selected, send is refused. */
    @Test
    public void theChosenCountryStaysAndNoCountryIsAnEmptyField() throws Exception {
        ListKinsActivity list = openGuardians();
        RegisterKinActivity register = openRegisterKin(list);
        // Opens the country picker; the loop clicks the item whose label is the Swedish entry.
        register.findViewById(R.id.button_choose_country).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = countries.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals("(+46) Sweden")) {
                shadowOf(countries).clickOnItem(i);
            }
        }
        pickContact(register, "Kari Nordmann", "701234567");
        // Pause and resume stand for coming back from the contacts. Resume may load again, hence
        // the wait before reading the label.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(register);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(register);
        waitForRequests();
        assertEquals("(+46) Sweden", text(register, R.id.button_choose_country));

        // A stored country the list does not offer: nothing is selected
        RuntimeEnvironment.getApplication().getSharedPreferences(text(R.string.prefs_name_user_info), Context.MODE_PRIVATE)
                .edit().putString("country_code", "1").commit();
        // Clears earlier starts, so launchStarted returns the register screen opened by the next
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.findViewById(R.id.button_add_new_kin).performClick();
        // The hold is taken after the click but before the launch, so the new screen's country
        // load stays pending.
        CountDownLatch hold = AppRunner.holdBackgroundTasks();
        RegisterKinActivity none = (RegisterKinActivity) AppRunner.launchStarted();
        // A tap while the countries load does nothing
        none.findViewById(R.id.button_choose_country).performClick();
        AppRunner.releaseBackgroundTasks(hold);
        waitForRequests();
        type(none, "Ola", "41234567");
        // No selected country counts as an empty field and gets the same toast as an empty name.
        assertFalse(send(none));
        assertEquals(text(R.string.there_exists_fields_that_cannot_be_empty), ShadowToast.getTextOfLatestToast());
    }

    // ---- the user's steps

    private ListKinsActivity openGuardians() {
        // Tab click, then launch of the activity it started, then a wait for the kin load to end.
        home.findViewById(R.id.action_guardians).performClick();
        ListKinsActivity list = (ListKinsActivity) AppRunner.launchStarted();
        waitForRequests();
        return list;
    }

    private RegisterKinActivity openRegisterKin(ListKinsActivity list) {
        // Clears any alert left from loading the list, so later alert() calls read only alerts
        // from the register screen.
        dismissAlert();
        list.findViewById(R.id.button_add_new_kin).performClick();
        RegisterKinActivity register = (RegisterKinActivity) AppRunner.launchStarted();
        // The label is set only once the country list has loaded, so this waits for that load.
        AppRunner.waitFor(() -> text(register, R.id.button_choose_country).startsWith("(+"));
        return register;
    }

    private static void refresh(ListKinsActivity list) {
        // The refresh menu item makes the list load the kins again.
        shadowOf(list).clickMenuItem(R.id.refresh);
        waitForRequests();
    }

    /** Waits until no request's progress dialog shows. */
    private static void waitForRequests() {
        AppRunner.waitFor(() -> !requestShowing());
    }

    private static boolean requestShowing() {
        // Any showing dialog that is not an AlertDialog counts as a request in progress; alerts
        // are excluded because results and errors use them.
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> !(dialog instanceof AlertDialog) && dialog.isShowing());
    }

    /** Presses send; tells whether that sent a request. */
    private static boolean send(RegisterKinActivity register) {
        register.findViewById(R.id.buttonSendkinSMS).performClick();
        // Read right after the click, since the progress dialog is gone once the request ends.
        boolean sent = requestShowing();
        waitForRequests();
        return sent;
    }

    private static void clickRow(ListKinsActivity list, int row, int arrow) {
        ListView view = list.findViewById(R.id.listViewMyKins);
        // Asks the adapter for a fresh view at row + 1, skipping the header, and clicks its arrow
        // there.
        view.getAdapter().getView(row + 1, null, view).findViewById(arrow).performClick();
        waitForRequests();
    }

    /** Long press on the kin's row, then the context menu's delete. */
    private static void delete(ListKinsActivity list, int row) {
        ListView view = list.findViewById(R.id.listViewMyKins);
        // A long click needs a laid-out child, so this waits until the list holds the row.
        // getChildAt counts visible children only, hence the first visible position is subtracted.
        AppRunner.waitFor(() -> view.getChildCount() > row + 1);
        view.getChildAt(row + 1 - view.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The context menu's first item must be delete before it is clicked.
        assertEquals(list.getString(R.string.delete_kin), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        waitForRequests();
    }

    private static void type(RegisterKinActivity register, String name, String number) {
        ((TextView) register.findViewById(R.id.editTextFirstnameKin)).setText(name);
        ((TextView) register.findViewById(R.id.editTextKinMobileNumber)).setText(number);
    }

    /** Picks from the contacts as the system does: ACTION_PICK answered with a contact's URI. */
    private static void pickContact(RegisterKinActivity register, String name, String number) {
        // Static fields, because Robolectric creates the provider instance and the test never
        // holds it; set before registering.
        Contacts.name = name;
        Contacts.number = number;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        register.findViewById(R.id.button_add_kin_from_contact_list).performClick();
        // The click must start ACTION_PICK on the contacts for a result; the answer is the URI of
        // contact ID.
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Contacts.ID)));
    }

    // ---- what the screens show

    /** Each kin row as "name number state", in list order. */
    private static List<String> rows(ListKinsActivity list) {
        List<String> rows = new ArrayList<>();
        for (View row : kinRows(list)) {
            // Name, number and status text joined by single spaces, for example "Kari Nordmann
            // 91234567 " followed by the pending text.
            rows.add(text(row, R.id.textViewKinName) + " " + text(row, R.id.textViewKinMobile) + " "
                    + text(row, R.id.textViewKinConfirmedText));
        }
        return rows;
    }

    private static List<String> numbers(ListKinsActivity list) {
        List<String> numbers = new ArrayList<>();
        for (View row : kinRows(list)) {
            numbers.add(text(row, R.id.textViewKinMobile));
        }
        return numbers;
    }

    /** The rows between the list's header and footer, as its adapter binds them. */
    private static List<View> kinRows(ListKinsActivity list) {
        ListView view = list.findViewById(R.id.listViewMyKins);
        List<View> rows = new ArrayList<>();
        // Skips the first and last adapter positions; an empty list has a count of 2, so the loop
        // runs from 1 to below 1 and adds nothing.
        for (int i = 1; i < view.getAdapter().getCount() - 1; i++) {
            rows.add(view.getAdapter().getView(i, null, view));
        }
        return rows;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the alert dialog showing, or null. */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A latest alert that has already been dismissed gives null, so an old alert is not read
        // again.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    private static String dismissAlert() {
        String message = alert();
        if (message != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return message;
    }

    // ---- the server's side, through the app's own request code and the SMS-answer stand-in

    private static int numbersGiven;

    private static String freshNumber(String first) {
        // Microseconds plus a counter, modulo 10^7 and zero-padded to seven digits. For example,
        // 1234567890123 µs with counter 0 gives 7890123, and "9" makes "97890123". The counter
        // keeps two calls within the same microsecond apart.
        return first + String.format("%07d", (System.nanoTime() / 1000 + numbersGiven++) % 10000000);
    }

    private static String addKin(String name) throws Exception {
        String number = freshNumber("9");
        Context app = RuntimeEnvironment.getApplication();
        // Sends the same register request RegisterKinActivity builds, with country code 47; the
        // helper's answer must be positive for the kin to count as added.
        int id = ResponsHelper.getStatusRequest(app,
                AppConfig.getUri(AppConfig.getRegisterKinRequest(app, name, number, "47")), "RegisterKinActivity");
        assertTrue(id > 0);
        return number;
    }

    /** A time alarm that is on, for this kin, sent as RegisterAlarm sends it. */
    private static void setAlarmWith(int kinId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Only the kin's id is filled in; it is marked selected, so the alarm carries it.
        Kin kin = new Kin(String.valueOf(kinId), "", "", Kin.KinAcceptanceStatus.ACCEPTED);
        kin.setSelected(true);
        Alarm alarm = new Alarm();
        // The alarm time lies far ahead, so the alarm is still on when the delete is tried.
        alarm.setAlarmTime("2099-01-01 08:00:00");
        alarm.setKins(new ArrayList<>(Arrays.asList(kin)));
        String request = alarm.getAddTimeAlarmToUriRequest(
                app.getSharedPreferences(text(R.string.prefs_name_user_info), Context.MODE_PRIVATE));
        // A status of 1 means the server stored the alarm.
        assertEquals(1, (int) ResponsHelper.getStatusRequest(app,
                AppConfig.getUri(AppConfig.getAddAlarmRequest(request)), "RegisterAlarm"));
    }

    /** The contacts as the system's provider answers the app's two queries: the picked contact, then its phones. */
    public static class Contacts extends ContentProvider {
        static final long ID = 7;
        static String name;
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A prefix match catches both the contacts URI and the per-contact URI the pick
            // returns; the answer is one contact row with a phone number.
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
                contact.addRow(new Object[] { ID, name, 1 });
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
            // The phones query gets the number only when its selection names this contact; any
            // other selection gets an empty cursor.
            if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + ID)) {
                phones.addRow(new Object[] { number });
            }
            return phones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

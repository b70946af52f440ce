/*
 * Each test builds a push message as a Bundle of string pairs, hands it to PushService.deliver and
 * drains the main looper so the receiver's work has finished. It then reads what the app left
 * behind: started activities, stopped services, posted notifications, preferences and toasts.
 * Preferences written before a push, such as the login flag or the tracking flags, choose which
 * branch the receiver takes. Notification checks read the notification stored under id 4097 and
 * follow its content PendingIntent to the screen a tap would open.
 */
package no.ixvomex.alarmapplication.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.c2dm.PushService;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.CampaignActivity;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.activity.StatusListAlarmDetailsUpdate;
import no.ixvomex.alarmapplication.activity.StopAlarmActivity;
import no.ixvomex.alarmapplication.activity.VitusActivity;
import no.ixvomex.alarmapplication.push.Config;
import no.ixvomex.alarmapplication.services.MotionService;
import no.ixvomex.alarmapplication.services.TrackingService;
import no.ixvomex.safetyalarm.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push broadcasts from the push stand-in, as the manifest-registered PushReceiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    /**
     * Robolectric gives each test a fresh application, so preferences and the recorded activity,
     * service and notification queues never carry over from one test to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registrationStoresKeyAndServiceErrorKeepsIt() {
        // Starting the app answers its push registration, so a key and the force flag are already
        // stored before the test tries the error path.
        AppRunner.start();
        SharedPreferences push = prefs(R.string.prefs_app_data);
        String key = push.getString(Config.C2DM_REGISTRATION_ID, null);
        assertNotNull(key);
        assertTrue(push.getBoolean(Config.FORCE_REGISTRATION, false));

        // With no active network the following registration runs without connectivity, and the
        // test then requires the earlier key to survive unchanged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The intent has the shape of a REGISTER request: a target package, an "app" PendingIntent
        // and a "sender" extra.
        PushService.register(app, new Intent(PushService.REGISTER).setPackage("com.google.android.gsf")
                .putExtra("app", PendingIntent.getBroadcast(app, 0, new Intent(), 0)).putExtra("sender", "sender"));
        // Idling delivers the broadcasts that registration posts, so the key check runs only after
        // the receiver has handled them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(key, push.getString(Config.C2DM_REGISTRATION_ID, null));
    }

    @Test
    public void triggeredAlarmOpensStatusDetails() {
        // With "alarm_is_triggered" set to "1" the alarm id reaches the status details screen
        // under the differently spelled extra "alarmId".
        push("alarm_id", "42", "alarm_is_triggered", "1");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusListAlarmDetailsUpdate.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("alarmId"));
    }

    @Test
    public void alarmMessageOpensStopAlarmWithItsExtras() {
        // With "0" the stop screen opens instead, and the id is carried twice: as the string "7"
        // and, parsed, as the int 7 under Config.PUSH_NOTIFY_ALARM_ID, where the -1 default would
        // show it missing.
        push("alarm_id", "7", "alarm_is_triggered", "0", "sound", "Signal", "body", "Time alarm");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StopAlarmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("alarm_id"));
        assertEquals("Signal", started.getStringExtra("sound"));
        assertEquals("Time alarm", started.getStringExtra("body"));
        assertEquals(7, started.getIntExtra(Config.PUSH_NOTIFY_ALARM_ID, -1));
    }

    @Test
    public void campaignMessagesNotifyLoggedInUserOnly() {
        push("notification", "campaign_notification", "action", "campaign_message", "body", "b", "notification_summary", "s");
        // No "login_user" flag has been stored yet, so the campaign push must post nothing.
        assertTrue(notifications().getAllNotifications().isEmpty());

        // commit writes synchronously, so the very next push already sees the user as logged in.
        prefs(R.string.prefs_name_user_info).edit().putBoolean("login_user", true).commit();
        // A partner campaign carries its body, summary and sub view into the tap intent as the
        // pending_* extras.
        push("notification", "campaign_notification", "action", "campaign_partner", "body", "Partner",
                "notification_summary", "Offer", "sub_view", "2");
        Intent tap = tapIntent(VitusActivity.class);
        assertEquals("Partner", tap.getStringExtra("pending_notification"));
        assertEquals("Offer", tap.getStringExtra("pending_notification_title"));
        assertEquals("2", tap.getStringExtra("pending_subview"));

        // The message uses the key "campain_ad_id" while the tap intent carries "campaign_ad_id";
        // the test pins both spellings.
        push("notification", "campaign_notification", "action", "campaign_advert", "campain_ad_id", "5");
        assertEquals("5", tapIntent(CampaignActivity.class).getStringExtra("campaign_ad_id"));

        push("notification", "campaign_notification", "action", "campaign_message", "body", "Hello",
                "notification_summary", "News");
        // Every campaign push reuses id 4097, so tapIntent always reads the notification from the
        // latest push.
        tap = tapIntent(HomeActivity.class);
        assertEquals("Hello", tap.getStringExtra("pending_notification"));
        assertEquals("News", tap.getStringExtra("pending_notification_title"));
    }

    @Test
    public void endOfPositionSharingStopsTrackingAndTellsUser() {
        SharedPreferences user = prefs(R.string.prefs_name_user_info);
        user.edit().putBoolean("tracking", true).putBoolean("motion", true).commit();
        // This push carries only a body, and the receiver acts on that exact text.
        push("body", "Deling av posisjon er avsluttet.");

        assertFalse(user.getBoolean("tracking", true));
        assertFalse(user.getBoolean("motion", true));
        // getNextStoppedService consumes the recorded stops in order, so tracking must be stopped
        // before motion.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MotionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Notification notification = notifications().getNotification(4097);
        assertEquals(R.drawable.ic_stat_location_disabled, notification.getSmallIcon().getResId());
        assertEquals("Deling av posisjon er avsluttet.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.gps_tracking_is_now_finish), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Arguments alternate key and value, so an odd count runs past the end at i + 1 and throws.
     */
    private void push(String... keysAndValues) {
        Bundle message = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        PushService.deliver(app, message);
        // Idling runs whatever the receiver posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks what all campaign notifications share (the forum icon, auto-cancel and the target
     * screen) and returns the saved tap intent so the caller can check its extras.
     */
    private Intent tapIntent(Class<?> screen) {
        Notification notification = notifications().getNotification(4097);
        assertEquals(R.drawable.ic_button_information_forum, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes a string resource id, because the app names its preference files by resource.
     */
    private SharedPreferences prefs(int name) {
        return app.getSharedPreferences(app.getString(name), Context.MODE_PRIVATE);
    }
}

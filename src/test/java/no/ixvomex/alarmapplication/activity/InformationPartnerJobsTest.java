/*
 * Walks the information, partner, pharmacy finder, campaign and intro video screens, each reached
 * from a fresh log-in through AppRunner. After every click the main looper is idled, so posted
 * work runs before the asserts. Started intents are read from activity shadows, and WebView loads
 * and script bridge calls from the WebView shadow. Push messages go through PushService, and the
 * posted notification's content intent is replayed as the user's tap.
 */
package no.ixvomex.alarmapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.doubleclick.DfpAdView;
import com.google.android.c2dm.PushService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.safetyalarm.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The information, partner, campaign and video screens, each from the app's start after a log-in. */
@RunWith(RobolectricTestRunner.class)
public class InformationPartnerJobsTest {
    /**
     * The address the information video button must open.
     */
    private static final String VIDEO = "http://www.youtube.com/watch?v=jqMKRh4Qkcg&feature=youtu.be&hd=1";
    /**
     * Shared by every test for the package manager, system services and the user-info preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void informationOpensVideoForumTermsAndAbout() {
        Activity settings = tab(AppRunner.startLoggedIn("95561001"), R.id.action_pref);
        Activity info = open(settings, R.id.button_see_information);
        assertTrue(info instanceof InformationActivity);

        click(info, R.id.button_information_video);
        Intent video = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(VIDEO, video.getDataString());
        // With no video app installed, the intent is implicit, with no component. After a package
        // with that name is installed, the same click targets its watch activity.
        assertNull(video.getComponent());
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youTube);
        click(info, R.id.button_information_video);
        assertEquals("com.google.android.youtube.WatchActivity", shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        Activity forum = open(info, R.id.button_information_forum);
        WebView page = forum.findViewById(R.id.webview_main);
        assertEquals(InformationActivity.URL_IXVOMEX_WEB, shadowOf(page).getLastLoadedUrl());
        assertEquals(forum.getString(R.string.ixvomex), text(forum, R.id.actionbar_top_title));
        assertEquals(forum.getString(R.string.information_forum), text(forum, R.id.textview_info_header));
        assertTrue(forum.findViewById(R.id.textview_info_header).isShown());
        // Returning true means the screen loads the link in its own WebView; following a link
        // hides the header.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://m.vendor-portal.example/?p=12"));
        assertEquals("http://m.vendor-portal.example/?p=12", shadowOf(page).getLastLoadedUrl());
        assertFalse(forum.findViewById(R.id.textview_info_header).isShown());
        // The first back only goes back in the WebView to the start page; the second finishes the
        // screen.
        forum.onBackPressed();
        assertFalse(forum.isFinishing());
        assertEquals(InformationActivity.URL_IXVOMEX_WEB, shadowOf(page).getLastLoadedUrl());
        forum.onBackPressed();
        assertTrue(forum.isFinishing());

        Activity terms = open(info, R.id.button_information_eula);
        assertEquals(app.getString(R.string.eula_url), shadowOf((WebView) terms.findViewById(R.id.webview_main)).getLastLoadedUrl());
        assertEquals(terms.getString(R.string.information_eula), text(terms, R.id.actionbar_top_title));
        assertEquals(View.GONE, terms.findViewById(R.id.textview_info_header).getVisibility());
        assertNull(terms.findViewById(R.id.button_accept));

        Activity about = open(info, R.id.button_information_about);
        assertEquals("http://www.vendor.example/info/about.html", shadowOf((WebView) about.findViewById(R.id.webview_main)).getLastLoadedUrl());
        assertEquals(about.getString(R.string.ixvomex), text(about, R.id.actionbar_top_title));
        assertEquals(View.GONE, about.findViewById(R.id.textview_info_header).getVisibility());
    }

    @Test
    public void partnerHomeShowsAdOpensPagesAndPendingNotification() {
        HomeActivity home = AppRunner.startLoggedIn("95561002");
        // The partner tab must be visible for this user before it is clicked.
        assertTrue(home.findViewById(R.id.action_vitus).isShown());
        Activity partner = tab(home, R.id.action_vitus);
        assertTrue(partner instanceof VitusActivity);
        ViewGroup ad = partner.findViewById(R.id.adExpander);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("/AD_NETWORK_ID/DiabetesGuard_NO_PartnerTab_HalfPage", ((DfpAdView) ad.getChildAt(0)).getAdUnitId());

        click(partner, R.id.button_vitus_information);
        assertPage(shadowOf(partner).getNextStartedActivity(), R.string.url_vitus_info);
        click(partner, R.id.button_vitus_homepage);
        assertPage(shadowOf(partner).getNextStartedActivity(), R.string.url_vitus_home);
        click(partner, R.id.button_vitus_find_apotek);
        assertEquals(VitusFinderActivity.class.getName(), shadowOf(partner).getNextStartedActivity().getComponent().getClassName());
        Activity eresept = open(partner, R.id.button_vitus_order_eresept);
        assertTrue(eresept instanceof WebViewActivity);
        assertEquals(app.getString(R.string.url_vitus_eresept),
                shadowOf((WebView) eresept.findViewById(R.id.full_webview)).getLastLoadedUrl());

        // A partner campaign whose sub_view names the e-prescription page. The tapped screen shows
        // a dialog with notification_summary as its title and body as its message.
        push("action", "campaign_partner", "body", "Half price on vitamins", "notification_summary", "Offer", "sub_view", "eresept");
        Activity tapped = AppRunner.launch(tapIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offer", shadowOf(dialog).getTitle().toString());
        assertEquals("Half price on vitamins", shadowOf(dialog).getMessage().toString());
        // The negative button leads on to the page named by sub_view; idling runs the posted
        // start.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertPage(shadowOf(tapped).getNextStartedActivity(), R.string.url_vitus_eresept);

        // Setting ads_should_display to "0" hides the ad container the next time the screen is
        // created.
        userInfo().edit().putString("ads_should_display", "0").commit();
        ad = AppRunner.launch(new Intent(app, VitusActivity.class)).findViewById(R.id.adExpander);
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void pharmacyFinderLocatesUserCallsAndGuidesToChosenPharmacy() throws Exception {
        Activity partner = tab(AppRunner.startLoggedIn("95561003"), R.id.action_vitus);
        Activity finder = open(partner, R.id.button_vitus_find_apotek);
        WebView map = finder.findViewById(R.id.vitusMapView);
        assertEquals("https://api2.vendor.example:8443/partner/Map.aspx", shadowOf(map).getLastLoadedUrl());
        // Ends the map page load by hand; the finder then shows dialog 71.
        shadowOf(map).getWebViewClient().onPageFinished(map, AppConfig.URL_VITUS_MAP);
        assertEquals(Integer.valueOf(71), shadowOf(finder).getLastShownDialogId());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.91);
        here.setLongitude(10.75);
        here.setTime(System.currentTimeMillis());
        // A location fix arrives. Dialog 71 goes away, the map is told to reset, and the bridge
        // hands the fix to the page as strings.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(finder).getDialogById(71));
        assertEquals("javascript:resetLocation()", shadowOf(map).getLastLoadedUrl());
        assertEquals("59.91", callPage(map, "getLatitude"));
        assertEquals("10.75", callPage(map, "getLongitude"));

        // The bridge takes "name#phone#lat#lon"; the screen shows the name with a prefix and
        // centres the map on the given coordinates.
        callPage(map, "showApotekInfo", "Majorstuen#22334455#59.93#10.71");
        assertEquals(View.VISIBLE, finder.findViewById(R.id.info_overlay).getVisibility());
        assertEquals("Vitusapotek Majorstuen", text(finder, R.id.apotek_name));
        assertEquals("javascript:showLocationByLatLon(59.93,10.71);", shadowOf(map).getLastLoadedUrl());
        click(finder, R.id.button_ring_apotek);
        Intent call = shadowOf(finder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the pharmacy's digits with +47 in front.
        assertEquals("tel:+4722334455", call.getDataString());
        click(finder, R.id.button_directions_to_apotek);
        // Directions run from the user's fix to the chosen pharmacy.
        assertEquals("http://maps.google.com/maps?saddr=59.91,10.75&daddr=59.93,10.71",
                shadowOf(finder).getNextStartedActivity().getDataString());

        // Searching again from the title bar: with no provider on dialog 22, with no fix dialog 21.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(finder, R.id.action_findposition);
        // With both providers off, the search shows dialog 22.
        assertEquals(Integer.valueOf(22), shadowOf(finder).getLastShownDialogId());
        shadowOf(finder).getDialogById(22).dismiss();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(finder, R.id.action_findposition);
        assertEquals(Integer.valueOf(71), shadowOf(finder).getLastShownDialogId());
        // With GPS on but no fix, dialog 71 shows first, and after 31 seconds it is replaced by
        // dialog 21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(Integer.valueOf(21), shadowOf(finder).getLastShownDialogId());
    }

    @Test
    public void campaignPushShowsItsAd() {
        AppRunner.startLoggedIn("95561004");
        push("action", "campaign_advert", "campain_ad_id", "Summer Sale");
        // The campaign screen is built from the notification's own intent, so it reads the ad id
        // from the push.
        ActivityController<CampaignActivity> campaign = Robolectric.buildActivity(CampaignActivity.class, tapIntent()).setup();
        ViewGroup content = campaign.get().findViewById(R.id.content_import);
        assertEquals("/YOUR_NETWORK_CODE/SummerSale", ((DfpAdView) content.getChildAt(0)).getAdUnitId());
        // Coming back to the screen keeps one banner.
        campaign.pause().resume();
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void introVideoPlaysClipThenOpensWelcome() throws Exception {
        Intent system = new Intent().setClassName(app, VideoActivity.class.getName());
        // Other apps can start the video screen by class name only if it is exported.
        assertTrue(app.getPackageManager().resolveActivity(system, 0).activityInfo.exported);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, system).setup();
        Activity video = controller.get();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.surface));
        // The player is set to the raw clip by its resource URI.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.diabetesalarm_android, player.getVideoURIString());
        try (InputStream clip = app.getResources().openRawResource(R.raw.diabetesalarm_android)) {
            byte[] head = new byte[8];
            assertEquals(8, clip.read(head));
            // Bytes 4 to 7 of an ISO base media file, as MP4 uses, read "ftyp".
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        }
        // Preparing starts the clip, so it must start again after every resume.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // Leaving and coming back prepares the clip again, which starts it again.
        controller.pause().resume();
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // When the clip ends, the welcome screen opens and the result is set to OK; back does the
        // same.
        player.getOnCompletionListener().onCompletion(null);
        assertWelcome(shadowOf(video).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        video.onBackPressed();
        assertWelcome(shadowOf(video).getNextStartedActivity());
    }

    private void assertWelcome(Intent intent) {
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("welcome_exit", intent.getAction());
        // The flags must match exactly, so an extra flag also fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    private void assertPage(Intent intent, int url) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(app.getString(url), intent.getStringExtra("url"));
    }

    /** Calls a bridge method the way the page's script can: only those marked for JavaScript. */
    private static Object callPage(WebView map, String name, Object... args) throws Exception {
        // "Android" is the name under which the page's script sees the bridge.
        Object bridge = shadowOf(map).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            // Only methods marked for JavaScript are callable; any other name ends in the
            // AssertionError below. setAccessible lets invoke work when the bridge's class is not
            // public.
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                Object result = method.invoke(bridge, args);
                // Runs what the bridge method posted to the main thread before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new AssertionError(name + " is not open to the page");
    }

    private void push(String... keysAndValues) {
        Bundle message = new Bundle();
        // Every push carries campaign_notification; the remaining pairs choose the campaign.
        message.putString("notification", "campaign_notification");
        // Arguments come as key and value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        PushService.deliver(app, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the user's tap on the latest notification sends. */
    private Intent tapIntent() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted; each test posts only one.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static Activity tab(Activity screen, int tab) {
        click(screen, tab);
        // launchStarted creates the activity that the click asked to start.
        return AppRunner.launchStarted();
    }

    private static Activity open(Activity screen, int button) {
        click(screen, button);
        return AppRunner.launchStarted();
    }

    private static void click(Activity screen, int id) {
        // performClick returns true only when a click listener ran, so a button with nothing wired
        // to it fails here.
        assertTrue(screen.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private android.content.SharedPreferences userInfo() {
        return app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE);
    }
}

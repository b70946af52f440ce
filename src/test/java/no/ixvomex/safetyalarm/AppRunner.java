/*
 * Robolectric only records the activities and services the app starts, as intents in the
 * application shadow. launchStarted drains that queue in order and builds each activity through
 * its full setup. After every launch, answerPushRegistrations hands REGISTER services to
 * PushService.register and queues the other services again, so tests can still read them.
 * startLoggedIn builds on start by signing up, storing credentials and restarting until
 * HomeActivity shows. holdBackgroundTasks and releaseBackgroundTasks block
 * AsyncTask.SERIAL_EXECUTOR with a latch, and waitFor polls the main looper under a 20 second
 * deadline.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.c2dm.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.activity.HomeActivity;
import no.ixvomex.alarmapplication.utils.AppConfig;
import no.ixvomex.alarmapplication.utils.ResponsHelper;
import no.ixvomex.alarmapplication.utils.RestJsonClient;
import no.ixvomex.backend.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app under Robolectric, which only records what the app starts:
 * it launches the recorded activities in order, answers push registrations, and waits for
 * background work.
 */
public final class AppRunner {

    /** The password of the users startLoggedIn signs up. */
    public static final String PASSWORD = "secret";

    private AppRunner() {
    }

    /**
     * Opens the launcher activity and everything it starts, with the replacement backend serving
     * the address the app is pointed at; returns the screen left showing.
     */
    public static Activity start() {
        // The backend is brought up before the loader is built, because setup runs the loader's
        // lifecycle at once.
        ReplacementServer.ensureStarted();
        Activity loader = Robolectric.buildActivity(ApplicationConfigLoader.class).setup().get();
        Activity shown = launchStarted();
        // If every launched activity finished, or none was started, the loader itself is returned.
        return shown != null ? shown : loader;
    }

    /**
     * Signs up a user with this Norwegian number on the replacement backend, through the request
     * the sign-up screen sends, stores the credentials as the log-in screen does, and starts the app
     * again: the welcome screen logs in by itself. Returns the home screen it opens.
     */
    public static HomeActivity startLoggedIn(String phone) {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // The sign-up fields are slash-separated in the order the sign-up request expects, with
        // the app name taken from resources.
        String data = "Ola/Nordmann/" + phone + "/47/" + PASSWORD + "/android/nb/nb_NO/3600/" + app.getString(R.string.app_name);
        try {
            int status = ResponsHelper.getStatusRequest(app,
                    AppConfig.getUri(AppConfig.getShortRegisterRequest(data)), "RegisterUserActivity");
            // Only status 1 counts as a successful sign-up.
            if (status != 1) {
                throw new IllegalStateException("sign-up refused: " + status);
            }
        } catch (Exception e) {
            // The catch also wraps the refusal thrown above, so a refused sign-up surfaces as an
            // IllegalStateException whose cause names the status.
            throw new IllegalStateException(e);
        }
        // commit is synchronous, so the start that follows already reads the stored credentials.
        app.getSharedPreferences(app.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE).edit()
                .putString("username", phone).putString("password", PASSWORD).putString("country_code", "47")
                .putBoolean("login_user", true).commit();

        // The log-in runs in the background: Home opens during start() or a little later.
        Activity shown = start();
        // Each round waits until some activity has been requested and then launches all of them;
        // each waitFor call allows 20 seconds.
        while (!(shown instanceof HomeActivity)) {
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            shown = launchStarted();
        }
        return (HomeActivity) shown;
    }

    /**
     * Adds a guardian with this Norwegian number to the logged-in user's list, as the guardian
     * screen does, and lets the replacement backend take the guardian's SMS answer "accepted".
     * Returns the guardian's kin id.
     */
    public static int addAcceptedKin(String name, String kinPhone) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            int kinId = ResponsHelper.getStatusRequest(app,
                    AppConfig.getUri(AppConfig.getRegisterKinRequest(app, name, kinPhone, "47")), "RegisterKinActivity");
            // A negative value is a refusal code rather than a kin id.
            if (kinId < 0) {
                throw new IllegalStateException("guardian not added: " + kinId);
            }
            smsAnswer(kinPhone, "accepted");
            return kinId;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A guardian's SMS answer ("accepted" or "rejected") to a guardian request or a triggered alarm,
     * through the replacement backend's stand-in route; fails unless it answered one.
     */
    public static void smsAnswer(String kinPhone, String word) throws Exception {
        // The path is the route followed directly by "47/", the phone number and the word.
        String reply = RestJsonClient.connect("https://" + AppConfig.URL_SERVER_ADDRESS + "/"
                + ReplacementServer.KIN_REPLY_ROUTE + "47/" + kinPhone + "/" + word);
        // The reply doubles as the failure message, so a failed answer shows what the server sent.
        assertTrue(reply, reply.contains("\"ok\""));
    }

    /** Launches each activity the app has asked for, in order; returns the last one still open. */
    public static Activity launchStarted() {
        Activity shown = null;
        Intent intent;
        // getNextStartedActivity consumes the queue, and activities started during a launch are
        // appended to it, so this loop also picks them up.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity activity = launch(intent);
            // Registrations an activity asks for are answered before the next activity is
            // launched.
            answerPushRegistrations();
            // Activities that finish themselves during setup are skipped, so the result is the
            // last screen still open.
            if (!activity.isFinishing()) {
                shown = activity;
            }
        }
        return shown;
    }

    /**
     * Answers each push REGISTER service intent the app has started through the push stand-in and
     * delivers its broadcast; the other started services stay recorded, in order.
     */
    public static void answerPushRegistrations() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (PushService.REGISTER.equals(started.getAction())) {
                PushService.register(app, started);
            } else {
                others.add(started);
            }
        }
        // Re-starting the other services puts them back in the recorded queue in their original
        // order.
        others.forEach(app::startService);
        // Idling delivers the broadcasts the registrations posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Requires an explicit component, whose class name is resolved and then built through full
     * setup with the given intent.
     */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the app's background tasks, which run one after another, until the returned latch is
     * given to releaseBackgroundTasks: the screen's requests stay in flight meanwhile.
     */
    public static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so every task queued after this blocking
        // one waits until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return hold;
    }

    /** Lets the held tasks run and waits until they and their answers on the main thread are done. */
    public static void releaseBackgroundTasks(CountDownLatch hold) {
        hold.countDown();
        CountDownLatch done = new CountDownLatch(1);
        // This marker task runs only after every earlier task on the serial executor, so its count
        // reaching zero means they are all done.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // The final idle runs what the last task posted to the main thread after waitFor saw the
        // marker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The condition is checked right after each idle and before the deadline, so a
            // condition met on the last pass still returns normally.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

package no.ixvomex.safetyalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.c2dm.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.ixvomex.backend.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app under Robolectric, which only records what the app starts:
 * it launches the recorded activities in order, answers push registrations, and waits for
 * background work.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /**
     * Opens the launcher activity and everything it starts, with the replacement backend serving
     * the address the app is pointed at; returns the screen left showing.
     */
    public static Activity start() {
        ReplacementServer.ensureStarted();
        Activity loader = Robolectric.buildActivity(ApplicationConfigLoader.class).setup().get();
        Activity shown = launchStarted();
        return shown != null ? shown : loader;
    }

    /** Launches each activity the app has asked for, in order; returns the last one still open. */
    public static Activity launchStarted() {
        Activity shown = null;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Activity activity = launch(intent);
            answerPushRegistrations();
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
        others.forEach(app::startService);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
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

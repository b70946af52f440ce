package no.ixvomex.safetyalarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the system's part for the app under Robolectric, which only records what the app starts:
 * it launches the recorded activities in order, and waits for background work.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Opens the launcher activity and everything it starts; returns the screen left showing. */
    public static Activity start() {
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
            if (!activity.isFinishing()) {
                shown = activity;
            }
        }
        return shown;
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

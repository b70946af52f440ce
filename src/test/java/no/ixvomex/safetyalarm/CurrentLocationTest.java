/*
 * Drives CurrentLocation against Robolectric's LocationManager shadow. simulateLocation feeds
 * fixes in, and idleFor moves the main looper's clock forward so the timeout can fire. The
 * callback appends every location and context it gets to two lists, so tests count the calls and
 * inspect their arguments. Each test starts its own search.
 */
package no.ixvomex.safetyalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import no.ixvomex.alarmapplication.R;
import no.ixvomex.alarmapplication.location.CurrentLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The position search every alarm screen starts: its result, its timeout and its cancel. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final List<Location> results = new ArrayList<>();
    private final List<Context> contexts = new ArrayList<>();
    /**
     * A null location is recorded too, which is how the timeout result shows up.
     */
    private final CurrentLocation.LocationResult result = new CurrentLocation.LocationResult() {
        @Override
        public void gotLocation(Location location, Context context) {
            results.add(location);
            contexts.add(context);
        }
    };

    /**
     * Builds a GPS fix with 12 m accuracy, stamped with the current time.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void simulate(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        // Idling runs the listener callbacks posted to the main looper before the caller checks
        // the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFixIsStoredThenHandedOnWithTheCallersContextUntilCancelled() {
        CurrentLocation search = new CurrentLocation();
        // The 0.5 is the timeout in minutes, so 30 seconds.
        assertTrue(search.getLocation(context, result, 0.5f));

        simulate(fix(59.91, 10.75));
        assertEquals(1, results.size());
        assertEquals(59.91, results.get(0).getLatitude(), 1e-9);
        assertSame(context, contexts.get(0));
        // The fix is also written to the user preferences as text, so 59.91 is stored as "59.91".
        assertEquals("59.91", context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE).getString("latitude", null));
        assertEquals("10.75", context.getSharedPreferences(context.getString(R.string.prefs_name_user_info), Context.MODE_PRIVATE).getString("longitude", null));

        // No timeout after a fix, and the search goes on until it is cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        simulate(fix(60.39, 5.32));
        assertEquals(2, results.size());
        assertEquals(5.32, results.get(1).getLongitude(), 1e-9);

        search.cancelTimer();
        simulate(fix(63.43, 10.39));
        // After cancelTimer the third fix is dropped, so the count stays at 2.
        assertEquals(2, results.size());
    }

    @Test
    public void withoutAFixTheTimeoutInMinutesGivesNull() {
        assertTrue(new CurrentLocation().getLocation(context, result, 0.5f));

        // At 29 of the 30 seconds nothing has fired; one more second reaches 0.5 minutes and
        // delivers null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, results.size());
        assertNull(results.get(0));

        // The search has ended: a late fix is not handed on
        simulate(fix(59.91, 10.75));
        assertEquals(1, results.size());
    }

    @Test
    public void aCancelledSearchNeverCallsBack() {
        // Cancelling a search that never started must not throw.
        new CurrentLocation().cancelTimer();
        CurrentLocation search = new CurrentLocation();
        assertTrue(search.getLocation(context, result, 0.5f));
        search.cancelTimer();
        // A second cancel is allowed as well.
        search.cancelTimer();

        simulate(fix(59.91, 10.75));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void withLocationServicesOffTheSearchDoesNotStart() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // With both providers off, getLocation returns false, and even a minute later there is no
        // callback.
        assertFalse(new CurrentLocation().getLocation(context, result, 0.5f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(results.isEmpty());
    }
}

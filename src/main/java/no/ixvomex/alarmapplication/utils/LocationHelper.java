package no.ixvomex.alarmapplication.utils;

import android.location.Location;

/**
 * Keeps one best fix in static state, shared by every caller and instance.
 */
public class LocationHelper {
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static Location currentBestLocation = null;

    public LocationHelper() {
    }

    public static Location getCurrentBestLocation() {
        return currentBestLocation;
    }

    public static void setCurrentBestLocation(Location currentBestLocation) {
        LocationHelper.currentBestLocation = currentBestLocation;
    }

    /**
     * Determines whether one location reading is better than the current location fix
     *
     * @param location  The new location that you want to evaluate
     * @return true    If you set the new location as the most accurate
     */
    public static boolean isBetterLocation(Location location) {
        // True exactly when the argument replaced the held fix.
        boolean result = false;
        // When nothing is held, any argument is stored, even null. Once a fix is held, a null
        // argument throws.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            currentBestLocation = location;
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Fixes exactly two minutes apart are neither significantly newer nor older, so they fall
        // through to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            result = true;
            currentBestLocation = location;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            result = false;
        } else {
            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            // The float difference is truncated first. A fix 0.9 m more accurate gives delta 0 and
            // counts as neither more nor less accurate.
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // A newer fix from the same provider may be up to 200 m less accurate and still win.
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                    currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                result = true;
                currentBestLocation = location;
            } else if (isNewer && !isLessAccurate) {
                result = true;
                currentBestLocation = location;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                result = true;
                currentBestLocation = location;
            }
        }
        return result;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}

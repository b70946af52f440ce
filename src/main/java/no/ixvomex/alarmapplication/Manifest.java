/*
 * Exposes the app's custom permission name as a string constant for code.
 */
package no.ixvomex.alarmapplication;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="no.ixvomex.alarmapplication.permission.C2D_MESSAGE";
    }
}

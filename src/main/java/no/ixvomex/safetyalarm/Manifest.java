/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package no.ixvomex.safetyalarm;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="no.ixvomex.safetyalarm.permission.C2D_MESSAGE";
    }
}

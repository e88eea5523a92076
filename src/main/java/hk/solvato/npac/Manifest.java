/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package hk.solvato.npac;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "hk.solvato.npac.permission.C2D_MESSAGE";
    }
}

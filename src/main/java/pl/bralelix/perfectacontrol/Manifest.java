/*
 * Holds the app's push-message permission name as a string constant.
 */
package pl.bralelix.perfectacontrol;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "pl.bralelix.perfectacontrol.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the custom permission name as a compile-time string constant.
 */
package eu.rallanor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "eu.rallanor.permission.MAPS_RECEIVE";
    }
}

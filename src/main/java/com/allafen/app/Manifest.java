/*
 * Groups the app's own permission names as string constants under its package.
 */
package com.allafen.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.allafen.app.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.allafen.app.permission.MAPS_RECEIVE";
    }
}

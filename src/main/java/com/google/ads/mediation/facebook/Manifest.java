/*
 * Repeats the same two permission-name string constants inside a nested permission class.
 */
package com.google.ads.mediation.facebook;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.calnono.game.freestyle.tha.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.norraro.basketball.local.us.permission.JPUSH_MESSAGE";
    }
}

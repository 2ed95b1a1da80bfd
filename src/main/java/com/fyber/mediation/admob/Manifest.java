/*
 * Exposes one Android permission name as a compile-time string constant.
 */
package com.fyber.mediation.admob;

public final class Manifest {
    public static final class permission {
        /**
         * Holds the same string as the other two packages' C2D_MESSAGE constants.
         */
        public static final String C2D_MESSAGE="com.example.game.permission.C2D_MESSAGE";    
    }
}

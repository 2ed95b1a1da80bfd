/*
 * Supplies the same permission-name constant under this package's namespace.
 */
package com.mopub.unityplugindemo;

public final class Manifest {
    public static final class permission {
        /**
         * Identical value to the other copies, so changing one alone makes them differ.
         */
        public static final String C2D_MESSAGE="com.example.game.permission.C2D_MESSAGE";    
    }
}

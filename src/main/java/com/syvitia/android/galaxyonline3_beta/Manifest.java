/*
 * Holds this package's C2D_MESSAGE permission name as a string constant under Manifest.permission.
 */
package com.syvitia.android.galaxyonline3_beta;

public final class Manifest {
    public static final class permission {
        /**
		 * Permission Constant
		 */
        public static final java.lang.String C2D_MESSAGE="com.syvitia.android.galaxyonline3_beta.permission.C2D_MESSAGE";
    }
}

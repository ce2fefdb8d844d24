/*
 * Holds the app's cloud-to-device message permission name as one string constant.
 */
package com.pridalio.examurai;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pridalio.examurai.permission.C2D_MESSAGE";
    }
}

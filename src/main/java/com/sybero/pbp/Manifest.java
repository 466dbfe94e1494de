/*
 * Holds one permission string, made of this package's name plus a suffix.
 */
package com.sybero.pbp;

public final class Manifest {

    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.sybero.pbp.permission.MIPUSH_RECEIVE";
    }
}

/*
 * Nested class that exposes the cloud-to-device message permission name as a constant.
 */
package com.pelvabex.herd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.electric.flash.permission.C2D_MESSAGE";
    }
}

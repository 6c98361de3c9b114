/*
 * Holds the app's custom permission name as a string constant, so code can refer to it by field.
 */
package com.ralbelix.finddifference;

public final class Manifest {
    public static final class permission {
        /**
         * 权限：com.ralbelix.finddifference.permission.KW_SDK_BROADCAST
         */
        public static final String KW_SDK_BROADCAST = "com.ralbelix.finddifference.permission.KW_SDK_BROADCAST";
    }
}

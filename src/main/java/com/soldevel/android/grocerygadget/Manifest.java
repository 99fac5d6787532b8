/*
 * Declares string constants naming the app's custom read and write permissions and the permission
 * group they share, for code that declares, checks or requests those permissions.
 */
package com.soldevel.android.grocerygadget;

public final class Manifest {
    public static final class permission {
        public static final String READ_PERMISSION="com.soldevel.android.grocerygadget.READ_PERMISSION";
        public static final String WRITE_PERMISSION="com.soldevel.android.grocerygadget.WRITE_PERMISSION";
    }
    public static final class permission_group {
        public static final String READ_WRITE_DATA="com.soldevel.android.permission-group.READ_WRITE_DATA";
    }
}

/*
 * Reports whether the device's API level is at least Honeycomb or Ice Cream Sandwich, for
 * version-dependent code paths.
 */
package at.teltetia.android.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}

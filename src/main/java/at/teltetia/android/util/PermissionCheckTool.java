package at.teltetia.android.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import at.teltetia.android.util.exception.AstroChatPermissionExceptionGroup;

import java.util.ArrayList;

public class PermissionCheckTool {

    /**
     * Returns normally when every permission is granted. Otherwise throws with the ungranted ones,
     * in the order given, so they can be requested.
     */
    public static void checkRequiredPermissions(Activity activity, String[] permissions) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            throw new AstroChatPermissionExceptionGroup("Missing permissions: " + missingPermissions,
                    missingPermissions.toArray(new String[missingPermissions.size()]));
        }
    }
}

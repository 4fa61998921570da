/*
 * Reports whether Google Play services can be used. Any result code other than
 * ConnectionResult.SUCCESS gives false, and no dialog is shown to resolve it.
 */
package at.teltetia.android.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GcmUtils {
  public static final String TAG = "GCMUtils";

  public static boolean checkPlayServices(Context context) {
    int resultCode =
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

    if (resultCode != ConnectionResult.SUCCESS) {
      return false;
    }
    return true;
  }


}

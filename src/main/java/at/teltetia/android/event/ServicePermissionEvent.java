/*
 * Carries a status code, which starts at 0, and an array of required permissions, which stays null
 * until set; the setter keeps the caller's array itself.
 */
package at.teltetia.android.event;

/**
 * handle permissions
 *
 */
public class ServicePermissionEvent {

  private int mStatus = 0;
  private String[] mRequiredPermissions;

  public String[] getmRequiredPermissions() {
    return mRequiredPermissions;
  }

  public void setmRequiredPermissions(String[] mRequiredPermissions) {
    this.mRequiredPermissions = mRequiredPermissions;
  }

  public int getmStatus() {
    return mStatus;
  }

  public void setmStatus(int mStatus) {
    this.mStatus = mStatus;
  }
}

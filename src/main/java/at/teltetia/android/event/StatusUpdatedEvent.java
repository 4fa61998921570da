/*
 * Carries a credit amount: the no-argument constructor leaves it at 0, and the int constructor
 * sets it directly.
 */
package at.teltetia.android.event;

/**
 * handle status update: update credit amount
 */
public class StatusUpdatedEvent {

  public StatusUpdatedEvent() {
  }

  public StatusUpdatedEvent(int credits) {
    mCredits = credits;
  }

  private int mCredits;

  public int getCredits() {
    return mCredits;
  }

  public void setCredits(int mCredits) {
    this.mCredits = mCredits;
  }

}

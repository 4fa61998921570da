/*
 * Single callback signalling that an invalid token was sent.
 */
package at.teltetia.android.listener;

public interface BillingAuthListener {
    void onInvalidTokenSent();
}

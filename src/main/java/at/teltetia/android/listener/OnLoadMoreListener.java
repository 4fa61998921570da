/*
 * Single callback fired when a load-more button is pressed.
 */
package at.teltetia.android.listener;

public interface OnLoadMoreListener {
    void onLoadMoreButtonPressed();
}

package at.teltetia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Dial pad key that reports when it is pressed and released, so the digit can be entered on the
 * press rather than on the click.
 */
public class DialpadImageButton extends ImageButton {

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    private OnPressedListener mOnPressedListener;

    public DialpadImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPressedListener(OnPressedListener onPressedListener) {
        mOnPressedListener = onPressedListener;
    }

    /**
     * The listener hears only real changes of the pressed state.
     */
    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && mOnPressedListener != null) {
            mOnPressedListener.onPressed(this, pressed);
        }
    }
}

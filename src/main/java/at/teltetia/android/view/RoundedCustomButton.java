package at.teltetia.android.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with fully rounded ends. A plain colour background is replaced by a shape of the same
 * colour whose corner radius is half the button's height; any other background is kept.
 */
public class RoundedCustomButton extends Button {

    private GradientDrawable mRoundedBackground;

    public RoundedCustomButton(Context context) {
        super(context);
        initView();
    }

    public RoundedCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            mRoundedBackground = new GradientDrawable();
            mRoundedBackground.setColor(((ColorDrawable) background).getColor());
            setBackground(mRoundedBackground);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRoundedBackground != null) {
            mRoundedBackground.setCornerRadius(h / 2f);
        }
    }
}

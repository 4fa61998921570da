/*
 * Auto-complete text field that applies the Montserrat regular font from the app's assets in every
 * constructor, so views built in code or inflated from XML look the same.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context) {
        super( context );
        initView( context );
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super( context, attrs );
        initView( context );
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        initView( context );
    }

    /**
     * Loads a new Typeface for each view; a missing asset file makes createFromAsset throw.
     */
    private void initView( Context context ) {
        setTypeface( Typeface.createFromAsset( context.getAssets(), "fonts/Montserrat-Regular.ttf") );
    }
}

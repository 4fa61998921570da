/*
 * Text view that applies the Lato regular font from the app's assets in every constructor, so
 * inflated and code-built views match.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LatoFontTextView extends AppCompatTextView {

	public LatoFontTextView( Context context ) {
		super( context );
		init( context );
	}

	public LatoFontTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init( context );
	}

	public LatoFontTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		init( context );
	}

	/**
	 * A missing font asset makes createFromAsset throw while the view is being constructed.
	 */
	private void init( Context context ) {
		setTypeface( Typeface.createFromAsset( context.getAssets(), "fonts/Lato-Regular.ttf" ) );
	}
}

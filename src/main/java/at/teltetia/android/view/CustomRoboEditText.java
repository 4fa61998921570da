/*
 * Edit text that sets the Roboto regular font from the app's assets in each of its three
 * constructors, so code and XML inflation give the same font.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomRoboEditText extends AppCompatEditText {

	public CustomRoboEditText( Context context ) {
		super( context );
		initView( context );
	}

	public CustomRoboEditText( Context context, AttributeSet attrs ) {
		super( context, attrs );
		initView( context );
	}

	public CustomRoboEditText( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		initView( context );
	}

	/**
	 * Creates a separate Typeface for each view instance.
	 */
	private void initView( Context context ) {
		setTypeface( Typeface.createFromAsset( context.getAssets(), "fonts/Roboto-Regular.ttf" ) );
	}
}

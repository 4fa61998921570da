/*
 * Text view that reads font weight, text, color, size and background from its own styled
 * attributes and applies them with a Roboto font. Only the two-argument constructor, the one used
 * for XML inflation, reads and applies them; the other constructors leave the stock typeface and
 * styling.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import at.teltetia.android.R;
import at.teltetia.android.enums.FontType;

public class RobotoTextView extends AppCompatTextView {

	private static final float DEFAULT_TEXT_SIZE = 14;

	private int mFontIndex = 2;
	private int mTextColor;
	private float mTextSize;
	private String mText;
	private int mBackgroundDrawable;
	private int mBackgroundColor;
	/**
	 * Chosen by the font attribute; index 3 is the bold face, and values outside 0 to 4 throw
	 * ArrayIndexOutOfBoundsException in initView.
	 */
	private String[] fontPaths = {"fonts/Roboto-Italic.ttf", "fonts/Roboto-Light.ttf",
			"fonts/Roboto-Regular.ttf", "fonts/Roboto-Bold.ttf",
			"fonts/Roboto-Thin.ttf"};

	public RobotoTextView( Context context ) {
		super( context );
	}

	public RobotoTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.RobotoTextView, 0, 0 );

		try {
			mBackgroundColor = a.getColor( R.styleable.RobotoTextView_background_color,
					ContextCompat.getColor( context, android.R.color.transparent ) );
			mBackgroundDrawable = a.getResourceId( R.styleable.RobotoTextView_background,
					0 );
			mText = a.getString( R.styleable.RobotoTextView_text );
			mTextColor = a.getColor( R.styleable.RobotoTextView_textColor, ContextCompat.getColor( context, R.color.astro_default_text_color ) );
			mTextSize = a.getFloat( R.styleable.RobotoTextView_textSize, DEFAULT_TEXT_SIZE );
			mFontIndex = a.getInt( R.styleable.RobotoTextView_font, FontType.REGULAR.ordinal() );
		} finally {
			a.recycle();
		}
		// Runs after recycle because the attribute values were already copied into fields.
		initView( context );
	}

	public RobotoTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );

	}

    private void initView( Context context ) {
		final String fontPath = fontPaths[mFontIndex];
        setTypeface( Typeface.createFromAsset( context.getAssets(), fontPath ) );
		setText( mText );
		setTextColor( mTextColor );
		setTextSize( mTextSize );
		if( mBackgroundDrawable != 0) {
			setBackgroundResource( mBackgroundDrawable );
		}
		// A non-zero color replaces any background drawable set above; the transparent default is
		// 0, so it leaves the drawable in place.
		if(mBackgroundColor != 0){
			setBackgroundColor( mBackgroundColor );
		}
    }

}

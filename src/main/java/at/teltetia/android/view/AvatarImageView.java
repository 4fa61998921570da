/*
 * Image view whose setImageBitmap shows the drawable that AstroChatUtils.getRoundDrawable returns
 * for the bitmap, instead of the bitmap itself; each constructor stores the context for that call.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import at.teltetia.android.util.AstroChatUtils;

/**
 * View implementation, which will give the avatar image back as round
 */
public class AvatarImageView extends ImageView{
	private Context mContext;

	public AvatarImageView( Context context ) {
		super( context );
		mContext = context;
	}

	public AvatarImageView( Context context, AttributeSet attrs, int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
		mContext = context;
	}

	public AvatarImageView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mContext = context;
	}

	/**
	 * Other setters such as setImageResource or setImageDrawable do not pass through this
	 * conversion.
	 */
	@Override
	public void setImageBitmap( Bitmap bitmap ) {
		super.setImageDrawable( AstroChatUtils.getRoundDrawable( mContext, bitmap ) );
	}
}

/*
 * Button that shows a pause icon while its playing flag is true and a play icon otherwise. The
 * flag comes from the is_playing layout attribute, defaulting to false, and setIsPlaying updates
 * it and redraws the background at once.
 */
package at.teltetia.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import at.teltetia.android.R;

public class CustomControlButton extends Button{
	private boolean mIsPlaying = false;
	private Context mContext;

	public CustomControlButton( Context context, AttributeSet attrs ) {
		super( context, attrs );
		mContext = context;
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.CustomControlButton, 0, 0 );

		// Recycling in finally returns the TypedArray even if reading the attribute fails.
		try {
			mIsPlaying = a.getBoolean( R.styleable.CustomControlButton_is_playing, false );
		} finally {
			a.recycle();
		}

		initView();
	}

	private void initView(){
		if(mIsPlaying){
			setBackground( mContext.getResources().getDrawable( R.drawable.ic_audio_pause ) );
		}else{
			setBackground( mContext.getResources().getDrawable( R.drawable.ic_audio_play ) );
		}
	}

	public void setIsPlaying(boolean isPlaying){
		this.mIsPlaying = isPlaying;
		initView();
	}

	public boolean getIsPlaying(){
		return this.mIsPlaying;
	}

}

package at.teltetia.android.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.teltetia.android.R;

public class ScreenSlidePagerFragment extends Fragment{
	
	/**
     * The number of pages to show.
     */
	public static final int NUM_PAGES = 3;
	
	/**
     * The argument key for the page number this fragment represents.
     */
	public static final String ARG_PAGE = "page";
	

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
	private int mPageNumber;

	
	/**
	 * Indexed by page number, so its length must cover every page from 0 to NUM_PAGES - 1.
	 */
	public static final int[] SLIDER_IMGS = {
	        R.drawable.splash_background3,
	        R.drawable.splash_background3,
	        R.drawable.splash_background3
	};
	
	/**
	 * Points at the same array as SLIDER_IMGS; onCreateView reads this reference, so reassigning
	 * it changes the images of pages created afterwards.
	 */
	public static int[] sSliderImgs = SLIDER_IMGS;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
	public static ScreenSlidePagerFragment create(int pageNumber) {
		ScreenSlidePagerFragment fragment = new ScreenSlidePagerFragment();
		Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
	}

    public ScreenSlidePagerFragment(){ }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires arguments set by create(); a fragment built with the bare constructor has none
		// and fails here.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        // Get the argument (position) & set image into ImageView
        int position = mPageNumber;
        ImageView imgDisplay = (ImageView) rootView.findViewById(R.id.slider_imageview);

        // A page number outside the array bounds throws here.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), (sSliderImgs[position]));

        imgDisplay.setImageBitmap(bitmap);

        return rootView;
	}
	



	
}

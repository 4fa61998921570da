/*
 * Supplies a ViewPager with one page per image string, each parsed as a Uri and shown in an
 * inflated slide layout. The list is kept by reference and its size sets the page count. The
 * constructor flag chooses between loading the Uri straight into the ImageView and passing it to
 * AstroChatUtils.scaleDownImage for a Bitmap.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.teltetia.android.R;
import at.teltetia.android.util.AstroChatUtils;

import java.util.ArrayList;

public class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    LayoutInflater inflater;
    private ArrayList<String> mArrayImages = new ArrayList<String>();
    private boolean imageNeedDecoding = false;

    public CustomPagerAdapter(Context context, ArrayList<String> arrayImages, boolean needDecode) {
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mArrayImages = arrayImages;
        imageNeedDecoding = needDecode;
    }

    @Override
    public int getCount() {
        return mArrayImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The identity check works because instantiateItem returns the inflated page view itself
        // as the page key.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing false for attachToRoot means the page is added to the container only once, by
        // the addView call below.
        View itemView = inflater.inflate(R.layout.fragment_screen_slide_page,
                container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.slider_imageview);
        LinearLayout emptyView = (LinearLayout) itemView.findViewById(R.id.slider_empty_view);

        if (!imageNeedDecoding) {
            imageView.setImageURI(Uri.parse(mArrayImages.get(position)));
        } else {
            String path = mArrayImages.get(position);
            Uri imageUri = Uri.parse(path);
            Bitmap bitmap = AstroChatUtils.scaleDownImage(mContext, imageUri);
            imageView.setImageBitmap(bitmap);
        }
        // Shows the empty view when loading left no drawable. Every page is inflated fresh, so a
        // recycled page never keeps an old visibility state.
        if (imageView.getDrawable() == null) {
            emptyView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }

}

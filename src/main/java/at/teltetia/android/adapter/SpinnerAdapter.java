/*
 * Spinner adapter that pairs a TypedArray of images with a String array of texts by position. The
 * collapsed selector shows only the image. Dropdown rows show image and text, and the row at
 * mSelectedTypePosition gets a highlight background and bold type. The count comes from the
 * images, so the text array needs at least as many entries. Texts containing a newline have
 * everything from the newline onward shrunk and greyed.
 */
package at.teltetia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.teltetia.android.R;

public class SpinnerAdapter extends BaseAdapter {

	private Activity mContext;
	private TypedArray mSpinnerImages;
	private String[] mSpinnerTexts;
	/**
	 * Defaults to 0, so the first dropdown row is highlighted until setSelectedTypePosition is
	 * called.
	 */
	private int mSelectedTypePosition;

	public SpinnerAdapter(Context context, TypedArray spinnerImages, String[] spinnerText) {
		// The context must be an Activity, since its layout inflater creates both row layouts; any
		// other Context fails this cast.
		this.mContext = (Activity) context;
		this.mSpinnerImages = spinnerImages;
		this.mSpinnerTexts = spinnerText;
	}

	@Override
	public int getCount() {
		return mSpinnerImages.length();
	}

	/**
	 * Every position returns null and id 0, so callers get no item data from these two methods.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getDropDownView(int position, View view, ViewGroup viewGroup) {
		return getSpinnerDropdownView(view, viewGroup, position);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		return getSpinnerSelectorView(view, viewGroup, position);
	}

	private View getSpinnerSelectorView(View view, ViewGroup viewGroup, int position) {
		ViewHolder holder;

		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.spinner_selector, viewGroup, false);

			holder = new ViewHolder();
			holder.spinnerImage = (ImageView) view.findViewById(R.id.spinnerImage);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.spinnerImage.setImageDrawable(mSpinnerImages.getDrawable(position));
		// Padding is in pixels, one on each side.
		holder.spinnerImage.setPadding(1, 1, 1, 1);

		return view;


	}

	private View getSpinnerDropdownView(View view, ViewGroup viewGroup, int position) {
		ViewHolder holder;

		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.row_spinner, viewGroup, false);

			holder = new ViewHolder();
			holder.spinnerImage = (ImageView) view.findViewById(R.id.spinnerImage);
			holder.messageTypeText = (TextView) view.findViewById(R.id.spinneMessageTypeText);
			holder.costText = (TextView) view.findViewById(R.id.spinnerCostText);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.spinnerImage.setImageDrawable(mSpinnerImages.getDrawable(position));
		holder.spinnerImage.setPadding(1, 1, 1, 1);
		// Both branches set the background and both typefaces, because a recycled row keeps the
		// previous row's styling.
		if (mSelectedTypePosition == position) {
			view.setBackgroundColor(mContext.getResources().getColor(R.color.spinner_item_highlight));
			holder.costText.setTypeface(null, Typeface.BOLD);
			holder.messageTypeText.setTypeface(null, Typeface.BOLD);
		} else {
			view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.main_background));
			holder.costText.setTypeface(null, Typeface.NORMAL);
			holder.messageTypeText.setTypeface(null, Typeface.NORMAL);
		}
		// Only texts with a newline get the hint styling; others are set plain.
		if (mSpinnerTexts[position].contains("\n"))
			holder.messageTypeText.setText(formatHintString(mSpinnerTexts[position]));
		else
			holder.messageTypeText.setText(mSpinnerTexts[position]);

		return view;
	}

	private SpannableString formatHintString(String langString) {
		ForegroundColorSpan textColorSpan = new ForegroundColorSpan(Color.rgb(132, 132, 132));

		SpannableString spannableString = new SpannableString(langString);
		// The spans run from the newline to the end; for "Text\nhint" that is index 4 to 9,
		// covering the newline and "hint".
		spannableString.setSpan(new RelativeSizeSpan(0.75f), langString.indexOf("\n"), langString.length(),
				0);
		spannableString.setSpan(textColorSpan, langString.indexOf("\n"), langString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	public void setSelectedTypePosition(int position) {
		// Only stores the position, so the new highlight appears when dropdown rows are next
		// bound.
		mSelectedTypePosition = position;
	}


	private static class ViewHolder {
		ImageView spinnerImage;
		TextView messageTypeText;
		TextView costText;
	}
}

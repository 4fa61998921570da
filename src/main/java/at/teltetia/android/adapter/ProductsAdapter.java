/*
 * Shows Product items in a grid, each cell showing a price and a credit count formatted from
 * string resources. The count and items come from the list held by ArrayAdapter, and getView
 * reuses a recycled cell through the holder stored in its tag.
 */
package at.teltetia.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.Product;

public class ProductsAdapter extends ArrayAdapter<Product> {


	private Context mContext;

	public ProductsAdapter(Context context, int resource) {
		super(context, resource);
		mContext = context;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Product getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// A fresh holder is built on every call, but on recycle it is replaced by the one kept in
		// the view's tag.
		ViewHolder holder = new ViewHolder();
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.row_grid_product, viewGroup, false);
			holder.creditsText = (TextView) view.findViewById(R.id.row_grid_product_credits_textview);
			holder.costText = (TextView) view.findViewById(R.id.row_grid_product_cost_text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Product product = getItem(position);
		// The value is turned into a string before formatting, while credits are passed as they
		// are, so the credits resource's format must match that type.
		holder.costText.setText(String.format(mContext.getString(R.string.frament_store_price_txt), String.valueOf(product.getValue())));
		holder.creditsText.setText(String.format(mContext.getResources().getString(R.string.activity_payment_selected_credits), product.getCredits()));
		return view;
	}

	private static class ViewHolder {
		TextView creditsText;
		TextView costText;
	}
}

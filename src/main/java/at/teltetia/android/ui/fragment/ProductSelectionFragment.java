/*
 * Shows the products held by the application in a single-choice grid, preselects the first one,
 * and reports each selection to the parent fragment through PaymentProceessListener.
 * onActivityCreated loads the list, sets the product-selection step and reports the initial
 * product. A tap on a grid item changes the selection. Continue hands the current product to the
 * parent StoreFragment's handleContinueToBillingClick. On detach, the step is set back to
 * payment-method selection.
 */
package at.teltetia.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import at.teltetia.android.R;
import at.teltetia.android.adapter.ProductsAdapter;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.data.Product;
import at.teltetia.android.enums.Payment;
import at.teltetia.android.listener.PaymentProceessListener;

import java.util.ArrayList;

public class ProductSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private PaymentProceessListener mPaymentProcessListener;
    private Product mSelectedProduct;

    private ProductsAdapter mProductsAdapter;

    private Button mContinueBtn;

    private GridView mGridView;

    /**
     * This is replaced in onActivityCreated by the application's product list, which may be null.
     */
    private ArrayList<Product> mProductList = new ArrayList<>();

    private static final String TAG = "ProductSelection";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_store_product_selection, container, false);

        mContinueBtn = (Button) rootView.findViewById(R.id.fragment_product_continue_btn);
        mGridView = (GridView) rootView.findViewById(R.id.fragment_product_gridview);

        mProductsAdapter = new ProductsAdapter(getActivity(), R.id.fragment_product_gridview);
        mGridView.setAdapter(mProductsAdapter);
        mGridView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        mContinueBtn.setOnClickListener(setupOnContinueClickListener());


        // Clearing first ensures the adapter holds only the current list each time the activity is
        // created.
        mProductsAdapter.clear();
        mProductList = AstroChatApplication.getInstance().getProducts();

        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        if (mProductList != null && mProductList.size() > 0) {
            mProductsAdapter.addAll(mProductList);
            // The first product is checked so the grid shows a selection that matches
            // mSelectedProduct.
            mGridView.setItemChecked(0, true);
            mProductsAdapter.notifyDataSetChanged();
        }

        // For example, with three products the first one is selected and reported. With none, the
        // field is null and onProductSelected is not called.
        mSelectedProduct = mProductsAdapter.getCount() > 0 ? mProductsAdapter.getItem(0) : null;

        try {
            mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
            // The step change is reported before the initial product, so the parent fragment
            // learns the step first.
            mPaymentProcessListener.onPaymentStepChanged(Payment.PRODUCT_SELECTION);
            if (mSelectedProduct != null) {
                mPaymentProcessListener.onProductSelected(mSelectedProduct);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This uses the listener set in onActivityCreated and returns the parent fragment to the
        // method-selection step when this screen goes away.
        mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT_METHOD_SELECTION);
    }

    private View.OnClickListener setupOnContinueClickListener() {

        View.OnClickListener listener = view -> {
            try {
                ((StoreFragment) getParentFragment()).handleContinueToBillingClick(mSelectedProduct);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        };

        return listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped item is checked in the grid, becomes the selected product and is reported to
        // the parent fragment.
        mGridView.setItemChecked(i, true);
        mSelectedProduct = mProductsAdapter.getItem(i);
        mPaymentProcessListener.onProductSelected(mSelectedProduct);
    }
}

/*
 * Lets the user pick a payment method from a radio group and, on continue, moves the parent store
 * fragment on to product selection. onCreateView inflates the layout and binds the views.
 * onActivityCreated then wires the listeners, hides the Google Wallet option when the application
 * holds no products, and reports the method-selection step to the parent fragment.
 * onCheckedChanged stores the chosen method as an enum name string. The continue click reads that
 * string, and only the Google Wallet choice leads to the next screen.
 */
package at.teltetia.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.data.Product;
import at.teltetia.android.enums.Payment;
import at.teltetia.android.listener.BillingAuthListener;
import at.teltetia.android.listener.PaymentProceessListener;

import java.util.ArrayList;

public class PaymentSelectionFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private Button mContinueBtn;
    private RadioButton mGoogleWalletRadioBtn, mOtherMethodsRadioBtn;
    private RadioGroup mRadioGroup;
    private LinearLayout mGoogleWalletLabelLayout;
    private LinearLayout mOtherMethodsLabelLayout;
    private View mDivider;
    private PaymentProceessListener mPaymentProcessListener;
    private BillingAuthListener mBillingAuthListener;

    /**
     * An empty string means no radio button has been checked yet. While it stays empty, continue
     * only shows a prompt toast.
     */
    private String mPaymentMethod = "";

    /**
     * Only the constant names are used: name() is stored in mPaymentMethod and later compared
     * against it.
     */
    private enum PaymentMethod {
        GOOGLE_WALLET, OTHER_METHODS
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_selection, container, false);

        mRadioGroup = (RadioGroup) rootView.findViewById(R.id.fragment_payment_selection_radiogroup);
        mGoogleWalletRadioBtn = (RadioButton) rootView.findViewById(R.id.fragment_payment_selection_google_wallet_radiobtn);
        mOtherMethodsRadioBtn = (RadioButton) rootView.findViewById(R.id.fragment_payment_selection_other_methods_radiobtn);
        mContinueBtn = (Button) rootView.findViewById(R.id.fragment_payment_continue_btn);
        mGoogleWalletLabelLayout = (LinearLayout) rootView.findViewById(R.id.fragment_payment_selection_google_wallet_label_layout);
        mOtherMethodsLabelLayout = (LinearLayout) rootView.findViewById(R.id.fragment_payment_selection_other_methods_label_layout);
        mDivider = rootView.findViewById(R.id.fragment_payment_selection_divider);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRadioGroup.setOnCheckedChangeListener(this);
        mContinueBtn.setOnClickListener(setupOnContinueClickListener());


        ArrayList<Product> products = AstroChatApplication.getInstance().getProducts();
        // A null or empty product list hides the Google Wallet radio button, its label and the
        // divider. That leaves only the other-methods option, which cannot lead to product
        // selection.
        if (products != null && products.size() > 0) {
            mGoogleWalletRadioBtn.setVisibility(View.VISIBLE);
            mGoogleWalletLabelLayout.setVisibility(View.VISIBLE);
        } else {
            mGoogleWalletRadioBtn.setVisibility(View.GONE);
            mGoogleWalletLabelLayout.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        }

        // If the parent fragment does not implement the interface, the exception is printed and
        // the listener field stays null.
        try {
            mBillingAuthListener = (BillingAuthListener) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
            // The parent fragment is told that the flow is now at the method-selection step.
            mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT_METHOD_SELECTION);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener setupOnContinueClickListener() {

        View.OnClickListener listener = view -> {
            // A click before any selection shows a toast and leaves the fragment as it is.
            if (mPaymentMethod.equals("")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.fragment_store_selection_prompt), Toast.LENGTH_LONG).show();
            } else {
                // The comparison ignores case against the enum name set by onCheckedChanged. A
                // stored OTHER_METHODS leads to no action here.
                if (mPaymentMethod.equalsIgnoreCase(PaymentMethod.GOOGLE_WALLET.name())) {
                    ProductSelectionFragment productSelectionFragment = new ProductSelectionFragment();
                    // The parent fragment receives the localized wallet label before it swaps this
                    // fragment for a new ProductSelectionFragment. The swap needs the parent to be
                    // a StoreFragment.
                    mPaymentProcessListener.onPaymentMehodSelected(getResources().getString(R.string.store_google_wallet));
                    ((StoreFragment) getParentFragment()).replaceFragment(productSelectionFragment, true);
                }
            }
        };

        return listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Each radio button id maps to one enum name. Any other id leaves the previous value
        // unchanged.
        switch (id) {
            case R.id.fragment_payment_selection_google_wallet_radiobtn:
                mPaymentMethod = PaymentMethod.GOOGLE_WALLET.name();
                break;
            case R.id.fragment_payment_selection_other_methods_radiobtn:
                mPaymentMethod = PaymentMethod.OTHER_METHODS.name();
                break;
        }
    }
}

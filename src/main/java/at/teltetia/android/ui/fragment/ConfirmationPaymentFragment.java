/*
 * Shows the result screen of a payment flow. Once the activity is created, it tells its parent
 * fragment that the step is now CONFIRMATION, and when it detaches it reports PAYMENT again. The
 * owner calls refreshOnSuccess or refreshOnFailure to fill in the status text and image, so those
 * calls need onCreateView to have run first. The close button tells the same parent listener that
 * the whole process has completed.
 */
package at.teltetia.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.enums.Payment;
import at.teltetia.android.listener.PaymentProceessListener;

public class ConfirmationPaymentFragment extends Fragment {

	private PaymentProceessListener mPaymentProcessListener;
	private TextView mStatusTextView;
	private Button mRetryBtn;
	private Button mCloseBtn;
	private ImageView mStatusImgView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_store_confirmation, container, false);
		mStatusTextView = (TextView) rootView.findViewById(R.id.fragment_confirmation_status_txtview);
		mStatusImgView = (ImageView) rootView.findViewById(R.id.fragment_confirmation_status_imgview);
		mRetryBtn = (Button) rootView.findViewById(R.id.fragment_confirmation_retry_btn);
		mCloseBtn = (Button) rootView.findViewById(R.id.fragment_confirmation_close_btn);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mRetryBtn.setOnClickListener(setupOnRetryClickListener());
		mCloseBtn.setOnClickListener(setupOnCloseClickListener());
		try {
			// The parent fragment must implement PaymentProceessListener; if it does not, the cast
			// error is only printed and no step change is reported.
			mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
			mPaymentProcessListener.onPaymentStepChanged(Payment.CONFIRMATION);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT);
	}

	public void refreshOnSuccess(String pkg, String jewels) {
		// The package name and jewel count are substituted into the resource pattern in that
		// order, and the result is parsed as HTML.
		mStatusTextView.setText(Html.fromHtml(String.format(getString(R.string.fragment_confirmation_success), pkg, jewels)));
		mStatusImgView.setImageResource(R.drawable.img_payment_success);
	}

	public void refreshOnFailure() {
		String text = getString(R.string.fragment_confirmation_failure);
		// Plain text here, unlike the success message, which is parsed as HTML.
		mStatusTextView.setText(text);
		mStatusImgView.setImageResource(R.drawable.img_payment_failure);
	}

	private View.OnClickListener setupOnCloseClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPaymentProcessListener.onPaymentProcessHasCompleted();
			}
		};
	}

	private View.OnClickListener setupOnRetryClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// retry does nothing
			}
		};
	}
}

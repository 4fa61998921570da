/*
 * Reuses the no-credits layout for SMS. It hides the minimum-rate text, shows an SMS-specific view
 * and fills in the credit count when one is given. A tappable earn area stands in for a positive
 * button. Tapping it checks Google Play services: if they are missing, a toast appears and the
 * dialog stays open; otherwise the listener gets a positive result and the dialog is dismissed.
 * Cancel reports a negative result to the listener stored in onAttach.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class NotEnoughSMSCreditsDialogFragment extends BaseDialogFrgment {
	
	public static final String DIALOG_TAG="NotEnoughSMSCreditsDialogFragment";
	public static final String CALL_RATE_INFO="callRateInfo";
	public static final String USER_CREDITS="userCredits";
	
	private RelativeLayout mEarnLayout;
	
	private OnDialogDismissListener mOnDialogDismissListener;

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		// set view
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_credits, null);
		
		((TextView)view.findViewById(R.id.credits_minimum)).setVisibility(View.GONE);
		// The call dialog shares this layout, so the visibility toggles here are what make it the
		// SMS variant.
		view.findViewById(R.id.sms_empty_view).setVisibility(View.VISIBLE);
		
		// The count is optional. Without USER_CREDITS the text keeps its layout default, though
		// getArguments() must still be non-null.
		if(getArguments().containsKey(USER_CREDITS)) {
			final int userCredits = getArguments().getInt(USER_CREDITS);
			
			// This uses the same credits string resource as the call dialog.
			Spanned ratesText = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_credits_message), userCredits));
			((TextView)view.findViewById(R.id.dialog_grant_access_text)).setText(ratesText);
		}
		
		// The earn area takes the place of a positive button, since the builder gets no positive
		// button.
		mEarnLayout = (RelativeLayout) view.findViewById(R.id.dialog_call_not_enough_earn_relative);
		mEarnLayout.setOnClickListener(new View.OnClickListener() {
			
			// A plain view click does not close the AlertDialog the way its buttons do, so
			// dismiss() is called explicitly after notifying.
			@Override
			public void onClick(View v) {
				// Only SERVICE_MISSING takes the toast path. Any other status, such as
				// SERVICE_VERSION_UPDATE_REQUIRED, falls through to notifying the listener and
				// dismissing.
				if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SERVICE_MISSING) {
					Toast.makeText(getActivity(), R.string.google_services_missing_message, Toast.LENGTH_LONG).show();
				} else {
					// let caller know that positive button was pressed
					mOnDialogDismissListener.onDialogPositiveButtonPressed(NotEnoughSMSCreditsDialogFragment.class);
					// close dialog on touch
					dismiss();
				}
			}
		});
		

		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// Only a negative button is set, so any positive outcome must come from the earn area.
		builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
				  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// let caller know that negative button was pressed
							mOnDialogDismissListener.onDialogNegativeButtonPressed(NotEnoughSMSCreditsDialogFragment.class);
						}
		  });
		
		AlertDialog alertDialog = builder.create();
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast throws ClassCastException unless the host activity implements
		// OnDialogDismissListener.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

/*
 * Tells the user their credits may not cover a call, filling the no-credits layout from optional
 * arguments: a CallRateInfo whose rate goes into one text, and a credit count that goes into
 * another. Each text is built with String.format first and then parsed as HTML. The positive
 * button is labeled with the call string, and both buttons report to the listener from onAttach,
 * passing this class.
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
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class NotEnoughCallCreditsDialogFragment extends BaseDialogFrgment {
	
	public static final String DIALOG_TAG="NotEnoughCallCreditsDialogFragment";
	public static final String CALL_RATE_INFO="callRateInfo";
	public static final String USER_CREDITS="userCredits";
	
	private OnDialogDismissListener mOnDialogDismissListener;

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		// set view
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_credits, null);
		
		// Each key is optional. When it is absent, that TextView keeps the text from the layout,
		// but getArguments() itself must not be null.
		if(getArguments().containsKey(CALL_RATE_INFO)) {
			// The parcelable under CALL_RATE_INFO supplies the rate that is substituted into the
			// rate message.
			CallRateInfo callRateInfo = getArguments().getParcelable(CALL_RATE_INFO);
			
			// Formatting happens before Html.fromHtml, so the substituted rate ends up inside the
			// markup that gets parsed.
			Spanned ratesText = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_call_rate_message), callRateInfo.rate));
			((TextView)view.findViewById(R.id.credits_minimum)).setText(ratesText);
		}
		if(getArguments().containsKey(USER_CREDITS)) {
			// The containsKey guard means getInt's default of 0 is never used in place of a real
			// count.
			final int userCredits = getArguments().getInt(USER_CREDITS);
			
			Spanned ratesText = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.not_enough_call_credits_dialog_credits_message), userCredits));
			((TextView)view.findViewById(R.id.dialog_grant_access_text)).setText(ratesText);
		}
		

		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// ok button
		builder.setPositiveButton(getResources().getString(R.string.dialog_call_button),
		  new DialogInterface.OnClickListener() {
			// Reports a positive result, and AlertDialog then closes itself, so no dismiss call is
			// needed.
			public void onClick(DialogInterface dialog, int which) {
				
				// let caller know that positive button was pressed
				mOnDialogDismissListener.onDialogPositiveButtonPressed(NotEnoughCallCreditsDialogFragment.class);
			}
		  })
		  .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
				  new DialogInterface.OnClickListener() {
						// Cancel also notifies, so the caller hears about both outcomes.
						public void onClick(DialogInterface dialog, int which) {
							
							// let caller know that negative button was pressed
							mOnDialogDismissListener.onDialogNegativeButtonPressed(NotEnoughCallCreditsDialogFragment.class);
						}
		  });
		
		AlertDialog alertDialog = builder.create();
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement OnDialogDismissListener, or this cast throws
		// ClassCastException.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}

}

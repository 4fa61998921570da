/*
 * Shows a custom invite layout with OK and Cancel buttons, and both report their outcome to the
 * host activity stored in onAttach. Each callback passes this class, so the activity can tell
 * which dialog answered.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class InviteContactDialogFragment extends BaseDialogFrgment {
	
	public  static final String DIALOG_TAG="InviteContactDialogFragment";
	
	 private OnDialogDismissListener mOnDialogDismissListener;
	
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_invite_contact, null);
		
		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// ok button
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title),
		  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// let caller know that positive button was pressed
				mOnDialogDismissListener.onDialogPositiveButtonPressed(InviteContactDialogFragment.class);
			}
		  })
		  .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
				  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is cancelled first, through the cancel path rather than a
							// plain dismiss, and only then is the listener told of the negative
							// choice.
							getDialog().cancel();
							
							// let caller know that negative button was pressed
							mOnDialogDismissListener.onDialogNegativeButtonPressed(InviteContactDialogFragment.class);
						}
		  });
		
		AlertDialog alertDialog = builder.create();
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException unless the host activity implements
		// OnDialogDismissListener.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

/*
 * Shows a fixed confirmation message for deleting a contact, in one color, with OK and Cancel
 * buttons. The hosting activity is stored as the listener in onAttach, which the fragment
 * lifecycle runs before onCreateDialog. OK reports back by passing this class, so one activity can
 * tell its dialogs apart. Cancel only closes the dialog and reports nothing.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class DeleteContactConfirmatioDialog extends BaseDialogFrgment {
	
	public  static final String DIALOG_TAG="DeleteContactConfirmationDialog";
	
	 private OnDialogDismissListener mOnDialogDismissListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		SpannableString message = new SpannableString(getActivity().getString(R.string.delete_contact_confiration_dialog_message));
		// The span covers index 0 to the full length, so every character of the message gets the
		// same foreground color.
		message.setSpan(new ForegroundColorSpan(Color.parseColor("#6d6d6d")), 0, message.length(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(getActivity().getString(R.string.dialog_ok_button_title),
				new DialogInterface.OnClickListener() {

					// AlertDialog closes itself after a button click, so this handler only has to
					// notify the listener.
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						// when pressing "Ok"
						
						mOnDialogDismissListener.onDialogPositiveButtonPressed(DeleteContactConfirmatioDialog.class);
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		
		AlertDialog alertDialog = builder.create();
		// The base class's customizeDialog is applied to the built dialog before it is returned to
		// the fragment.
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// OnDialogDismissListener, so every activity that shows this dialog must implement it.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

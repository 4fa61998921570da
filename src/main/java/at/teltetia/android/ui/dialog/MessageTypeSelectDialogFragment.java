/*
 * Shows a fixed message in one color with just an OK button. Pressing OK reports this class to the
 * listener, which onAttach takes from the host activity. No negative button is set, so the
 * listener only ever receives a positive call from this dialog's buttons.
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

public class MessageTypeSelectDialogFragment extends BaseDialogFrgment {
	
	public  static final String DIALOG_TAG="messageTypeSelectDialog";
	
	 private OnDialogDismissListener mOnDialogDismissListener;
	
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		SpannableString message = new SpannableString(getActivity().getString(R.string.message_select_dialog));
		// The span covers the whole string, from 0 to its length, with one color.
		message.setSpan(new ForegroundColorSpan(Color.parseColor("#6d6d6d")), 0, message.length(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title),
				new DialogInterface.OnClickListener() {

					// The button closes the dialog itself after this handler, so only notification
					// is needed here.
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						// when pressing "Ok"
						
						mOnDialogDismissListener.onDialogPositiveButtonPressed(MessageTypeSelectDialogFragment.class);
					}
				});
		
		AlertDialog alertDialog = builder.create();
		// The base class's customizeDialog is applied before the dialog is handed to the fragment.
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the activity to implement OnDialogDismissListener, or
		// ClassCastException is thrown.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

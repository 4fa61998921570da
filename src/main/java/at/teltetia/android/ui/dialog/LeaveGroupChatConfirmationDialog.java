/*
 * Asks the user to confirm leaving a group chat, naming the group read from the fragment arguments
 * in onCreate. The activity becomes the listener in onAttach. OK reports this class as a positive
 * result, while Cancel just dismisses and tells the listener nothing.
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

public class LeaveGroupChatConfirmationDialog extends BaseDialogFrgment {
	
	public final static String GROUPNAME_EXTRA="groupName";
	public  static final String DIALOG_TAG="LeaveGroupChatConfirmationDialog";
	
	private String mGroupName;
	
	private OnDialogDismissListener mOnDialogDismissListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must be set before the fragment is created, since getArguments() is null
		// otherwise. A missing GROUPNAME_EXTRA leaves the name null.
		mGroupName = getArguments().getString(GROUPNAME_EXTRA);
	}

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getActivity().getString(R.string.leave_group_confirmation_dialog_message);
		// The name replaces the resource's placeholder. For example, "Leave %s?" with "Team" gives
		// "Leave Team?", and a null name shows as "null".
		SpannableString messageTxt = new SpannableString(String.format(message, mGroupName));
		// The span runs from 0 to the formatted length, so the inserted name is colored along with
		// the rest.
		messageTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#6d6d6d")), 0, messageTxt.length(), 0);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageTxt);
		builder.setPositiveButton(getActivity().getString(R.string.dialog_ok_button_title),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						// when pressing "Ok"
						mOnDialogDismissListener.onDialogPositiveButtonPressed(LeaveGroupChatConfirmationDialog.class);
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
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Host activities must implement OnDialogDismissListener, or this cast throws
		// ClassCastException.
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

/*
 * Shows a yes/no alert asking whether to unblock a user, with the user name from the arguments
 * formatted into an HTML message. Only the positive button reports back: it calls
 * onDialogPositiveButtonPressed with this class on the listener chosen in onAttach. The negative
 * button just dismisses the dialog. The arguments must carry USERNAME_EXTRA and ATTACHED_TYPE,
 * because onCreate and onAttach read both without checks.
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

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class UnblockContactConfirmationDialog extends BaseDialogFrgment {

	public final static String USERNAME_EXTRA = "user";
	/**
	 * Argument key whose value picks the listener: "activity", in any letter case, selects the
	 * host activity, and any other value selects the target fragment.
	 */
	public final static String ATTACHED_TYPE = "numberType";
	public static final String DIALOG_TAG = "UnblockContactConfirmationDialog";
	private String mUserName;
	private String mAttachedType;
	private OnDialogDismissListener mOnDialogDismissListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserName = getArguments().getString(USERNAME_EXTRA);
	}

	@Override
	public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
		// The resource is a format pattern filled with the user name, and the result is parsed as
		// HTML so markup in the string is rendered.
		Spanned spanMsg = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.dialog_unblock_contact_confirmation), mUserName));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getActivity().getString(R.string.dialog_unblock_user_title)).setMessage(spanMsg);

		builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mOnDialogDismissListener.onDialogPositiveButtonPressed(UnblockContactConfirmationDialog.class);
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.dialog_no_button_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		customizeDialog((AlertDialog) dialog);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttachedType = getArguments().getString(ATTACHED_TYPE);
		if (mAttachedType.equalsIgnoreCase("activity")) {
			mOnDialogDismissListener = (OnDialogDismissListener) activity;
		} else {
			mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
		}
	}
}

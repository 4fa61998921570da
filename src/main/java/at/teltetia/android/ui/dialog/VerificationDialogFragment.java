/*
 * Builds an alert asking the user to verify. Its positive button starts RegistrationActivity and
 * its negative button cancels the dialog. onAttach requires the host activity to implement
 * OnDialogDismissListener, because the cast there fails otherwise.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.registration.ui.activity.RegistrationActivity;
import at.teltetia.android.ui.base.BaseDialogFrgment;

/**
 * Dialog fragment that asks for verification and offers to open the registration
 *
 */
public class VerificationDialogFragment extends BaseDialogFrgment {

	public static final String DIALOG_TAG = "VerificationDialogFragment";
	private OnDialogDismissListener onDialogDismissListener;

	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(R.string.dialog_verification_title));
		builder.setMessage(getResources().getString(R.string.dialog_verification_message));
		builder.setPositiveButton(getResources().getString(R.string.registration_activity_register_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Registration opens as a new activity on top; AlertDialog buttons dismiss the
				// dialog by default, so nothing here closes it explicitly.
				Intent registrationIntent = new Intent(getActivity(), RegistrationActivity.class);
				startActivity(registrationIntent);
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_not_now_button_title), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancel rather than dismiss, so any cancel handling attached to the dialog runs
				// as well.
				getDialog().cancel();
			}
		});

		// Create the AlertDialog object
		AlertDialog dialog = builder.create();
		customizeDialog(dialog);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement the interface throws ClassCastException here, at
		// the moment the dialog is attached.
		onDialogDismissListener = (OnDialogDismissListener) activity;
	}
}

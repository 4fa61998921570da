/*
 * Explains, in an inflated custom layout, how to grant location-services access and lets the host
 * activity react to either choice. The layout's text comes from an HTML string resource, and its
 * image is tinted with the primary color. OK and Cancel both report to the listener stored in
 * onAttach, passing this class so the activity knows which dialog answered.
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
import android.widget.ImageView;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class GrandLocationServicesAccessDialog extends BaseDialogFrgment {
	
	private OnDialogDismissListener mOnDialogDismissListener;
	
	public static final String DIALOG_TAG="GrandLocationServicesAccessDialog";
	
	private TextView mTextView;
	private ImageView mSettingImageView;

	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_grant_location_services_access, null);
		
		mTextView = (TextView) view.findViewById(R.id.dialog_intro_main_text);
		mSettingImageView = (ImageView) view.findViewById(R.id.dialog_grant_access_img);
		// The color filter tints the image with the app's primary color instead of showing the
		// drawable's own colors.
		mSettingImageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
		
		// Html.fromHtml turns markup in the string resource into styled text, so the resource may
		// contain tags.
		Spanned helpText = Html.fromHtml(getActivity().getResources().getString(R.string.dialog_grant_location_services_access_text));
		mTextView.setText(helpText);
		
		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// ok button
		builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title),
		  new DialogInterface.OnClickListener() {
			// No explicit dismiss is needed because AlertDialog buttons close the dialog after
			// this handler runs.
			public void onClick(DialogInterface dialog, int which) {
				
				// let caller know that positive button was pressed
				mOnDialogDismissListener.onDialogPositiveButtonPressed(GrandLocationServicesAccessDialog.class);
			}
		  })
		  .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title),
				  new DialogInterface.OnClickListener() {
						// Unlike the delete confirmations, Cancel here also notifies the listener,
						// so the caller can react to a refusal.
						public void onClick(DialogInterface dialog, int which) {
							
							// let caller know that negative button was pressed
							mOnDialogDismissListener.onDialogNegativeButtonPressed(GrandLocationServicesAccessDialog.class);
						}
		  });
		
		AlertDialog alertDialog = builder.create();
		customizeDialog(alertDialog);
		
		return alertDialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// onAttach runs before onCreateDialog, so the listener is already set when either button
		// handler can fire.
		super.onAttach(activity);
		
		// set listener
		mOnDialogDismissListener = (OnDialogDismissListener)activity;
	}
}

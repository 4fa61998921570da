/*
 * Dialog-fragment base that restyles an AlertDialog with the app's basic font and primary color.
 * onAttach stores the context, onCreate loads the font from it, and customizeDialog shows the
 * dialog and then styles its buttons, title divider, message and title. Subclasses must call
 * customizeDialog with their own AlertDialog; the fields it sets expose the styled buttons.
 */
package at.teltetia.android.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.util.AstroTextUtils;

public abstract class BaseDialogFrgment extends DialogFragment {

    private Typeface mCustomTypeFace;

    private Context mContext;

    protected Button positiveButton, negativeButton;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        // mContext is already set here because the fragment lifecycle calls onAttach before
        // onCreate.
        mCustomTypeFace = AstroTextUtils.getBasicFont(mContext);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    public void customizeDialog(AlertDialog dialog) {

        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown first because AlertDialog creates its buttons and views only when
        // shown; getButton and findViewById would otherwise find nothing.
        dialog.show();

        dialog.setCanceledOnTouchOutside(false);
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTypeface(mCustomTypeFace);
        positiveButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTypeface(mCustomTypeFace);
        negativeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        // getIdentifier returns 0 when no such resource exists; findViewById then returns null and
        // the divider is skipped.
        int dividerId = mContext.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        if (textView != null) {
            textView.setTypeface(mCustomTypeFace);
        }

        int textViewId = mContext.getResources().getIdentifier("alertTitle", "id", "android");
        // A result of 0 means the platform has no alertTitle id, so the title keeps its default
        // font.
        if (0 < textViewId) {
            TextView titleText = (TextView) dialog.findViewById(textViewId);
            titleText.setTypeface(mCustomTypeFace);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
}

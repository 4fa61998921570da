/*
 * Builds an alert dialog, shown after verification of the phone number failed, that puts an
 * explanatory text above that number. The number comes from the "phone" argument in onCreate, and
 * the listener is the target fragment, taken in onAttach; both are ready before onCreateDialog
 * runs. Each button reports to that listener, keyed by this class: yes through
 * onDialogPositiveButtonPressed and edit through onDialogNegativeButtonPressed.
 */
package at.teltetia.android.registration.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

/**
 * Dialog that is shown when service failed to verify user
 */
public class PhoneConfirmationFailureDialog extends BaseDialogFrgment {

    public static final String DIALOG_TAG = "PhoneConfirmationFailureDialog";
    /**
     * Argument key the caller must set; onCreate reads getArguments() without a null check.
     */
    public static final String PHONE_FRAGMENT_EXTRA = "phone";

    private OnDialogDismissListener mOnDialogDismissListener;
    private String mPhoneNumber;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhoneNumber = getArguments().getString(PHONE_FRAGMENT_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The order is the reverse of PhoneConfirmationDialogFragment: text, blank line, then the
        // number.
        SpannableString message = new SpannableString(getResources().getString(R.string.registration_sms_message_message) + "\n\n" + mPhoneNumber);
        // With start 0 and end at the full length, the gray color covers the whole message.
        message.setSpan(new ForegroundColorSpan(Color.parseColor("#6d6d6d")), 0, message.length(), 0);
        SpannableString title = new SpannableString(getActivity().getString(R.string.registration_sms_message_top));
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, title.length(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title),
                (dialog, which) -> mOnDialogDismissListener.onDialogPositiveButtonPressed(PhoneConfirmationFailureDialog.class));
        builder.setNegativeButton(getResources().getString(R.string.dialog_edit_button_title),
                (dialog, which) -> mOnDialogDismissListener.onDialogNegativeButtonPressed(PhoneConfirmationFailureDialog.class));
        final AlertDialog dialog = builder.create();

        customizeDialog(dialog);

        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The target fragment must implement OnDialogDismissListener, or this cast throws
        // ClassCastException.
        mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
    }
}

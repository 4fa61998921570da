/*
 * Asks the user to confirm blocking a contact whose name comes from the arguments. onAttach reads
 * ATTACHED_TYPE to decide whether the host activity or the target fragment receives the result.
 * onCreate reads the name, and onCreateDialog formats it into an HTML message. Yes reports to that
 * listener with this class as the key; No only dismisses.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class BlockContactConfirmationDialog extends BaseDialogFrgment
{

    public static final String DIALOG_TAG = "BlockContactConfirmationDialog";
    public static final String USERNAME_EXTRA = "user";
    /**
     * A value of "activity", in any letter case, routes the result to the host activity; any other
     * value routes it to the target fragment.
     */
    public static final String ATTACHED_TYPE = "numberType";


    private String mUserName;
    private String mAttachedType;
    private OnDialogDismissListener mOnDialogDismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUserName = getArguments().getString(USERNAME_EXTRA);
    }


    public BlockContactConfirmationDialog()
    {
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Resources resources = getActivity().getResources();
        // The user name fills the resource's format placeholder before the text is parsed as HTML.
        String rawMessageStr = String.format(resources.getString(R.string.dialog_block_contact_confirmation), mUserName);

        // Parsing as HTML means markup in the resource string, or in the name itself, is rendered
        // rather than shown literally.
        Spanned message = Html.fromHtml(rawMessageStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.dialog_block_user_title)).setMessage(message);

        builder.setPositiveButton(getResources().getString(R.string.dialog_yes_button_title), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Passing the class lets one OnDialogDismissListener shared by several dialogs
                // tell which one was confirmed.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(BlockContactConfirmationDialog.class);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_no_button_title), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        customizeDialog(dialog);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // ATTACHED_TYPE must be present in the arguments, because the next line calls
        // equalsIgnoreCase on it.
        mAttachedType = getArguments().getString(ATTACHED_TYPE);

        // For a non-activity value, a target fragment implementing OnDialogDismissListener must be
        // set before showing; otherwise the listener is null when Yes is pressed.
        if (mAttachedType.equalsIgnoreCase("activity"))
            mOnDialogDismissListener = (OnDialogDismissListener) activity;
        else
            mOnDialogDismissListener = (OnDialogDismissListener) getTargetFragment();
    }
}

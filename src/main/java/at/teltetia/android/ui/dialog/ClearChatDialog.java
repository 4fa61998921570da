/*
 * Lets the user pick how old messages must be before they are deleted from one conversation.
 * Checking a radio option stores a ChatClearPeriod and enables the inherited positive button.
 * Pressing Clear deletes the matching messages through AstroDBOperations, using the conversation
 * id from the arguments. onAttach requires the host activity to implement OnDialogDismissListener,
 * though no method here calls it.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import at.teltetia.android.R;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.ui.base.BaseDialogFrgment;

public class ClearChatDialog extends BaseDialogFrgment
{

    public static final String DIALOG_TAG = "ClearChatDialog";
    public static final String CONVERSATION_ID_EXTRA = "ConversationIdExtra";

    /**
     * Null until a radio option is checked; only three of the five ChatClearPeriod values can be
     * chosen in this dialog.
     */
    private ChatClearPeriod mSelectedPeriod;
    private OnDialogDismissListener mOnDialogDismissListener;

    public ClearChatDialog()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_clear_chat, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        RadioGroup chooseRadioGroup = (RadioGroup) view.findViewById(R.id.dialog_clear_chat_radio_group);

        chooseRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int optionId)
            {
                // An id matching none of the three cases keeps the previous period, yet Clear is
                // still enabled below.
                switch (optionId)
                {
                    case R.id.dialog_clear_chat_ten_days:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_TEN_DAYS;
                        break;

                    case R.id.dialog_clear_chat_thirty_days:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_THIRTY_DAYS;
                        break;

                    case R.id.dialog_clear_chat_three_months:
                        mSelectedPeriod = ChatClearPeriod.OLDER_THAN_THREE_MONTHS;
                        break;
                }

                // Enabled on any checked change, so after the first selection Clear stays usable
                // while options change.
                positiveButton.setEnabled(true);
            }
        });

        builder.setTitle(getActivity().getString(R.string.dialog_clear_chat_title));

        builder.setPositiveButton(getResources().getString(R.string.dialog_clear_button_title), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The conversation id is read when Clear is pressed, not when the dialog is
                // created.
                String conversationId = ClearChatDialog.this.getArguments().getString(CONVERSATION_ID_EXTRA);

                // Deletes this conversation's messages that match the chosen period;
                // mSelectedPeriod is passed as-is, including null if nothing was checked.
                AstroDBOperations.deleteChatMessagesFromDB(getActivity(), conversationId, mSelectedPeriod);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

                dialog.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        customizeDialog(dialog);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnDialogDismissListener.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }

    /**
     * Passed to deleteChatMessagesFromDB to choose which messages go; ALL_MESSAGES and
     * OLDER_THAN_SIX_MONTHS are not offered by this dialog's radio group.
     */
    public enum ChatClearPeriod
    {
        ALL_MESSAGES,
        OLDER_THAN_TEN_DAYS,
        OLDER_THAN_THIRTY_DAYS,
        OLDER_THAN_THREE_MONTHS,
        OLDER_THAN_SIX_MONTHS,
    }
}

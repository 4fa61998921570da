/*
 * Shows a prompt about a chat bot with HTML text and a single OK button that reports to the host.
 * Once the dialog is shown, a show listener restyles its button, title divider, message and title
 * with the app's basic font and primary colour. onAttach must run first because it supplies both
 * the context and the listener.
 */
package at.teltetia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.listener.OnDialogDismissListener;
import at.teltetia.android.util.AstroTextUtils;

public class ChatBotPromptDialog extends DialogFragment
{

    public static final String DIALOG_TAG = "ChatBotPromptDialog";

    private TextView mTextView;
    private Context mContext;
    private OnDialogDismissListener mOnDialogDismissListener;
    /**
     * Loaded in onCreateDialog and applied only later, inside the show listener.
     */
    private Typeface mCustomTypeFace;

    private Button positiveBtn;

    public ChatBotPromptDialog()
    {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_chat_bot_prompt, null);
        mTextView = (TextView) view.findViewById(R.id.dialog_intro_main_text);

        // Relies on mContext, which onAttach sets before onCreateDialog runs.
        mCustomTypeFace = AstroTextUtils.getBasicFont(mContext);

        Spanned message = Html.fromHtml(getActivity().getResources().getString(R.string.dialog_chat_bot_prompt_text));

        mTextView.setText(message);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), (dialog, which) -> {
            // The class is passed so a shared OnDialogDismissListener can tell which dialog was
            // confirmed.
            mOnDialogDismissListener.onDialogPositiveButtonPressed(ChatBotPromptDialog.class);
        });


        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnShowListener(shownDialog -> {

        // The dialog's views exist only once it has been shown
        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveBtn != null)
        {
            positiveBtn.setTypeface(mCustomTypeFace);
            positiveBtn.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }


        // Resolving the fully qualified "android:id/titleDivider" with null type and package
        // returns 0 when the platform lacks it. findViewById then finds nothing, and the null
        // check skips the colouring.
        int dividerId = mContext.getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);

        if (divider != null)
            divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));


        int messageId = android.R.id.message;
        TextView messageTextView = (TextView) dialog.findViewById(messageId);

        // The null check covers a dialog with no platform message view.
        if (messageTextView != null)
            messageTextView.setTypeface(mCustomTypeFace);

        // getIdentifier returns 0 when no such platform id exists, hence the > 0 guard before
        // lookup.
        int alertTitleId = mContext.getResources().getIdentifier("alertTitle", "id", "android");

        if (alertTitleId > 0)
        {
            TextView titleTextView = (TextView) dialog.findViewById(alertTitleId);
            if (titleTextView != null)
                titleTextView.setTypeface(mCustomTypeFace);
        }


        });
        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // Throws ClassCastException if the host context does not implement
        // OnDialogDismissListener.
        mOnDialogDismissListener = (OnDialogDismissListener) context;
    }


}

/*
 * Builds a dialog that explains why the app needs permissions, from a string array stored in the
 * arguments bundle under MISSING_PERMISSION_EXTRA. onCreate reads the array. onCreateView turns
 * each recognised entry into a paragraph. onAttach stores the host activity as the listener, and
 * the continue button hands the same array back to that listener. Only READ_PHONE_STATE produces
 * text; any other entry adds nothing.
 */
package at.teltetia.android.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.teltetia.android.R;
import at.teltetia.android.util.AstroChatUtils;

/**
 * Class that represents user a {@link DialogFragment} explaining why certain permissions are needed by the app.
 */
public class AllowPermissionDialog extends DialogFragment implements View.OnClickListener
{

    public static final String DIALOG_TAG = "AllowPermissionDialog.DIALOG_TAG";
    public static final String MISSING_PERMISSION_EXTRA = "AllowPermissionDialog.MISSING_PERMISSION_EXTRA";

    /**
     * Null when the bundle has no MISSING_PERMISSION_EXTRA entry; the message view then keeps the
     * text defined in its layout.
     */
    private String[] mMissingPermissions;

    /**
     * Stays null when the host activity does not implement AllowPermissionListener, because
     * onAttach catches the failed cast.
     */
    private AllowPermissionListener mAllowPermissionListener;

    public AllowPermissionDialog()
    {
        super();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_allow_permission, container, false);

        String appName = getResources().getString(R.string.app_name);

        StringBuilder builder = new StringBuilder();

        // For a null or empty array the message text is left untouched, but the continue button is
        // still wired.
        if (mMissingPermissions != null && mMissingPermissions.length > 0)
        {
            for (String permission : mMissingPermissions)
            {
                switch (permission)
                {
                    case Manifest.permission.READ_PHONE_STATE:
                        // A blank line goes in only between paragraphs, so the first paragraph has
                        // no leading gap.
                        if (builder.length() > 0)
                            builder.append("\n\n");

                        builder.append(String.format(getResources().getString(R.string.dialog_allow_permission_read_phone_state_new), appName));

                        // If the user has already denied the permission, a hint about opening
                        // settings follows the explanation.
                        if (AstroChatUtils.permissionExistsAndHasBeenDenied(this.getActivity(), Manifest.permission.READ_PHONE_STATE))
                        {
                            builder.append("\n\n");
                            builder.append(getResources().getString(R.string.dialog_show_permission_prompt_to_settings));
                        }
                        break;
                }
            }

            TextView permissionMessage = (TextView) view.findViewById(R.id.dialog_allow_permission_message_txt);
            permissionMessage.setText(builder.toString());
        }

        Button acceptBtn = (Button) view.findViewById(R.id.dialog_allow_permission_continue_btn);
        acceptBtn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the dialog has to be created with an arguments
        // bundle before it is shown.
        mMissingPermissions = getArguments().getStringArray(MISSING_PERMISSION_EXTRA);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // A ClassCastException here is only printed, so attaching to a non-listener host still
            // succeeds.
            mAllowPermissionListener = (AllowPermissionListener) activity;
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v)
    {
        // dismiss() sits inside this check, so without a listener the button neither reports nor
        // closes the dialog.
        if (mAllowPermissionListener != null)
        {
            mAllowPermissionListener.onPermissionDialogAllowedPressed(mMissingPermissions);
            dismiss();
        }
    }

    /**
     * This class only ever calls onPermissionDialogAllowedPressed; onPermissionDialogDeniedPressed
     * is never invoked here.
     */
    public interface AllowPermissionListener
    {
        void onPermissionDialogDeniedPressed();

        void onPermissionDialogAllowedPressed(String[] missingPermissions);
    }
}

/*
 * Shows a call dialog for one contact and decides whether the Dial button may be used. onAttach
 * supplies the context and listener that every later step needs. onCreateDialog shows the current
 * credits and a "calculating" text, then sends a rate request tagged with DIALOG_TAG. The success
 * listener turns the rate into an estimated talk time, stores it as a CallRateInfo and enables
 * Dial only if at least one unit is affordable. Every failure path hides the progress bar and
 * disables Dial. Cancel drops pending requests with the same tag.
 */
package at.teltetia.android.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.db.database.AstroDBOperations;
import at.teltetia.android.server.JsonRequestManager;
import at.teltetia.android.ui.base.BaseDialogFrgment;
import at.teltetia.android.util.AstroChatUtils;
import at.teltetia.android.util.exception.NotEnoughCreditsException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallContactDialogFragment extends BaseDialogFrgment
{

    public static final String DIALOG_TAG = "CallContactDialogFragment";
    public static final String EXTRA_CONTACT = "contact";

    /**
     * Read from the arguments in onCreateDialog; its msisdn drives both the rate request and the
     * country/type lookup.
     */
    private Contact mContact;
    /**
     * Set in onAttach; all resource and preference lookups here use it, so the dialog cannot be
     * built before attachment.
     */
    private Context mContext;
    private ProgressBar mProgressBar;
    private CallContactDialogListener mOnDialogDismissListener;
    private TextView mTimeLeftTxt;
    private TextView mCreditsLeftTxt;

    /**
     * If "rate" is missing, the JSONException is logged, dial is disabled and the
     * fetch-failure text is shown.
     */
    private Response.Listener<JSONObject> createGetCallRateSuccessListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {

            try
            {
                // getInt throws JSONException when "rate" is missing or not an integer, which
                // skips to the outer catch.
                int rate = response.getInt("rate");

                try
                {
                    int userCredits = PreferencesManager.getInstance(mContext).getUserCredits();

                    // Integer division: 25 credits at rate 10 gives 2 and passes, while 5 credits
                    // gives 0 and throws NotEnoughCreditsException. A rate of 0 throws
                    // ArithmeticException, which the inner catch also handles.
                    if (userCredits / rate < 1)
                        throw new NotEnoughCreditsException(mContext.getResources().getString(R.string.toast_not_enough_credits_to_make_call));

                    // The returned map is read by the keys "countryCode" and "numberType"; a type
                    // of "Unknown" aborts the call setup.
                    HashMap<String, Object> entries = AstroChatUtils.getCountryCodeAndTypeFromPhoneNumber(mContact.msisdn);


                    String countryCode = (String) entries.get("countryCode");
                    String numberType = (String) entries.get("numberType");

                    if (numberType.equalsIgnoreCase("Unknown"))
                        throw new Exception("Unknown number numberType, can't call");

                    if (rate < 0)
                        throw new Exception("Invalid call rate value");

                    int creditsLeft = PreferencesManager.getInstance(mContext).getUserCredits();

                    boolean enoughCredits = true;

                    if ((creditsLeft / rate) < 1)
                        enoughCredits = false;

                    CallRateInfo callRateInfo = new CallRateInfo();
                    callRateInfo.canCall = enoughCredits;
                    // Truncated quotient, for example 25 credits / rate 10 = 2 units of talk time.
                    callRateInfo.estimatedTime = creditsLeft / rate;
                    callRateInfo.rate = rate;
                    callRateInfo.country = countryCode;
                    callRateInfo.type = numberType;


                    // The rate is written to the local database before the UI changes, so it is
                    // stored even though the dialog may close afterwards.
                    AstroDBOperations.upsertCallRate(mContext, callRateInfo);

                    mProgressBar.setVisibility(View.GONE);

                    // The estimated time fills the format placeholder of an HTML resource string.
                    Spanned message = Html.fromHtml(String.format(mContext.getResources().getString(R.string.call_contact_dialog_talk_time_remains), callRateInfo.estimatedTime));

                    mTimeLeftTxt.setText(message);

                    // positiveButton comes from BaseDialogFrgment; Dial becomes enabled only when
                    // canCall is true.
                    positiveButton.setEnabled(callRateInfo.canCall);


                }
                catch (Exception e)
                {
                    // Every failure inside, whether short on credits, an unknown number type, an
                    // invalid rate or division by zero, ends here and shows the not-enough-credits
                    // text regardless of cause.
                    e.printStackTrace();
                    mProgressBar.setVisibility(View.GONE);
                    positiveButton.setEnabled(false);
                    mTimeLeftTxt.setText(mContext.getResources().getString(R.string.toast_not_enough_credits_to_make_call));
                }
            }
            catch (JSONException e)
            {
                // Reached only when the response has no usable integer "rate".
                e.printStackTrace();
                mProgressBar.setVisibility(View.GONE);
                positiveButton.setEnabled(false);
                mTimeLeftTxt.setText(mContext.getResources().getString(R.string.dialog_call_contact_fetch_info_failure));
            }
        }
    };


    /**
     * Network or server errors leave the same state as an unreadable response: no progress bar,
     * Dial disabled, fetch-failure text.
     */
    private Response.ErrorListener createGetCallRateErrorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError error)
        {
            mProgressBar.setVisibility(View.GONE);
            positiveButton.setEnabled(false);

            mTimeLeftTxt.setText(mContext.getResources().getString(R.string.dialog_call_contact_fetch_info_failure));
        }
    };


    public CallContactDialogFragment()
    {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_call_contact, null);
        // The contact must be in the arguments under EXTRA_CONTACT, since mContact.msisdn is read
        // a few lines below.
        mContact = getArguments().getParcelable(EXTRA_CONTACT);
        mProgressBar = (ProgressBar) view.findViewById(R.id.call_contact_dialog_progress_bar);


        // Shows the credit balance as it is at creation time; later changes are not reflected.
        Spanned dialogMessage = Html.fromHtml(String.format(mContext.getResources().getString(R.string.not_enough_call_credits_dialog_credits_message), PreferencesManager.getInstance(mContext).getUserCredits()));

        mCreditsLeftTxt = (TextView) view.findViewById(R.id.credits_left_text);
        mCreditsLeftTxt.setText(dialogMessage);

        mTimeLeftTxt = (TextView) view.findViewById(R.id.time_left_text);
        mTimeLeftTxt.setText(mContext.getResources().getString(R.string.dialog_call_contact_calculating_call_cost));

        RelativeLayout earnCreditsRelative = (RelativeLayout) view.findViewById(R.id.dialog_call_earn_relative);


        JsonRequestManager requestManager = JsonRequestManager.getInstance(mContext);

        // The DIALOG_TAG tag is what lets the Cancel button remove this request through
        // cancelPendingRequests.
        requestManager.createGetRateRequest(createGetCallRateSuccessListener, createGetCallRateErrorListener, mContact.msisdn, DIALOG_TAG);

        earnCreditsRelative.setOnClickListener(v -> {

            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

            // Only SERVICE_MISSING shows a toast; any other status, including other error codes,
            // goes on to the listener.
            if (status == ConnectionResult.SERVICE_MISSING)
                Toast.makeText(mContext, R.string.google_services_missing_message, Toast.LENGTH_LONG).show();
            else
                mOnDialogDismissListener.onGetCreditsButtonPressed();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setView(view);

        builder.setPositiveButton(mContext.getResources().getString(R.string.description_dial_button), (dialog, id) -> {
            mOnDialogDismissListener.onPositiveButtonPressed();
            dismiss();
        });

        builder.setNegativeButton(mContext.getResources().getString(R.string.dialog_cancel_button_title), (dialog, id) -> {

            // Drops the in-flight rate request before closing, so its listeners are not run for a
            // cancelled dialog.
            AstroChatApplication.getInstance().cancelPendingRequests(DIALOG_TAG);

            getDialog().cancel();
            mOnDialogDismissListener.onNegativeButtonPressed();
        });


        AlertDialog dialog = builder.create();

        customizeDialog(dialog);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mContext = activity;
        // Unlike onAttach in AllowPermissionDialog, a host that does not implement
        // CallContactDialogListener makes this cast throw.
        mOnDialogDismissListener = (CallContactDialogListener) activity;
    }

    public interface CallContactDialogListener
    {
        void onPositiveButtonPressed();

        void onNegativeButtonPressed();

        void onGetCreditsButtonPressed();
    }


}

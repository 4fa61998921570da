/*
 * Starts an outgoing call for a contact. It looks up the call rate for the number and refuses with
 * NotEnoughCreditsException when the user's credits do not cover one rate unit. Otherwise it
 * starts the call service with the rate, credits and contact, and only then opens the dialer
 * screen. Lookup and credit-check failures show an error toast instead.
 */
package at.teltetia.android.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.application.PreferencesManager;
import at.teltetia.android.data.CallRateInfo;
import at.teltetia.android.data.Contact;
import at.teltetia.android.data.PhoneNumber;
import at.teltetia.android.db.query.AstroQueries;
import at.teltetia.android.service.SinchService;
import at.teltetia.android.ui.activity.DialerActivity;
import at.teltetia.android.util.exception.NotEnoughCreditsException;

public class CallUtils {

    public static void startCallActivity(Context context, Contact contact, PhoneNumber phoneNumber) throws NotEnoughCreditsException {
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        final String msg;
        try {
            final CallRateInfo callRateInfo = AstroQueries.getCallRateInfo(context, phoneNumber.getFormattedNumber());

            // A ratio below 1 means the credits cannot cover one rate unit; with credits 3 and
            // rate 4 the ratio is below 1 and the call is refused.
            if (preferencesManager.getUserCredits() / callRateInfo.rate < 1) {
                msg = context.getResources().getString(R.string.toast_not_enough_credits_to_make_call);
                // This exception is not caught by the catch below, so the caller receives it and
                // must show its message.
                throw new NotEnoughCreditsException(msg);
            }

            // The call service is started as DialPadActivity starts it, then the in-call screen.
            Intent service = new Intent(context, SinchService.class);
            service.setAction("com.astro.chat.application.START_FOREGROUND");
            // The service receives the rate and the current credit balance, and the dialer
            // activity receives the full rate info below.
            service.putExtra(SinchService.CALLRATEINFO_EXTRA, callRateInfo.rate);
            service.putExtra(SinchService.CREDITS_EXTRA, preferencesManager.getUserCredits());
            service.putExtra(SinchService.CONTACT_EXTRA, contact);
            context.startService(service);

            final Intent intent = new Intent(context, DialerActivity.class);
            intent.putExtra("extraContact", contact);
            intent.putExtra("callRateInfo", callRateInfo);

            context.startActivity(intent);
        } catch (NullPointerException | ArithmeticException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.start_call_error_msg), Toast.LENGTH_LONG).show();
        }

    }

}

package at.teltetia.android.registration.ui.base;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Base fragment that provide for views few components:
 * custom animation
 */
public class RegistrationBaseFragment extends Fragment implements Animation.AnimationListener {

    /**
     * Set custom animation flow for onAnimationEnd and onAnimationStart
     */
    @Override
    public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
        // The superclass animation wins when present; the nextAnim resource is loaded only when it
        // is null, and 0 means no resource was given.
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (anim == null && nextAnim != 0) {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }

            // A hardware layer is set only while an animation will run, and this fragment becomes
            // its listener so onAnimationEnd can drop the layer again. Without a view or an
            // animation, nothing changes.
            if (anim != null && getView() != null) {
                getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                anim.setAnimationListener(this);
            }
        }
        return anim;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        // view rendering is done by hardware
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        try {
            // Returns the view to normal rendering. Any exception, such as when the view is
            // already gone, is logged and swallowed.
            getView().setLayerType(View.LAYER_TYPE_NONE, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        // view rendering is done by hardware
    }

    /**
     * Provide phone number in correct format
     *
     * @param phoneNumber phone number to format
     * @param countryCode country code to correct format of phone number
     * @return properly formatted phone number
     */
    protected String formatPhoneNumber(final String phoneNumber, final String countryCode) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumberFormatted;
        try {
            // The region code is upper-cased with a fixed locale, so the result does not depend on
            // the device language. Unparseable input returns null, which callers must handle.
            phoneNumberFormatted = phoneUtil.parse(phoneNumber, countryCode.toUpperCase(Locale.ENGLISH));
        } catch (NumberParseException e) {
            e.printStackTrace();
            return null;
        }
        return phoneUtil.format(phoneNumberFormatted, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

    }
}

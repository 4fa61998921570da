/*
 * Shows the final registration screen: a success image tinted with the primary color that, when
 * tapped, tells the host activity, cast to RegistrationProgressListener, that registration has
 * finished.
 */
package at.teltetia.android.registration.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.teltetia.android.R;
import at.teltetia.android.registration.listener.RegistrationProgressListener;
import at.teltetia.android.registration.ui.base.RegistrationBaseFragment;

public class RegistrationSuccessFragment extends RegistrationBaseFragment {

    public static final String FRAGMENT_TAG = "RegistrationSuccessFragment";

    private ImageView mSuccessImage;
    private RegistrationProgressListener mRegistrationProgressListener;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View fragmentRegistrationFlashCallSuccessLayout = layoutInflater.inflate(R.layout.fragment_registration_flashcall_success, viewGroup, false);
        mSuccessImage = (ImageView) fragmentRegistrationFlashCallSuccessLayout.findViewById(R.id.registration_success_img);
        // Uses getActivity for the color lookup, so the fragment must already be attached when its
        // view is created.
        mSuccessImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        return fragmentRegistrationFlashCallSuccessLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is assigned before the click handler is attached, so a tap always has a
        // host to notify.
        mRegistrationProgressListener = (RegistrationProgressListener) getActivity();
        mSuccessImage.setOnClickListener(setupSuccessImageOnClickListener());
    }

    private View.OnClickListener setupSuccessImageOnClickListener() {
        return view -> mRegistrationProgressListener.onRegistrationFinished();
    }
}

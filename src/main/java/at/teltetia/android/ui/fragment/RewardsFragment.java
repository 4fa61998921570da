/*
 * Shows a button that, when tapped, requests a rewarded video ad and plays it as soon as the SDK
 * reports it loaded. Each ad callback, including the reward's type and amount, is echoed to the
 * user as a short toast. The ad instance is obtained once the host activity exists. The fragment's
 * resume and pause are forwarded to it, and on destroy its listener is detached before the ad is
 * destroyed.
 */
package at.teltetia.android.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import at.teltetia.android.R;
import at.teltetia.android.view.RoundedCustomButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardsFragment extends Fragment implements
RewardedVideoAdListener {
	
	public static final String FRAGMENT_TAG = "RewardsFragment";
	
	private RoundedCustomButton mRewardBtn;
	/**
	 * Stays null until onActivityCreated, which is why onResume, onPause and onDestroy check it
	 * before use.
	 */
	private RewardedVideoAd mAd;

	public RewardsFragment(){}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_rewards, container, false);
		
		mRewardBtn = (RoundedCustomButton)v.findViewById(R.id.rewards_video_button);
		
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Obtained here rather than in onCreateView because it needs the host activity, which
		// getActivity() returns from this callback on.
		mAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mAd.setRewardedVideoAdListener(this);
		
		// Each tap starts a fresh load only; the ad is shown later from onRewardedVideoAdLoaded,
		// not from this click.
		mRewardBtn.setOnClickListener(view -> {
			loadRewardedVideoAd();
        });
	}

	@Override
	public void onResume() {
		if (mAd != null)
			mAd.resume(getActivity());
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mAd != null)
			mAd.pause(getActivity());
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mAd != null) {
			// The listener is cleared before destroy so no further callbacks reach this fragment
			// once it is going away.
			mAd.setRewardedVideoAdListener(null);
			mAd.destroy(getActivity());
		}
		super.onDestroy();
	}
	
	private void loadRewardedVideoAd() {
		// The ad unit id comes from a string resource, and the request is built with no extra
		// options.
		mAd.loadAd(getActivity().getResources().getString(R.string.admob_rewarded_video_development),
				new AdRequest.Builder().build());
    }

	@Override
	public void onRewardedVideoAdLoaded() {
		// Called by the SDK when a load finishes; isLoaded is checked again so show is only called
		// on a ready ad.
		if(mAd.isLoaded())
			mAd.show();
	}

	@Override
	public void onRewardedVideoAdOpened() {
		Toast.makeText(getActivity(), "onRewardedVideoAdOpened",
                Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoStarted() {
		Toast.makeText(getActivity(), "onRewardedVideoStarted", Toast.LENGTH_SHORT)
        .show();
	}

	@Override
	public void onRewardedVideoAdClosed() {
		Toast.makeText(getActivity(), "onRewardedVideoAdClosed",
                Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewarded(RewardItem item) {
		 // The reward's type and amount are taken from the RewardItem passed in and only
		 // displayed, not stored.
		 Toast.makeText(getActivity(), "onRewarded! currency: " + item.getType() + "  amount: " +
		 item.getAmount(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		Toast.makeText(getActivity(), "onRewardedVideoAdLeftApplication",
                Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		Toast.makeText(getActivity(), "onRewardedVideoAdFailedToLoad", Toast.LENGTH_SHORT)
        .show();
	}
}

// Stand-in for Google Mobile Ads (play-services-ads, not served by any registry here): only the members the app calls.
package com.google.android.gms.ads.reward;

public class RewardItem {

    private final String mType;
    private final int mAmount;

    RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}

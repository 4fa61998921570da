// Stand-in for the Adobe Creative SDK image editor (not served by any registry here): only the members the app calls.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AdobeImageIntent {

    private AdobeImageIntent() {
    }

    public static class Builder {

        private final Context mContext;
        private Uri mData;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setData(Uri data) {
            mData = data;
            return this;
        }

        /** An intent for {@link AdobeImageEditorActivity}, to be started for a result. */
        public Intent build() {
            return new Intent(mContext, AdobeImageEditorActivity.class).setData(mData);
        }
    }
}

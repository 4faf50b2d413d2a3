// Stand-in for com.smartadserver.android.library.SASBannerView (the Smart AdServer SDK is not served).
// A banner is an SASAdView; see there for what loading an ad does here.
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {

    public SASBannerView(Context context) {
        super(context);
    }

    public SASBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for com.smartadserver.android.library.ui.SASRotatingImageLoader (the Smart AdServer SDK is
// not served): a plain view shown by SASAdView while an ad loads.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

    public SASRotatingImageLoader(Context context) {
        super(context);
    }
}

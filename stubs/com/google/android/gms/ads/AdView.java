// Stand-in for Google Mobile Ads' banner view (not served here): an empty view that a layout can
// hold; a request is only logged under the tag "Ads", as there is no ad network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner requested, no ad network");
    }
}

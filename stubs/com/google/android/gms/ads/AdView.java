// Stand-in for Google Mobile Ads' AdView (not served by any registry here): a banner view whose
// load shows a plain placeholder ad (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}

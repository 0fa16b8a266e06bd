// Stand-in for Google Mobile Ads' NativeExpressAdView (not served by any registry here): a
// native express view whose load shows a plain placeholder ad (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}

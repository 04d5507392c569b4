/*
 * Stand-in for the ads SDK's NativeExpressAdView (play-services-ads is not served): behaves like
 * the banner stand-in, its requests never fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

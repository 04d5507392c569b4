/*
 * Part of the ads stand-in (play-services-ads is not served): every ad request fails with "no
 * fill", reported to the listener on the main thread after the caller has returned, as the real
 * SDK reports its results.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoader {
    private AdLoader() {}

    interface ListenerSource {
        AdListener getAdListener();
    }

    static void failLater(final ListenerSource source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = source.getAdListener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}

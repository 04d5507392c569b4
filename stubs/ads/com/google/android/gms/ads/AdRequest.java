/*
 * Stand-in for the ads SDK's AdRequest (play-services-ads is not served): built as the app builds
 * it; no request ever fills.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

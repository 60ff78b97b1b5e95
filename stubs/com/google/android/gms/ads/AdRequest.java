/*
 * Stand-in for com.google.android.gms.ads.AdRequest of play-services-ads, which is not served:
 * there is no ad network behind the stand-in, so a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * Test devices only matter to a real ad network; the stand-in drops the id.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

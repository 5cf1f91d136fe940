/*
 * Stand-in for the ad service SDK's AdRequest: the request an ad is loaded with. It carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

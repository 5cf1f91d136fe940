/*
 * Stand-in for the ad service SDK's AdListener: callbacks of an ad's life, empty by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

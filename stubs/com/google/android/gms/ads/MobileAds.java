/*
 * Stand-in for the ad service SDK's MobileAds, which is not served here: no network, no ad account.
 * Only the members this app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * There is no ad service to start.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}

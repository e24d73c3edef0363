// Stand-in for Google's ads initialisation: there is no ad service to set up here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Ignores both arguments, while the real call starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}

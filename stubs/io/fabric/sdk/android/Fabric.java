// Stand-in for Fabric, which starts crash-reporting kits: there is no service to start here.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Returns nothing and starts no kit, while the real with returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}

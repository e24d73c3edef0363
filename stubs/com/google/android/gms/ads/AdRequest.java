// Stand-in for Google's ad request (no ad service is reached here): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * The real Builder also sets targeting options, but this one only builds.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

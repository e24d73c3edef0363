// Stand-in for the Crashlytics crash-reporting kit: it reports nothing.
package com.crashlytics.android;

/**
 * Empty here, unlike the real kit class, which has static logging methods.
 */
public class Crashlytics {
}

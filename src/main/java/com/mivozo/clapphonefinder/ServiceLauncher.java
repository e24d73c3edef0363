package com.mivozo.clapphonefinder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a service in the foreground and defers stop requests made
 * before the service has released.
 */
public class ServiceLauncher {

    /** Whether {@link #start} has been called and the service has not released yet. */
    private boolean started;

    /** Whether a stop was requested before the service released. */
    private boolean stopPending;

    /** The service class to launch. */
    private final Class serviceClass;

    /**
     * Creates a service launcher for the given service class.
     */
    public ServiceLauncher(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Marks the service as released and stops it if a stop was requested meanwhile.
     *
     * @param service the service that is released
     */
    public final synchronized void release(Service service) {
        // Cleared before the pending check, so any later stop goes straight to stopService.
        this.started = false;

        if (stopPending) {
            stopPending = false;
            service.stopSelf();
        }
    }

    /**
     * Starts the service as a foreground service. This method clears a pending service stop request.
     */
    public final synchronized void start(Context context) {

        started = true;
        stopPending = false;

        Intent intent = new Intent(context, serviceClass);
        // ContextCompat falls back to startService below API 26.
        android.support.v4.content.ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Requests that the service be stopped. If the service was started and has not
     * released yet, the stop is kept pending until it releases; otherwise the
     * service is stopped right away.
     */
    public final synchronized void stop(Context context) {

        // On O and later a service started with startForegroundService must reach startForeground,
        // so a stop arriving before release waits for it. The methods are synchronized so both
        // flags change together.
        if (started) {
            stopPending = true;
        } else {
            Intent intent = new Intent(context, serviceClass);
            context.stopService(intent);
        }
    }
}

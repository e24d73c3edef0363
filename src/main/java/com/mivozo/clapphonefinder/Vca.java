/*
 * Background service that listens for claps and opens the alarm screen when one is heard.
 * onStartCommand starts detection for a "start" action, a null intent or an intent without extras,
 * and stops it for "stop". Detection pairs a new AudioSampler with a ClapDetector thread. Its
 * onClap callback stops detection, launches AlarmActivity if the "running" flag is set, and stops
 * the service. On Android 8 and later, onCreate puts the service in the foreground and releases
 * the shared launcher, so a stop requested during start-up takes effect.
 */
package com.mivozo.clapphonefinder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class Vca extends Service implements ClapDetector.ClapListener {


    SharedPreferences prefs;

    /**
     * A single launcher shared by every start of the service in this process, so its started and
     * pending-stop flags carry across instances.
     */
    private static final ServiceLauncher serviceHelper = new ServiceLauncher(Vca.class);

    /**
     * The private constructor makes this the only controller, and it exposes just start and stop
     * of the launcher.
     */
    public static final ServiceController controller = new ServiceController();


    private AudioSampler sampler;

	private ClapDetector detector;

	/**
	 * Set on the first clap, so further callbacks do nothing until startDetection clears it.
	 */
	private boolean alreadyTriggered = false;

	public static final class ServiceController {
        private ServiceController() {
            // Nothing
        }

        public final void start(Context context) {
            serviceHelper.start(context);
        }

        public final void stop(Context context) {
            serviceHelper.stop(context);
        }
    }


	/**
	 * Stops any previous sampler and detector first, so a repeated start replaces them instead of
	 * leaving a second recorder and thread running.
	 */
	private synchronized void startDetection() {
		alreadyTriggered = false;
		
		try{
			stopDetection();
			
		}catch(Exception e){
			
		}
		sampler = new AudioSampler();
		sampler.startRecording();
		
		detector = new ClapDetector(sampler);
		detector.setListener(this);
		
		detector.start();
	}
	
	/**
	 * Clearing the detector's worker ends its loop after the current read, and removing the
	 * listener stops further callbacks; the recorder is then stopped and released.
	 */
	private synchronized void stopDetection() {
		if (detector != null) {
			detector.stopDetecting();
			detector.setListener(null);
			detector = null;
		}
		if (sampler != null) {
			sampler.stopRecording();
			sampler = null;
		}
	}
	
	@SuppressLint("WrongConstant")
	private void finishAlarm() {
        // don't turn on alarm if it's not running
		boolean running = prefs.getBoolean("running",false);
		
		// prefs is assigned in onStartCommand, the only caller of startDetection, so it is set by
		// the time a clap arrives.
		if (running) {
            Log.d("Alarma=======>","FUNCIONA");
            Intent i = new Intent(getApplicationContext(),AlarmActivity.class);
            // A service has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			stopForeground(true);
		}
		// stopSelf leads to onDestroy, which calls stopDetection again; the fields are already
		// null, so that second call does nothing.
		stopSelf();
	}
	
	////////////////////
	// event handler
	@Override
	public void onClap() {
		// onClap runs on the detector's worker thread, so the recorder is released from that same
		// thread after its read has returned. The loop then exits because its worker has been
		// cleared.
		if (!alreadyTriggered) { 
            stopDetection();
			alreadyTriggered = true;
			finishAlarm();
		}
	}
	
	////////////////////////
	// important overrides
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			Context context = getApplicationContext();
			// Low importance keeps the ongoing notification quiet.
			NotificationChannel notificationChannel = new NotificationChannel("123456", "123456", NotificationManager.IMPORTANCE_LOW);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			Notification.Builder notification = new Notification.Builder(context, notificationChannel.getId())
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.waitingClap))
					.setSmallIcon(R.drawable.clappinghands);
			// A service started with startForegroundService must call startForeground promptly;
			// release then runs any stop requested during start-up.
			startForeground(1, notification.build());
			serviceHelper.release(this);
		}
	}
	
	/**
	 * From Android 8 on, the controller stops the service without the "stop" action, so
	 * detection ends here.
	 */
	@Override
	public void onDestroy() {
		stopDetection();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("A","RUNNED");
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

		// An intent that has extras but no "action" key does nothing here.
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("action")) {
				if (intent.getStringExtra("action").equals("start")) {
					startDetection();
				}
				if (intent.getStringExtra("action").equals("stop")) {
					stopDetection();
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
						stopForeground(true);
					}
					stopSelf();
				}
			}
		}else {
			startDetection();
		}
		
		// Returns the base class's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
}

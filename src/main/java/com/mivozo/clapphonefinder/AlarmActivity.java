/*
 * Runs a full-screen alarm that, on each resume, starts vibration, a looping ringtone, the camera
 * torch and a background blink, then stops the Vca service and cancels notification 5. Alarm
 * resources live in static fields, and stopAlarm releases them on back press, on a tap on the
 * layout and on destroy. BlinkThread keeps posting colour changes while the static resumed flag is
 * true, which onPause clears. Settings are read from the SharedPreferences file named after the
 * package.
 */
package com.mivozo.clapphonefinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

public class AlarmActivity extends Activity {
    private static SharedPreferences prefs;
    /**
     * Null means the torch is off; turnOnFlash checks this so the camera is not opened twice.
     */
    private static Camera flashCamera;
    private static MediaPlayer mediaPlayer;
    /**
     * Non-null means vibration is running, so onResume does not start a second pattern.
     */
    private static Vibrator vibrator;
    @SuppressLint("StaticFieldLeak")
    private static RelativeLayout alarmLayout;
    /**
     * Loop condition of BlinkThread: set in onResume and cleared in onPause, so blinking ends when
     * the screen leaves the foreground.
     */
    private static boolean resumed = false;
    // Used to turn the background on and off
    // while the alarm is on
    private static boolean blinkOn = false;
    // Used to keep track of available ringtones
    private ArrayList<String> ringtoneNames = new ArrayList<> ();
    /**
     * Kept in step with ringtoneNames because both are appended in the same loop; the saved
     * ringtone index selects from this list.
     */
    private ArrayList<Uri> ringtoneUris = new ArrayList<> ();
    private boolean paused = false;

    /**
     * Torch mode takes effect only after startPreview, so all three steps are needed; any failure
     * is swallowed and the alarm goes on without light.
     */
    private void turnOnFlash () {
        if (getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA_FLASH) && flashCamera == null) {
            try {
                PackageManager pm = getPackageManager ();
                boolean hasFlash = pm.hasSystemFeature (PackageManager.FEATURE_CAMERA_FLASH);
                if (hasFlash) {
                    flashCamera = Camera.open ();
                    Parameters p = flashCamera.getParameters ();
                    p.setFlashMode (Parameters.FLASH_MODE_TORCH);
                    flashCamera.setParameters (p);
                    flashCamera.startPreview ();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each resource is released in its own try, so one that was never started and is still null
     * does not stop the others from being released; nulling the fields lets the next onResume
     * start them again.
     */
    private void stopAlarm () {
        try {
            vibrator.cancel ();
            vibrator = null;
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.stop ();
            mediaPlayer.release ();
            mediaPlayer = null;
        } catch (Exception ignored) {
        }
        try {
            if (getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA_FLASH)) {
                flashCamera.stopPreview ();
                flashCamera.release ();
                flashCamera = null;
            }
        } catch (Exception ignored) {
        }
    }

    public void loadRingtones () {
        try {
            RingtoneManager manager = new RingtoneManager (this);
            manager.setType (RingtoneManager.TYPE_RINGTONE);
            Cursor cursor = manager.getCursor ();
            while (cursor.moveToNext ()) {
                String ringtoneTitle = cursor.getString (RingtoneManager.TITLE_COLUMN_INDEX);
                // Each URI is the base URI column plus "/" plus the row id, giving one addressable
                // entry per ringtone.
                Uri ringtoneUri = Uri.parse (cursor.getString (RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString (RingtoneManager.ID_COLUMN_INDEX));
                ringtoneUris.add (ringtoneUri);
                ringtoneNames.add (ringtoneTitle);
            }
        } catch (Exception e) {
            Toast.makeText (getApplicationContext (), "No ringtones were found", Toast.LENGTH_LONG).show ();
        }
    }

    @Override
    public void onBackPressed () {
        // Records the button state as "off" before leaving, so the main screen can show the
        // detector as stopped.
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putString ("estadoboton", "off");
        editor.apply ();
        stopAlarm ();
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and removes anything
        // above it, instead of creating a new one.
        startActivity (new Intent (getApplicationContext (), MainActivity.class).setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        super.onBackPressed ();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView (R.layout.alarm);
        // prefs is set only here, so every other method depends on onCreate having run first.
        prefs = getSharedPreferences (getPackageName (), Context.MODE_PRIVATE);
        alarmLayout = findViewById (R.id.all);
        alarmLayout.setOnClickListener (new StopClickListener ());
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putString ("estadoboton", "off");
        editor.apply ();
    }

    @Override
    protected void onDestroy () {
        stopAlarm ();
        super.onDestroy ();
    }

    @Override
    protected void onPause () {
        resumed = false;
        paused = true;
        // Posts a check that runs 4000 ms after the pause.
        new Handler ().postDelayed (new PauseCheckRunnable (), 4000);
        super.onPause ();
    }

    @Override
    protected void onResume () {
        Window window = getWindow ();
        window.addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        resumed = true;
        if (prefs.getBoolean (PreferenceKeys.vibrateKey, PreferenceKeys.vibrateDefault) && vibrator == null) {
            vibrator = (Vibrator) getSystemService (VIBRATOR_SERVICE);
            // No delay, 500 ms on, 500 ms off; repeat index 0 loops the whole pattern until cancel
            // is called.
            long[] pattern = {0, 500, 500};
            vibrator.vibrate (pattern, 0);
        }
        loadRingtones ();
        if (prefs.getBoolean (PreferenceKeys.soundKey, PreferenceKeys.soundDefault)) {
            /// Set device volume to previously set alarm volume
            try {
                AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
                assert audioManager != null;
                // Restores the saved volume, or the maximum of the music stream when none was
                // saved.
                audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, prefs.getInt (PreferenceKeys.volumeKey, audioManager.getStreamMaxVolume (AudioManager.STREAM_MUSIC)), 0);
            } catch (Exception e) {
                Log.e ("AudioManager", "Hubo un error con el AudioManager");
            }
            /// Try to load alarm tone and start playing
            try {
                int ringtoneId = prefs.getInt (PreferenceKeys.ringtoneKey, -1);
                // -1 means no choice was saved, so the system default ringtone plays; an index
                // outside the list throws and is swallowed, leaving no sound.
                Uri alarmTone = ringtoneId == -1 ? RingtoneManager.getDefaultUri (RingtoneManager.TYPE_RINGTONE) : ringtoneUris.get (ringtoneId);
                // Skips creating a player if one is already playing from an earlier resume.
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create (getApplicationContext (), alarmTone);
                    mediaPlayer.setLooping (true);
                    mediaPlayer.start ();
                }
            } catch (Exception ignored) {
            }
        }
        if (prefs.getBoolean (PreferenceKeys.flashKey, PreferenceKeys.flashDefault)) {
            turnOnFlash ();
        }
        // A new thread starts on every resume; it runs only while resumed stays true.
        new BlinkThread ().start ();
        prefs.edit ().putBoolean ("running", false).apply ();
        Intent clapServiceIntent = new Intent (getApplicationContext (), Vca.class);
        clapServiceIntent.putExtra ("action", "stop");
        // From Android O the service is stopped through Vca.controller; older versions use
        // stopService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vca.controller.stop (this);
        } else {
            stopService (clapServiceIntent);
        }
        try {
            ((NotificationManager) Objects.requireNonNull (getSystemService (NOTIFICATION_SERVICE))).cancel (5);
        } catch (Exception ignored) {
        }
        paused = false;
        super.onResume ();
    }

    class PauseCheckRunnable implements Runnable {
        @Override
        public void run () {
            boolean stillPaused = paused;
        }
    }

    class StopClickListener implements View.OnClickListener {
        @Override
        @SuppressLint("WrongConstant")
        public void onClick (View v) {
            stopAlarm ();
            // NEW_TASK lets the main screen start even when this alarm was opened from outside an
            // existing task.
            startActivity (new Intent (getApplicationContext (), MainActivity.class).setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish ();
        }
    }

    class BlinkThread extends Thread {
        public void run () {
            while (resumed) {
                try {
                    // Each colour shows for about 100 ms, so one black-and-colour cycle takes
                    // about 200 ms.
                    Thread.sleep (100);
                    runOnUiThread (new BlinkRunnable ());
                } catch (Exception e) {
                    // An interruption or any other error ends the loop, and with it the blinking.
                    break;
                }
            }
        }

        class BlinkRunnable implements Runnable {
            public void run () {
                // Alternates between black and the saved screen colour on every call.
                if (blinkOn) {
                    alarmLayout.setBackgroundColor (Color.BLACK);
                } else {
                    int color = prefs.getInt (PreferenceKeys.screenColorKey, PreferenceKeys.screenColorDefault);
                    alarmLayout.setBackgroundColor (color);
                }
                blinkOn = !blinkOn;
            }
        }
    }
}

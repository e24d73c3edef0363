/*
 * Drives AlarmActivity under Robolectric. ring() first stores what the alarm reads on start and
 * posts a notification. One test checks everything that starting turns on, watches the background
 * blink between black and the saved red, and ends the alarm with a tap. The other plays a ringtone
 * picked through the SettingsActivityTest media provider and ends the alarm with Back. Both tests
 * read AlarmActivity's static mediaPlayer and flashCamera fields by reflection, so renaming those
 * fields breaks them.
 */
package com.mivozo.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

	private ActivityController<AlarmActivity> ring() {
		// Without MediaInfo for the default ringtone URI, the shadow player cannot load it. The
		// 1000 is the duration and the 0 the preparation delay, both in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// "running" is set and notification 5 is posted only so that the first test can see the
		// alarm clear the one and cancel the other.
		prefs.edit().putBoolean("running", true).putInt(PreferenceKeys.volumeKey, 3)
				.putInt(PreferenceKeys.screenColorKey, Color.RED).apply();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(5, new Notification());
		return Robolectric.buildActivity(AlarmActivity.class).setup();
	}

	/**
	 * Idles the main looper first so that queued colour changes are applied. A result of 0 means
	 * there is no background yet, and the blink loop skips it.
	 */
	private int background(AlarmActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View all = activity.findViewById(R.id.all);
		return all.getBackground() == null ? 0 : ((ColorDrawable) all.getBackground()).getColor();
	}

	/**
	 * Checks what finishing the alarm released before the controller runs pause, stop and destroy,
	 * so onDestroy cannot be what passed these checks.
	 */
	private void assertStoppedAndBackToMain(ActivityController<AlarmActivity> alarm) {
		assertTrue(shadowOf(vibrator).isCancelled());
		assertNull(ReflectionHelpers.getStaticField(AlarmActivity.class, "mediaPlayer"));
		assertNull(ReflectionHelpers.getStaticField(AlarmActivity.class, "flashCamera"));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		alarm.pause().stop().destroy();
	}

	@Test
	public void alarmRingsVibratesLightsAndBlinksUntilTapped() throws Exception {
		ActivityController<AlarmActivity> alarm = ring();
		AlarmActivity activity = alarm.get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(3, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		MediaPlayer player = ReflectionHelpers.getStaticField(AlarmActivity.class, "mediaPlayer");
		assertTrue(player.isLooping() && player.isPlaying());
		Camera camera = ReflectionHelpers.getStaticField(AlarmActivity.class, "flashCamera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertFalse(prefs.getBoolean("running", true));
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5));

		// Samples every 20 ms until two non-zero colours have appeared or all 100 tries (about 2
		// s) are used. The set must then be exactly black plus the red stored by ring().
		Set<Integer> colours = new HashSet<>();
		for (int i = 0; i < 100 && colours.size() < 2; i++) {
			Thread.sleep(20);
			int colour = background(activity);
			if (colour != 0) colours.add(colour);
		}
		assertEquals(Set.of(Color.BLACK, Color.RED), colours);

		activity.findViewById(R.id.all).performClick();
		assertTrue(activity.isFinishing());
		assertStoppedAndBackToMain(alarm);
	}

	@Test
	public void chosenRingtoneRingsAndBackStopsTheAlarmAndTurnsTheButtonOff() {
		Robolectric.setupContentProvider(SettingsActivityTest.Ringtones.class, "media");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://media/internal/audio/media/2")),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		prefs.edit().putInt(PreferenceKeys.ringtoneKey, 1).apply();
		ActivityController<AlarmActivity> alarm = ring();
		MediaPlayer player = ReflectionHelpers.getStaticField(AlarmActivity.class, "mediaPlayer");
		assertTrue(player.isPlaying());

		// Set to on only after the alarm has started, so the "off" read after Back can only come
		// from the Back handling.
		prefs.edit().putString("estadoboton", "on").apply();
		alarm.get().onBackPressed();
		assertEquals("off", prefs.getString("estadoboton", null));
		assertStoppedAndBackToMain(alarm);
	}
}

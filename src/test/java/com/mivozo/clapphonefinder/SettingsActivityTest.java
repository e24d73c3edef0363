/*
 * Opens SettingsActivity under Robolectric and checks several things. Opening must stop Vca and
 * cancel notification 5, each control must write its value under PreferenceKeys, and both back and
 * logo must return to MainActivity. Ringtones serves two ringtone rows under the "media"
 * authority, so the spinner has entries to list. It also lets AlarmActivityTest play a chosen
 * ringtone. The last test lowers SDK_INT to 7.1 to reach the colour button and its dialog.
 */
package com.mivozo.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** The device's media store, holding two ringtones. */
	public static class Ringtones extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/internal")) {
				for (String title : new String[]{"Bells", "Chimes"}) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = projection[i].equals("_id") ? String.valueOf(cursor.getCount() + 1) : title;
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Posts notification 5 first so that the helper can require opening to cancel it. hasFlash
	 * sets whether the package manager reports FEATURE_CAMERA_FLASH.
	 */
	private SettingsActivity open(boolean hasFlash) {
		notifications.notify(5, new Notification());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(shadowOf(notifications).getNotification(5));
		return activity;
	}

	private void assertBackToMain(SettingsActivity activity, int control) {
		activity.findViewById(control).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openingStopsDetectionAndTheControlsShowAndSaveTheOptions() {
		Robolectric.setupContentProvider(Ringtones.class, "media");
		// vibrateKey is preset to false so its box starts unchecked and one click must store true.
		// Flash and sound start checked with nothing stored.
		prefs.edit().putBoolean(PreferenceKeys.vibrateKey, false).apply();
		SettingsActivity activity = open(true);
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		CheckBox flash = activity.findViewById(R.id.flash);
		CheckBox vibrate = activity.findViewById(R.id.vibr);
		CheckBox screen = activity.findViewById(R.id.screen);
		CheckBox sound = activity.findViewById(R.id.sound);
		assertTrue(flash.isChecked() && sound.isChecked());
		assertFalse(vibrate.isChecked() || screen.isChecked());
		flash.performClick();
		vibrate.performClick();
		screen.performClick();
		assertFalse(prefs.getBoolean(PreferenceKeys.flashKey, true));
		assertTrue(prefs.getBoolean(PreferenceKeys.vibrateKey, false));
		assertTrue(prefs.getBoolean(PreferenceKeys.screenKey, false));

		SeekBar volume = activity.findViewById(R.id.vol);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The bar's range must equal STREAM_MUSIC's maximum, so a progress of 3 is stored
		// unchanged as volumeKey.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		volume.setProgress(3);
		assertEquals(3, prefs.getInt(PreferenceKeys.volumeKey, -1));

		Spinner ringtone = activity.findViewById(R.id.ringtone);
		assertEquals(2, ringtone.getCount());
		assertEquals("Chimes", ringtone.getItemAtPosition(1));
		// The spinner reports a selection through the main looper, hence the idle before
		// ringtoneKey is read. Position 1 is Chimes.
		ringtone.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs.getInt(PreferenceKeys.ringtoneKey, -1));

		// Unchecking sound must hide the ringtone spinner, the volume bar, the views a and b, and
		// the colour button.
		sound.performClick();
		assertFalse(prefs.getBoolean(PreferenceKeys.soundKey, true));
		for (int id : new int[]{R.id.a, R.id.b, R.id.ringtone, R.id.vol}) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.botonColor).getVisibility());

		assertBackToMain(activity, R.id.back);
	}

	@Test
	public void flashBoxIsHiddenWithoutACameraFlash() {
		SettingsActivity activity = open(false);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.flash).getVisibility());
		assertBackToMain(activity, R.id.logo);
	}

	@Test
	public void belowAndroid8TheColourIsShownPickedAndSaved() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			SettingsActivity activity = open(true);
			// Below Android 8, opening also sends Vca a "stop" start in addition to the
			// stopService.
			assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
			assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

			View colour = activity.findViewById(R.id.botonColor);
			assertEquals(View.VISIBLE, colour.getVisibility());
			colour.performClick();
			// Accepting the colour dialog with its preset choice is enough to store
			// screenColorKey.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(prefs.contains(PreferenceKeys.screenColorKey));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}
}

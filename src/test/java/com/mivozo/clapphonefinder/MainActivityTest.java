/*
 * Exercises MainActivity under Robolectric. It covers the permission request and the one-time
 * showcase, the rating dialog on a later launch, and the button's effect on preferences, the
 * screen receiver and Vca. It also covers the links to the market, to other apps and to the
 * privacy dialog. Started activities and services are read from the shadow application's queues,
 * and each get call consumes one entry. So the helpers and assertions must run in the order the
 * clicks produced those entries.
 */
package com.mivozo.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

	/** Launches MainActivity and drops what its start opened (the permission request). */
	private MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without this, the permission request, which Robolectric records as a started activity,
		// would be the first entry that marketPage and the null checks see.
		shadowOf(app).clearNextStartedActivities();
		return activity;
	}

	/**
	 * Finds the showcase by its R.string.newfeatures text and returns that text view's parent, the
	 * overlay itself, so that clicking the result dismisses it. Returns null once the overlay is
	 * gone.
	 */
	private View showcase(MainActivity activity) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.newfeatures), View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : (View) found.get(0).getParent();
	}

	/**
	 * Returns the drawable resource the button image was created from, so boton_on and boton_off
	 * can be compared by id.
	 */
	private int image(MainActivity activity) {
		ImageView button = activity.findViewById(R.id.imageOnOffButton);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * True while any receiver for ACTION_SCREEN_OFF is registered with the application. The button
	 * tests expect one exactly while detection is on.
	 */
	private boolean screenReceiverRegistered() {
		return shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF));
	}

	/** Creates the service that the launcher started, as the system would, so it releases the launcher. */
	private void runStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(Vca.class.getName(), started.getComponent().getClassName());
		// Creates the service from the very intent that was started, and requires it to have gone
		// into the foreground during onCreate.
		assertNotNull(shadowOf(Robolectric.buildService(Vca.class, started).create().get()).getLastForegroundNotification());
	}

	private void assertServiceStopped() {
		assertEquals(Vca.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private Intent marketPage(String packageName) {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=" + packageName, started.getDataString());
		return started;
	}

	@Test
	public void launchAsksForPermissionsShowsTheShowcaseOnceAndFollowsTheButtonState() {
		MainActivity first = launch();
		assertTrue(prefs.getBoolean("one", false));
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(first).getLastRequestedPermission().requestedPermissions));
		View showcase = showcase(first);
		assertNotNull(showcase);
		showcase.performClick();
		assertNull(showcase(first));
		assertEquals(R.drawable.boton_off, image(first));

		MainActivity later = null;
		// Relaunches until some launch has shown a dialog, giving up after 40 launches. later
		// holds the activity from the last launch, which must show no showcase because the
		// showcase appears only on the first launch.
		for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) later = launch();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(showcase(later));

		prefs.edit().putString("estadoboton", "on").apply();
		// onResume is called directly after the preference change, so the image must follow the
		// stored "estadoboton" value rather than an earlier one.
		later.onResume();
		assertEquals(R.drawable.boton_on, image(later));
	}

	@Test
	public void onOffButtonStartsAndStopsDetection() {
		MainActivity activity = launch();
		View button = activity.findViewById(R.id.imageOnOffButton);

		button.performClick();
		assertEquals(R.drawable.boton_on, image(activity));
		assertEquals("on", prefs.getString("estadoboton", null));
		assertTrue(prefs.getBoolean("running", false));
		assertTrue(screenReceiverRegistered());
		// The started service has to be created before the second click. VcaTest shows that a stop
		// reaches stopService only after the service has released the launcher.
		runStartedService();

		button.performClick();
		assertEquals(R.drawable.boton_off, image(activity));
		assertEquals("off", prefs.getString("estadoboton", null));
		assertFalse(prefs.getBoolean("running", true));
		assertFalse(screenReceiverRegistered());
		assertServiceStopped();
	}

	@Test
	public void belowAndroid8TheActivityStartsTheServiceAndPostsTheNotification() {
		MainActivity activity = launch();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View button = activity.findViewById(R.id.imageOnOffButton);
		// Lowering SDK_INT to 7.1 sends the activity down its other path: a service start carrying
		// an "action" extra, and a notification 5 that the activity posts itself.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			button.performClick();
			assertEquals("start", shadowOf(app).getNextStartedService().getStringExtra("action"));
			assertNotNull(shadowOf(notifications).getNotification(5));

			button.performClick();
			assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
			assertServiceStopped();
			assertNull(shadowOf(notifications).getNotification(5));
		} finally {
			// Placed in finally so the lowered level does not outlast this test even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void screenOptionRunsDetectionOnlyWhileTheScreenIsOff() {
		// With screenKey set, the click only registers the screen receiver. Vca is then expected
		// to start on ACTION_SCREEN_OFF and stop on ACTION_SCREEN_ON.
		prefs.edit().putBoolean(PreferenceKeys.screenKey, true).apply();
		MainActivity activity = launch();
		activity.findViewById(R.id.imageOnOffButton).performClick();
		assertTrue(screenReceiverRegistered());
		assertNull(shadowOf(app).getNextStartedService());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered through the main looper, so it is idled before the service
		// queues are read.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertServiceStopped();
	}

	@Test
	public void ratingDialogOkOpensTheMarketPageAndCancelOnlyCloses() {
		prefs.edit().putBoolean("one", true).apply();
		MainActivity activity = launch();
		RatingDialog rating = new RatingDialog();

		rating.show(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(5.0f, ((RatingBar) dialog.findViewById(R.id.ratingBar1)).getRating(), 0);
		dialog.findViewById(R.id.cancel).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(prefs.getBoolean("one", false));
		assertNull(shadowOf(app).getNextStartedActivity());

		rating.show(activity);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(prefs.getBoolean("rating", true));
		assertFalse(prefs.getBoolean("one", true));
		marketPage(app.getPackageName());
	}

	@Test
	public void likeClearsTheFlagsAndOpensTheMarketPage() {
		prefs.edit().putBoolean("one", true).apply();
		launch().findViewById(R.id.like).performClick();
		assertFalse(prefs.getBoolean("rating", true));
		assertFalse(prefs.getBoolean("one", true));
		marketPage(app.getPackageName());
	}

	@Test
	public void otherAppsLaunchWhenInstalledElseOpenTheirMarketPage() {
		// Installs the first package with a launcher activity so that imageView2 starts it. The
		// package behind imageView stays uninstalled, so its click must open that package's market
		// page.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.mivozo.bikescream";
		shadowOf(app.getPackageManager()).installPackage(installed);
		ComponentName bikeScream = new ComponentName(installed.packageName, "com.mivozo.bikescream.Start");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(bikeScream);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(bikeScream, launcher);
		MainActivity activity = launch();

		activity.findViewById(R.id.imageView).performClick();
		marketPage("com.tecnometro.craftjump");
		activity.findViewById(R.id.imageView2).performClick();
		assertEquals(bikeScream, shadowOf(app).getNextStartedActivity().getComponent());

		// With checkActivities(true), startActivity throws when nothing resolves the intent. So
		// imageView3's click is expected to find no handler, start nothing and not throw.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.imageView3).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void privacyPolicyShowsItsDialogAndDisclaimerOpensNothing() {
		MainActivity activity = launch();
		// Checked while no dialog has been shown yet, so a null latest dialog means the disclaimer
		// opened none.
		activity.findViewById(R.id.textView).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(app).getNextStartedActivity());

		activity.findViewById(R.id.textView2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.privacidad), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.mensaje1) + "\n\n" + activity.getString(R.string.mensaje2) + "\n\n"
				+ activity.getString(R.string.mensaje3), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button dismisses it through a message on the main looper, so the looper is
		// idled before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void rationaleDialogExplainsAndAsksAgain() {
		// Rationale is requested for RECORD_AUDIO only. The activity is built directly rather than
		// through launch() so that the permission request stays queued and can be answered below.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The person answers the request that the launch made.
		shadowOf(activity).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
		activity.findViewById(R.id.imageOnOffButton).performClick();
		// The click turns detection on once, as a click with no rationale does.
		assertEquals(R.drawable.boton_on, image(activity));
		assertTrue(prefs.getBoolean("running", false));
		runStartedService();

		// By now the rationale dialog must be open and must contain all four alert strings.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		for (int id : new int[]{R.string.alert1, R.string.alert2, R.string.alert3, R.string.alert4}) {
			assertTrue(message.contains(activity.getString(id)));
		}
		// The negative button asks for both permissions again. The new request appears as a
		// started activity carrying the permission-names extra.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(app).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
	}
}

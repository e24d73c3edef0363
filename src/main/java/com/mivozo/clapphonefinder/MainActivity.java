/*
 * Switches the Vca background service on and off from one image button, and keeps that choice in
 * SharedPreferences under "estadoboton" (the button image) and "running" (the service state). Each
 * toggle flips both values and then chooses one of three paths. If "running" became false, the
 * service is stopped. If the screen option is on, a ScreenStateReceiver is registered so that
 * screen-off starts Vca and screen-on stops it. Otherwise Vca is started at once. Below Android 8
 * the activity uses startService and posts notification 5 itself; from Android 8 it goes through
 * Vca.controller. The same screen also shows ads, a rating prompt, a one-time showcase and links
 * to other apps, and onCreate must assign prefs before any of this runs.
 */
package com.mivozo.clapphonefinder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Objects;
import java.util.Random;

import io.fabric.sdk.android.Fabric;
import ru.dimorinny.showcasecard.ShowCaseView;
import ru.dimorinny.showcasecard.position.Center;
import ru.dimorinny.showcasecard.radius.Radius;

public class MainActivity extends AppCompatActivity {

	/**
	 * The field is static, so a receiver registered by one activity instance can still be
	 * unregistered by a later instance. It is registered on the application context, so it stays
	 * registered after the activity that created it is gone.
	 */
	private static BroadcastReceiver screenReceiver;
	ImageView onOffButton;
	/**
	 * Assigned in onCreate after the permission request. The toggles, the receiver, onResume and
	 * the rating logic all read it, so none of them may run before onCreate has set it.
	 */
	SharedPreferences prefs;
	/**
	 * Captured when the object is built, and used by the options listener to start
	 * SettingsActivity.
	 */
	private Context context = this;
	/**
	 * Created and loaded once in onCreate. Every ad call site goes through showInterstitialAd,
	 * which does nothing until loading has finished.
	 */
	private InterstitialAd interstitialAd;

	/**
	 *
	 * @param serviceClass Servicio completo
	 * @return Si está corriendo en segundo plano el servicio
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		// requireNonNull makes a missing system service fail here with a NullPointerException
		// instead of inside the loop.
		ActivityManager manager = (ActivityManager) Objects.requireNonNull(getSystemService(ACTIVITY_SERVICE));
		//Algo para comprobar si el servicio está corriendo
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Services are matched by fully qualified class name, so a service with the same
			// simple name in another package does not count. Integer.MAX_VALUE asks for the whole
			// list rather than a truncated one.
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	//------------------------------------------------------------------------------------
	private void unregisterScreenReceiver() {
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException; the
			// exception is swallowed, so a second stop does not crash. The field is cleared only
			// on that failure path, and a successful unregister leaves the old object in it until
			// the next registration replaces it.
			getApplicationContext().unregisterReceiver(screenReceiver);
		} catch (final Exception ignored) {
			// Receiver was not registered
			screenReceiver = null;
		}
	}

	//------------------------------------------------------------------------------------
	private void registerScreenReceiver() {
		// Registers only while "running" is true. Both toggle paths flip "running" to true just
		// before calling this, so the check passes there.
		if (prefs.getBoolean("running", false)) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new MainActivity.ScreenStateReceiver();
			// Screen on/off broadcasts reach only receivers registered at runtime. Registering on
			// the application context keeps them arriving after this activity is destroyed, until
			// unregisterScreenReceiver runs.
			getApplicationContext().registerReceiver(screenReceiver, filter);
		}
	}

	//------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	private void showNotification() {
		// NoSuchMethodError is caught so that, on a platform lacking one of the builder methods,
		// the notification is skipped instead of crashing the toggle.
		try {
			// setOngoing stops the user from swiping the notification away. The auto-cancel set
			// here is overridden to false below, so tapping the notification opens the activity
			// without removing it.
			final Notification.Builder builder = new Notification.Builder(this)
					.setSmallIcon(R.drawable.clappinghands)
					.setContentTitle(getString(R.string.app_name))
					.setOngoing(true)
					.setAutoCancel(true)
					.setContentText(getString(R.string.waitingClap));
			// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
			// instead of stacking a new copy on top of it.
			final Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntent(intent);

			//------------------------------------------------------------------------------------
			builder.setAutoCancel(false);

			//================================================================================
			//Versiones superiores (android 8 o superior)
			//================================================================================
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager mNotificationManager =
						(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// From Android 8 a notification without a channel is not shown. Channel "5" is
				// therefore created (creating the same id again does not add a second channel) and
				// attached to the builder before build.
				String NOTIFICATION_CHANNEL_ID = "5";
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Clap channel", NotificationManager.IMPORTANCE_DEFAULT);

				// Configure the notification channel.
				assert mNotificationManager != null;
				mNotificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(NOTIFICATION_CHANNEL_ID);

			}

			//------------------------------------------------------------------------------------
			builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
			final NotificationManager mNotificationManager = (NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE));
			// Id 5 is the same id the stop paths cancel, so the notification posted here
			// disappears when the service is switched off.
			mNotificationManager.notify(5, builder.build());
		} catch (final NoSuchMethodError ignored) {
		}
	}

	//------------------------------------------------------------------------------------
	private void showInterstitialAd() {
		// Shows the ad only if loading has completed; otherwise the call is dropped and callers
		// such as onBackPressed go on without an ad.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	//------------------------------------------------------------------------------------
	public void launchApp(Context context, String packageName) {
		try {
			//------------------------------------------------------------------------------------
			Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			// A null launch intent means the package has no launcher entry or is not installed,
			// and the ad is requested in that case.
			if (mIntent == null) {
				showInterstitialAd();
			}
			assert mIntent != null;
			mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(mIntent);
		} catch (Exception e) {
			// Any exception while resolving or starting the other app ends in the ad request
			// instead of reaching the click listener.
			showInterstitialAd();
		}
	}

	//------------------------------------------------------------------------------------
	public boolean isPackageInstalled(String packageName) {
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// and that becomes false. Flags 0 asks for no extra data.
			getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException notFound) {
			return false;
		}
		return true;
	}

	//------------------------------------------------------------------------------------
	public void requestPermissions() {
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			// Rationale result is not used
		}
		// Both permissions are requested together with request code 1. The answer arrives
		// asynchronously, so code after this call runs before the user has decided.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO
		}, 1);
	}

	//------------------------------------------------------------------------------------
	public void showPermissionDialog() {
		// Both buttons lead to the same request, so the dialog only explains the permissions;
		// declining still brings up the system prompt.
		DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					requestPermissions();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					requestPermissions();
					break;
			}
		};

		//------------------------------------------------------------------------------------
		String alerta = getString(R.string.alert1);
		String alerta2 = getString(R.string.alert2);
		String alerta3 = getString(R.string.alert3);
		String alerta4 = getString(R.string.alert4);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The four alert strings are joined with blank lines into a single message.
		builder.setMessage(alerta + "\n\n" + alerta2 + "\n\n" + alerta3 + "\n\n" + alerta4).setPositiveButton(R.string.botonSi, dialogClickListener)
				.setNegativeButton(R.string.botonNo, dialogClickListener).show();
	}

	//------------------------------------------------------------------------------------
	public boolean ensurePermissionsThenToggle() {
		// Acts only when the system says a rationale should be shown for either permission, and
		// then returns true. Otherwise this method does nothing and returns false.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			// The dialog does not block, so toggleService runs at once, before the user presses
			// either button or grants anything.
			showPermissionDialog();

			//------------------------------------------------------------------------------------
			toggleService();
			return true;
		}
		return false;
	}

	//------------------------------------------------------------------------------------
	public void toggleService() {
		// A missing key counts as "off", so the first toggle turns the button on. The image and
		// "estadoboton" are flipped apart from "running" below, and they stay in step only while
		// every path flips both.
		if (Objects.equals(prefs.getString("estadoboton", "off"), "off")) {
			onOffButton.setImageResource(R.drawable.boton_on);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("estadoboton", "on");
			e.apply();
			Log.d("DATOS ========>", "ON ON ON ON ON ON ON ON ON ON");
		} else {
			onOffButton.setImageResource(R.drawable.boton_off);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("estadoboton", "off");
			e.apply();
			Log.d("DATOS ========>", "OFF OFF OFF OFF OFF OFF OFF OFF");
		}
		final Intent intent = new Intent(getApplicationContext(), Vca.class);

		//------------------------------------------------------------------------------------
		prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).apply();

		//------------------------------------------------------------------------------------
		if (!prefs.getBoolean("running", false)) {
			Log.d("Uno", "1111111");
			unregisterScreenReceiver();
			intent.putExtra("action", "stop");

			//------------------------------------------------------------------------------------
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Vca.controller.stop(this);
			} else {
				// Below Android 8, an intent carrying action "stop" is first sent to Vca, then the
				// system is asked to stop the service. From Android 8, Vca.controller takes over
				// the stop.
				startService(intent);
				stopService(intent);
			}

			//------------------------------------------------------------------------------------
			try {
				((NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE))).cancel(5);
			} catch (final Exception ignored) {
			}
		} else if (prefs.getBoolean(PreferenceKeys.screenKey, PreferenceKeys.screenDefault)) {
			Log.d("Uno", "2222222");
			// Screen-dependent mode sets up only the receiver and the notification, so listening
			// begins at the next screen-off rather than now.
			registerScreenReceiver();
			//------------------------------------------------------------------------------------
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//La notificación se crea en el controlador de servicios
				Log.d("Servicio Vca", "La notificación la creó el servicio");
			} else {
				showNotification();
			}

			//------------------------------------------------------------------------------------
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			//------------------------------------------------------------------------------------
		} else {
			Log.d("Uno", "3333333");
			registerScreenReceiver();
			// Direct mode starts Vca at once with action "start". The receiver is still
			// registered, and it reads the screen option on every event, so turning that option on
			// later takes effect without another toggle.
			intent.putExtra("action", "start");
			//------------------------------------------------------------------------------------
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Vca.controller.start(this);
			} else {
				startService(intent);
			}

			//------------------------------------------------------------------------------------
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				//La notificación se crea en el controlador de servicios
				Log.d("Servicio Vca", "La notificación la creó el servicio");
			} else {
				showNotification();
			}

		}
	}

	//------------------------------------------------------------------------------------
	public void showShowcase() {
		// Puts a spotlight at the screen centre with the newfeatures text; it is called from
		// onCreate only on the first run, as tracked by the showcase key.
		new ShowCaseView.Builder(this)
				.withTypedPosition(new Center())
				.withTypedRadius(new Radius(386.0f))
				.withContent(getString(R.string.newfeatures))
				.build()
				.show(this);
	}

	//------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// The ad is requested before super.onBackPressed finishes the activity; if no ad is loaded
		// yet, the back press simply goes ahead.
		showInterstitialAd();
		super.onBackPressed();
	}

	//------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//------------------------------------------------------------------------------------
		com.crashlytics.android.Crashlytics crashlyticsKit = new com.crashlytics.android.Crashlytics();
		// Crash reporting is set up before the layout and the rest of onCreate.
		Fabric.with(this, crashlyticsKit);
		setContentView(R.layout.activity_main);

		//------------------------------------------------------------------------------------
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		//------------------------------------------------------------------------------------
		AdView mAdView = findViewById(R.id.adView);
		// The banner needs setContentView to have run first, or findViewById would return null for
		// adView.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		//------------------------------------------------------------------------------------
		AdRequest adRequest2 = new AdRequest.Builder().build();

		//------------------------------------------------------------------------------------
		interstitialAd = new InterstitialAd(getApplicationContext());
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.loadAd(adRequest2);

		//------------------------------------------------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Permissions are requested on every launch from Android 6 on; below that they are
			// granted at install time.
			requestPermissions();
		}

		//------------------------------------------------------------------------------------
		prefs = getSharedPreferences("com.mivozo.clapphonefinder", Context.MODE_PRIVATE);

		//------------------------------------------------------------------------------------
		if (prefs.getBoolean("one", false)) {
			boolean rating = prefs.getBoolean("rating", true);
			if (new Random().nextBoolean()) {
				if (rating) {
					RatingDialog ratingDialog = new RatingDialog();
					ratingDialog.show(MainActivity.this);
				} else {
					showInterstitialAd();
				}
			} else {
				if (new Random().nextBoolean()) {
					showInterstitialAd();
				}
			}
		} else {
			prefs.edit().putBoolean("one", true).apply();
		}

		//------------------------------------------------------------------------------------
		Log.d("DATOS ========>", prefs.getString("estadoboton", "off"));

		//------------------------------------------------------------------------------------
		if (!prefs.getBoolean(PreferenceKeys.showcaseKey, PreferenceKeys.showcaseDefault)) {

			//------------------------------------------------------------------------------------
			prefs.edit().putBoolean(PreferenceKeys.showcaseKey, true).apply();
			showShowcase();
		} else {
			System.out.println("Ya se mostró el showcase");
		}

		//------------------------------------------------------------------------------------
		onOffButton = findViewById(R.id.imageOnOffButton);

		//------------------------------------------------------------------------------------
		ImageView craftjumpButton = findViewById(R.id.imageView);
		ImageView bikeScreamButton = findViewById(R.id.imageView2);
		ImageView jujuButton = findViewById(R.id.imageView3);
		ImageView musicTimeButton = findViewById(R.id.imageView4);
		TextView disclaimer = findViewById(R.id.textView);
		TextView privacyPolicy = findViewById(R.id.textView2);

		//------------------------------------------------------------------------------------
		craftjumpButton.setOnClickListener(v -> {
			if (isPackageInstalled("com.tecnometro.craftjump")) {
				launchApp(getApplicationContext(), "com.tecnometro.craftjump");
			} else {
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tecnometro.craftjump"));
					startActivity(goToMarket);
				} catch (Exception e) {
					showInterstitialAd();
				}
			}
		});
		bikeScreamButton.setOnClickListener(v -> {
			if (isPackageInstalled("com.mivozo.bikescream")) {
				launchApp(getApplicationContext(), "com.mivozo.bikescream");
			} else {
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivozo.bikescream"));
					startActivity(goToMarket);
				} catch (Exception e) {
					showInterstitialAd();
				}
			}
		});
		jujuButton.setOnClickListener(v -> {
			if (isPackageInstalled("com.mivozo.jujuonthatbeat")) {
				launchApp(getApplicationContext(), "com.mivozo.jujuonthatbeat");
			} else {
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivozo.jujuonthatbeat"));
					startActivity(goToMarket);
				} catch (Exception e) {
					showInterstitialAd();
				}
			}
		});
		musicTimeButton.setOnClickListener(v -> {
			if (isPackageInstalled("com.tecnometro.musictime")) {
				launchApp(getApplicationContext(), "com.tecnometro.musictime");
			} else {
				try {
					Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tecnometro.musictime"));
					startActivity(goToMarket);
				} catch (Exception e) {
					showInterstitialAd();
				}
			}
		});

		//------------------------------------------------------------------------------------
		ImageView options = findViewById(R.id.options);
		options.setOnClickListener(v -> startActivity(new Intent(context, SettingsActivity.class)));

		//------------------------------------------------------------------------------------
		ImageView like = findViewById(R.id.like);
		like.setOnClickListener(v -> {
			// Turning "rating" off keeps the rating dialog from ever appearing again. Clearing
			// "one" makes the next launch behave like a first launch. These write the same file as
			// prefs only while getPackageName() equals "com.mivozo.clapphonefinder".
			getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("rating", false).apply();
			getApplicationContext().getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("one", false).apply();

			try {
				Intent rate = new Intent(Intent.ACTION_VIEW);
				rate.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(rate);
			} catch (Exception ignored) {
			}

		});

		//------------------------------------------------------------------------------------
		disclaimer.setOnClickListener(v -> showInterstitialAd());

		//------------------------------------------------------------------------------------
		privacyPolicy.setOnClickListener(view -> {
			String mensaje1 = getString(R.string.mensaje1);
			String mensaje2 = getString(R.string.mensaje2);
			String mensaje3 = getString(R.string.mensaje3);
			// The dialog cannot be cancelled, so the only way out is Ok, which also requests the
			// ad.
			AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.privacidad)
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher)
					.setMessage(mensaje1 + "\n\n" + mensaje2 + "\n\n" + mensaje3)
					.setPositiveButton("Ok", (dialog, which) -> showInterstitialAd())
					.show();
		});

		//------------------------------------------------------------------------------------
		if (Objects.equals(prefs.getString("estadoboton", "off"), "off")) {
			onOffButton.setImageResource(R.drawable.boton_off);
		} else if (Objects.equals(prefs.getString("estadoboton", "off"), "on")) {
			onOffButton.setImageResource(R.drawable.boton_on);
		}

		//------------------------------------------------------------------------------------
		onOffButton.setOnClickListener(v -> {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On Android 6 and later this may itself call toggleService; then the click is done.
				if (ensurePermissionsThenToggle()) return;
			}

			// Hace que el botón cambie de apariencia
			if (Objects.equals(prefs.getString("estadoboton", "off"), "off")) {
				onOffButton.setImageResource(R.drawable.boton_on);
				SharedPreferences.Editor e = prefs.edit();
				e.putString("estadoboton", "on");
				e.apply();
				Log.d("DATOS ========>", "ON ON ON ON ON ON ON ON ON ON");
			} else {
				onOffButton.setImageResource(R.drawable.boton_off);
				SharedPreferences.Editor e = prefs.edit();
				e.putString("estadoboton", "off");
				e.apply();
				Log.d("DATOS ========>", "OFF OFF OFF OFF OFF OFF OFF OFF");
			}
			// From here on the listener repeats toggleService step for step, so a change to one
			// must be made in both to keep the button, "running" and the service in agreement.
			final Intent intent = new Intent(getApplicationContext(), Vca.class);

			//------------------------------------------------------------------------------------
			prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).apply();

			//------------------------------------------------------------------------------------
			if (!prefs.getBoolean("running", false)) {
				Log.d("Uno", "1111111");

				unregisterScreenReceiver();
				intent.putExtra("action", "stop");

				//------------------------------------------------------------------------------------
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Vca.controller.stop(MainActivity.this);
				} else {
					startService(intent);
					stopService(intent);
				}
				// Removes notification id 5 posted by showNotification; any error from the
				// notification manager is ignored.
				try {
					((NotificationManager) Objects.requireNonNull(getSystemService(Context.NOTIFICATION_SERVICE))).cancel(5);
				} catch (final Exception ignored) {
				}

				//------------------------------------------------------------------------------------
			} else if (prefs.getBoolean(PreferenceKeys.screenKey, PreferenceKeys.screenDefault)) {
				Log.d("Uno", "2222222");

				// Crear el receiver que captara los eventos en screen off y on
				registerScreenReceiver();

				//------------------------------------------------------------------------------------
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//La notificación se crea en el controlador de servicios
					Log.d("Servicio Vca", "La notificación la creó el servicio");
				} else {
					// Mostrar notificación
					showNotification();
				}

				//------------------------------------------------------------------------------------
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {

				Log.d("Uno", "3333333");

				// Crear el receiver que captara los eventos en screen off y on
				registerScreenReceiver();
				intent.putExtra("action", "start");
				//------------------------------------------------------------------------------------
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					Vca.controller.start(MainActivity.this);
				} else {
					startService(intent);
				}
				//------------------------------------------------------------------------------------
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//La notificación se crea en el controlador de servicios
					Log.d("Servicio Vca", "La notificación la creó el servicio");
				} else {
					// Mostrar notificación
					showNotification();
				}
			}
		});
	}

	//------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		// Runs on every return to the activity and rebuilds the image from the stored state,
		// rather than keeping whatever the view last showed.
		super.onResume();

		//------------------------------------------------------------------------------------
		ImageView btnClap = findViewById(R.id.imageOnOffButton);

		//------------------------------------------------------------------------------------
		if (Objects.equals(prefs.getString("estadoboton", "off"), "off")) {
			btnClap.setImageResource(R.drawable.boton_off);
		} else if (Objects.equals(prefs.getString("estadoboton", "off"), "on")) {
			btnClap.setImageResource(R.drawable.boton_on);
		}
	}

	//------------------------------------------------------------------------------------
	class ScreenStateReceiver extends BroadcastReceiver {

		//------------------------------------------------------------------------------------
		@Override
		public void onReceive(final Context context, final Intent intent) {

			//------------------------------------------------------------------------------------
			final String action = intent.getAction();
			assert action != null;
			// Only the screen on and off actions are registered, so any other action falls through
			// both branches. Being an inner class, the receiver reads the prefs of the activity
			// that created it and holds a reference to that activity.
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				//------------------------------------------------------------------------------------
				if (prefs.getBoolean(PreferenceKeys.screenKey, PreferenceKeys.screenDefault)) {

					//------------------------------------------------------------------------------------
					if (isServiceRunning(Vca.class)) {
						// At screen-off with the screen option on, a running Vca is stopped and
						// then started again, and a stopped one is simply started. Either way the
						// service is freshly started for the time the screen is off.
						final Intent stopIntent = new Intent(context, Vca.class);
						stopIntent.putExtra("action", "stop");

						//------------------------------------------------------------------------------------
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							Vca.controller.stop(context);
						} else {
							context.startService(stopIntent);
							context.stopService(stopIntent);
						}
					}

					//------------------------------------------------------------------------------------
					final Intent startIntent = new Intent(context, Vca.class);
					startIntent.putExtra("action", "start");

					//------------------------------------------------------------------------------------
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Vca.controller.start(context);
					} else {
						context.startService(startIntent);
					}

				}
				//------------------------------------------------------------------------------------
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				//------------------------------------------------------------------------------------
				if (prefs.getBoolean(PreferenceKeys.screenKey, PreferenceKeys.screenDefault)) {
					// At screen-on with the option on, Vca is stopped whether or not it is
					// running, so in this mode it listens only while the screen is off. With the
					// option off, neither event does anything, and a directly started Vca keeps
					// running.
					final Intent stopIntent = new Intent(context, Vca.class);
					stopIntent.putExtra("action", "stop");

					//------------------------------------------------------------------------------------
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Vca.controller.stop(context);
					} else {
						context.startService(stopIntent);
						context.stopService(stopIntent);
					}
				}
			}
		}
	}

}

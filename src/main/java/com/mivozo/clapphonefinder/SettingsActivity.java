/*
 * Settings screen for the clap service. On creation it goes fullscreen, starts loading an
 * interstitial ad, stops any running Vca service, and binds each control to its key in the
 * package-named SharedPreferences. Each control is set from its stored value before its listener
 * is attached, so restoring it neither writes preferences nor shows an ad. Later user changes are
 * committed at once and may show the ad if it has loaded. The ringtone spinner lists the phone's
 * ringtones by title and saves the chosen position.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	/**
	 * Holds the activity itself, so the anonymous click listeners can build intents with it.
	 */
	private Context context=this;
	private SharedPreferences prefs;

	private InterstitialAd interstitialAd;
	
	private Button colorButton;
	private TextView screenColor;

	private TextView ringtoneTextView;
	private TextView volumeTextView;
	private Spinner ringtoneSpinner;
	private SeekBar volumeSeekBar;
	private CheckBox flashCheck;
	private CheckBox screenCheck;
	private CheckBox vibrateCheck;
	private CheckBox soundCheck;

	/**
	 * Both lists are filled together in loadRingtones, so index i names and addresses the same
	 * ringtone and matches the spinner position saved under the ringtone key.
	 */
	private List<String> ringtoneNames = new ArrayList<String>();
    private List<Uri> ringtoneUris     = new ArrayList<Uri>();

	/**
	 * Does nothing until the interstitial has finished loading; loading starts in onCreate and is
	 * not retried here.
	 */
	private void showAd() {
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Sets the sound box from its preference and shows or hides the ringtone and volume controls
	 * to match.
	 */
	@SuppressLint("WrongConstant")
	private void updateSoundViews() {
		boolean makeSound = prefs.getBoolean(PreferenceKeys.soundKey, PreferenceKeys.soundDefault);
		int visibility;

		if (makeSound) {
			soundCheck.setChecked(true);
			visibility = View.VISIBLE;
		} else {
			soundCheck.setChecked(false);
			visibility = View.INVISIBLE;
		}

		ringtoneTextView.setVisibility(visibility);
		volumeTextView.setVisibility(visibility);
		ringtoneSpinner.setVisibility(visibility);
		volumeSeekBar.setVisibility(visibility);
	}

	/**
	 * Reads the ringtone cursor row by row. If anything throws, a toast is shown and the rows
	 * already read are kept, so the spinner can end up empty or partial.
	 */
	public void loadRingtones() {
		try {
			RingtoneManager manager= new RingtoneManager(this);
			manager.setType(RingtoneManager.TYPE_RINGTONE);       
			Cursor c = manager.getCursor();

			while (c.moveToNext()) {
				String title   = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			    // A row's content URI is the column's base URI plus "/" and the row id, e.g. base
			    // + "/" + "17".
			    Uri uri        = Uri.parse(c.getString(RingtoneManager.URI_COLUMN_INDEX)+"/"+c.getString(RingtoneManager.ID_COLUMN_INDEX));
			    this.ringtoneUris.add(uri);
			    this.ringtoneNames.add(title);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "No ringtones were found", Toast.LENGTH_LONG).show();
		}
	}

	 /**
	  * In the picker, OK saves the color under the screen color key and paints the button, while
	  * cancel only shows a toast.
	  */
	 void openColorPicker() {
		yuku.ambilwarna.AmbilWarnaDialog colorPicker = new yuku.ambilwarna.AmbilWarnaDialog(this, -1,new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
				prefs.edit().putInt(PreferenceKeys.screenColorKey,color).apply();
				colorButton.setBackgroundColor(color);
			}

			@Override
			public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
				Toast.makeText(getApplicationContext(), "cancel", Toast.LENGTH_SHORT).show();

			}
		});
		colorPicker.show();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();



	}

	@SuppressLint({ "WrongConstant", "ResourceType" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AdRequest adRequest;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
		// while this screen is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//Hide status bar
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Construct an AdRequest.
		adRequest = new AdRequest.Builder().build();
		
		// Create the interstitial ad.
		interstitialAd = new InterstitialAd(getApplicationContext());
		// The interstitial loads asynchronously, and showAd does nothing until loading finishes.
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		
		//ADD adRequest
		interstitialAd.loadAd(adRequest);

		// Uses the same package-named file as the service and the rating dialog, so all of them
		// read and write one set of values.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		int color = prefs.getInt(PreferenceKeys.screenColorKey, PreferenceKeys.screenColorDefault);
		colorButton = findViewById(R.id.botonColor);
		colorButton.setBackgroundColor(color);
		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openColorPicker();
			}
		});
		screenColor = findViewById(R.id.screencolor);
		// From Android 8 on, the color option is hidden, but its stored value and the picker code
		// remain.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			screenColor.setVisibility(View.INVISIBLE);
			colorButton.setVisibility(View.INVISIBLE);
		}else{
			screenColor.setVisibility(View.VISIBLE);
			colorButton.setVisibility(View.VISIBLE);
		}
		// Stop running service
		Intent stopIntent = new Intent(this, Vca.class);
		stopIntent.putExtra("action", "stop");

		// On Android 8 and later, the stop goes through Vca's controller, which holds it pending
		// if the service was started but has not yet reached onCreate.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Vca.controller.stop(this);

		} else{

			// Below Android 8, the "stop" extra reaches onStartCommand, which ends detection and
			// calls stopSelf, and stopService stops the service as well. Vca.onDestroy also ends
			// detection whenever the service is destroyed.
			startService(stopIntent);
			stopService(stopIntent);
		}

		// Cancels the notification with id 5, and any failure here is ignored.
		try{
			NotificationManager mNotificationMgr =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationMgr.cancel(5);
		}catch(Exception e){

		}

		// Find the views
		flashCheck = findViewById(R.id.flash);
		vibrateCheck = findViewById(R.id.vibr);
		soundCheck = findViewById(R.id.sound);
		screenCheck = findViewById(R.id.screen);
		ringtoneTextView = findViewById(R.id.a);
		volumeTextView = findViewById(R.id.b);
		ringtoneSpinner = findViewById(R.id.ringtone);
		volumeSeekBar = findViewById(R.id.vol);

		// Runs before soundCheck gets its listener, so restoring the box neither saves nor shows
		// an ad.
		updateSoundViews();

		// Turn on listeners
		soundCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, unlike the apply used by the color picker.
				prefs.edit().putBoolean(PreferenceKeys.soundKey, isChecked).commit();

				int visibility;

				if (isChecked) visibility = View.VISIBLE;
				else visibility = View.INVISIBLE;

				ringtoneTextView.setVisibility(visibility);
				volumeTextView.setVisibility(visibility);
				ringtoneSpinner.setVisibility(visibility);
				volumeSeekBar.setVisibility(visibility);

				showAd();
			}
		});

		// show vibrate preference
		if (prefs.getBoolean(PreferenceKeys.vibrateKey, PreferenceKeys.vibrateDefault)) vibrateCheck.setChecked(true);
		else vibrateCheck.setChecked(false);

		// turn on listeners
		vibrateCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(PreferenceKeys.vibrateKey, isChecked).commit();
				showAd();
			}
		});

		// show screen preference
		if (prefs.getBoolean(PreferenceKeys.screenKey, PreferenceKeys.screenDefault)) screenCheck.setChecked(true);
		else screenCheck.setChecked(false);

		// turn on listeners
		screenCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(PreferenceKeys.screenKey, isChecked).commit();
				showAd();
			}
		});

		// Without a camera flash, the box is hidden and never gets a listener, so the flash
		// preference keeps whatever value it had.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			// show flash preference
			if (prefs.getBoolean(PreferenceKeys.flashKey, PreferenceKeys.flashDefault)) flashCheck.setChecked(true);
			else flashCheck.setChecked(false);

			// turn on listeners
			flashCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.edit().putBoolean(PreferenceKeys.flashKey, isChecked).commit();
					showAd();
				}
			});
		} else flashCheck.setVisibility(View.INVISIBLE);

		// go back
		final ImageView logo = findViewById(R.id.logo);
		// Back and logo both open MainActivity and finish this screen, instead of returning
		// through the back stack.
		ImageView back = findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, MainActivity.class));
				finish();
			}
		});
		logo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, MainActivity.class));
				finish();
			}
		});

	
		
	

		// show volume preference
		AudioManager audioManager;
		try {
			// The seek bar range is the music stream's maximum volume; if that lookup fails, the
			// bar keeps its previous maximum.
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		} catch (Exception e) { Log.e("AudioManager","Hubo un error con el AudioManager"); }
		// An unset volume defaults to the maximum, e.g. 15 on a stream whose maximum is 15.
		volumeSeekBar.setProgress(prefs.getInt(PreferenceKeys.volumeKey, volumeSeekBar.getMax()));

		// turn on listeners
		volumeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Called for every step while dragging, so each step commits a write and may show the
			// ad.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				prefs.edit().putInt(PreferenceKeys.volumeKey, progress).commit();
				showAd();
			}
		});

		// Must run before the adapter is built, because the adapter shows this list.
		loadRingtones();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.ringtoneNames);
		this.ringtoneSpinner.setAdapter(adapter);
		// Restores the saved position, and the default is the first ringtone.
		this.ringtoneSpinner.setSelection(prefs.getInt(PreferenceKeys.ringtoneKey, PreferenceKeys.ringtoneDefault));
		this.ringtoneSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				prefs.edit().putInt(PreferenceKeys.ringtoneKey, position).commit();
				showAd();
			}
			// Falls back to the first entry and stores 0.
			public void onNothingSelected(AdapterView<?> parent) {
				ringtoneSpinner.setSelection(0);
				prefs.edit().putInt(PreferenceKeys.ringtoneKey, 0).commit();
			}
		});

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}
	
}

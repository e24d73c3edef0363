/*
 * Shows a titleless rating dialog with five stars preset. Its OK button clears the "rating" and
 * "one" flags in the package-named preferences and opens the app's store page, while cancel only
 * dismisses the dialog. show stores the activity that the OK listener later uses, so show must run
 * before any click.
 */
package com.mivozo.clapphonefinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;

public class RatingDialog {

	private Activity activity;

	public void show(Activity activity){
		this.activity=activity;
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside touches leave the dialog open, so only the two buttons close
		// it.
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.myrating);

		ImageView ok= dialog.findViewById(R.id.ok);
		ok.setOnClickListener(new RateListener(dialog));

		RatingBar rb=dialog.findViewById(R.id.ratingBar1);
		rb.setRating(5.0f);

		ImageView cancel= dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new CancelListener(dialog));
		dialog.show();
	}
	class RateListener implements View.OnClickListener{

		private final Dialog dialog;
		RateListener(Dialog dialog){

			this.dialog=dialog;

		}
		@Override
		public void onClick(View v) {

			// Both flags are written false before the store is opened, so they stay cleared even
			// when opening it fails.
			activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE).edit().putBoolean("rating",false).apply();
			activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE).edit().putBoolean("one",false).apply();
			try {
				final Intent goToGooglePlay=new Intent(Intent.ACTION_VIEW);
				goToGooglePlay.setData(Uri.parse("market://details?id="+ activity.getPackageName()));
				activity.startActivity(goToGooglePlay);
			}catch (Exception e){
				// When no app handles the market link, startActivity throws and the dialog is just
				// closed.
				dialog.dismiss();
			}
			dialog.dismiss();


		}
	}
	class CancelListener implements View.OnClickListener{
		private final Dialog dialog;
		CancelListener(Dialog dialog){

			this.dialog=dialog;
		}
		@Override
		public void onClick(View v) {

			dialog.dismiss();

		}
	}
}

/*
 * Serves as the launcher screen. When BucketGlobals.isPostrInstalled reports true, the welcome
 * layout becomes a notice whose only action is Close. Otherwise the activity sets up the
 * preference stores, migrates the lockscreen settings, starts BucketService and forwards to the
 * verification, demo or wallet screen based on stored state. If none of those states apply, the
 * welcome layout stays up for continueRegistration. installScreenShown carries the notice state
 * from one resume to the next, so onResume can restart the activity once the notice no longer
 * applies.
 */
package com.evdanex.skinny.skinny;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketService;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;

public class MainActivity extends Activity {
	
	RegistrationPrefs profileStore;
	LockscreenSettings lockscreenSettings;
	UserPrefs userSession;
	private final String logTag = "MainActivity";
	
	/**
	 * Holds whether the previous onResume displayed the install notice; a change from true to
	 * false triggers a restart.
	 */
	private boolean installScreenShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.skinny_welcome);		
		
		Adjust.trackEvent(new AdjustEvent("5zopl3"));	
		
		// Runs only in debug builds on API 23 or later, where runtime permission checks exist.
		// Missing permissions are joined with commas and split back into an array. If only WRITE
		// is missing, "WRITE," splits to one element because Java drops trailing empty strings.
		if (BucketGlobals.debugEnabled && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String requestPermissions = "";
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions += Manifest.permission.WRITE_EXTERNAL_STORAGE + ",";
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions += Manifest.permission.READ_EXTERNAL_STORAGE;
            }
            String[] permissions = requestPermissions.split(",");
            // When both permissions are granted, the empty string splits to one empty element, so
            // the length test alone would pass; the isEmpty test is what stops the request.
            if (!requestPermissions.isEmpty() && permissions.length > 0) {
                requestPermissions(permissions, 1);
            }
        }
		
		// Routing and the service start are skipped entirely while the install notice is shown.
		if (!showInstallScreenIfNeeded()) {
		
			installScreenShown = false;
		
			userSession = new UserPrefs(this);
		
			profileStore = new RegistrationPrefs(this);
			
			lockscreenSettings = new LockscreenSettings(this);
			
			// Called before the service is started, so any migration is done by then.
			lockscreenSettings.migrateOldConfig();
			
			startService(new Intent(getBaseContext(), BucketService.class));
	
			// The order sets priority: a pending verification wins over demo mode, which wins over
			// a logged-in session. Each branch finishes this activity.
			if (userSession.isAtVerificationScreen()) {
				openVerification();
			} else if (profileStore.isDemoCurrentlyActive()) { // check whether running in demo mode
				openDemo();
			} else if (userSession.isLoggedIn()) {
				// If the user is already logged in, open the main wallet
				openWallet();
			}

		}
		
	}
	
	/**
	 * Returns true and rewrites the button and text when isPostrInstalled reports true, and
	 * returns false without touching views otherwise. onCreate and onResume both call it, so the
	 * notice is reapplied on every resume.
	 */
	private boolean showInstallScreenIfNeeded() {
		if (BucketGlobals.isPostrInstalled(this)) {
			Button button = (Button)findViewById(R.id.btContinue);
			button.setText("Close");

			View.OnClickListener onClickListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					finish();
				}
				
			};
			button.setOnClickListener(onClickListener);
			String message = getString(R.string.skinny_install_information);
			TextView tv = (TextView)findViewById(R.id.txtWelcomeText);
			tv.setText(message);
			
			AdjustEvent adjustEvent = new AdjustEvent("m1i150");
			Adjust.trackEvent(adjustEvent);
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
		Adjust.onPause();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		Adjust.onResume();
		com.facebook.appevents.AppEventsLogger.activateApp(this, getString(R.string.app_id));

		boolean installation = showInstallScreenIfNeeded();
		// If the notice was up on the last resume but no longer applies, the activity finishes and
		// relaunches itself so onCreate takes the normal routing path. CLEAR_TOP removes
		// activities above it in the task.
		if (installScreenShown && installation == false) {
			// Restart MainActivity (clear backstack and exit)
			finish();
			Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.this.startActivity(mainIntent);
		} else {
			installScreenShown = installation;
		}
	}
	
	/**
	 * Takes a View so it can act as a click handler. It finishes after starting phone entry, so
	 * Back does not return to the welcome screen.
	 */
	public void continueRegistration(View v) {
		// Open activity to enter phone number
		Intent mobileIntent = new Intent(MainActivity.this, EnterMobileActivity.class);
		mobileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		MainActivity.this.startActivity(mobileIntent);
	    finish();
	}


	private void openWallet() {
		final Intent walletIntent = new Intent(MainActivity.this,
				WalletActivity.class);
		walletIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(walletIntent);
		finish();
	}
	
	private void openVerification() {
		final Intent verificationIntent = new Intent(MainActivity.this,
				EnterVerificationActivity.class);
		verificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The verification screen receives the stored number under the key mobile_number.
		verificationIntent.putExtra("mobile_number", userSession.getMobile());
		startActivity(verificationIntent);
		finish();
	}
	
	private void openDemo() {
		final Intent demoIntent = new Intent(MainActivity.this,
				SkinnyDemoActivity.class);
		demoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(demoIntent);
		finish();
	}

}

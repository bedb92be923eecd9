/*
 * Shows a splash layout with a deprecation dialog on top, and starts the splash timer only after
 * the dialog's neutral button is clicked. When the timer fires, the runnable picks the first real
 * screen from the multi-bundle and wizard preferences, the installed-bundle count, the active
 * bundle and the external-configurations preference. It opens ExternalConfigurationsActivity with
 * the check-for-external-configurations action, which its handleIntent acts on, and then finishes
 * the splash.
 */
package com.galrebex.manual.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valvifen.android.lap.activity.SingleInstallActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.database.InstallationDatabaseHelper;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.PrefUtils;
import com.galrebex.manual.R;
import com.galrebex.manual.dialog.DeprecationDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SplashScreenActivity extends AppCompatActivity
	implements DeprecationDialog.DeprecationDialogListener {
	private static final String LOG_TAG = "SplashScreenActivity";

	private static final int SPLASH_SCREEN_DURATION_MS = 2000;

	/**
	 * Created on the main thread with the no-argument constructor, so the posted runnable also
	 * runs on the main thread.
	 */
	private final Handler mSplashHandler = new Handler();

	/**
	 * Count 1; the await below returns after at most 1000 ms either way, and its result is
	 * ignored, so navigation goes ahead regardless.
	 */
	private CountDownLatch mAppInitCompleteLatch = new CountDownLatch(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		registerHockeyAppUpdateManager();

		final DeprecationDialog deprecationDialog = DeprecationDialog.newInstance();
		deprecationDialog.setDeprecationDialogListener(this);
		// No timer runs yet; navigation waits for the dialog's neutral click callback.
		showDialog(deprecationDialog);
	}

	/**
	 * Adds the dialog fragment, logging if the transaction fails.
	 * @param lapBaseDialogFragment The dialog to show
	 */
	public void showDialog(BaseDialogFragment lapBaseDialogFragment) {
		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(lapBaseDialogFragment, lapBaseDialogFragment.getDialogTag());
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.w(LOG_TAG, "Unable to open dialog", e);
		}
	}

	@Override
	public void onDeprecationDialogNeutralClick() {
		// After the 2000 ms delay, the runnable may wait up to another 1000 ms on the latch, so
		// the next screen opens about 2 to 3 seconds after the click.
		mSplashHandler.postDelayed(mSplashScreenTimeoutRunnable, SPLASH_SCREEN_DURATION_MS);
	}

	private Runnable mSplashScreenTimeoutRunnable = () -> {
		try {
			mAppInitCompleteLatch.await(1000, TimeUnit.MILLISECONDS);
			Intent intent = new Intent();
			InstallationDatabaseHelper installationDatabaseHelper =
				new InstallationDatabaseHelper(SplashScreenActivity.this);
			// Multi-bundle installs with no bundles and the wizard preference set go to the
			// external check or the wizard, and otherwise to the picker. Single installs use the
			// active bundle if one exists, and otherwise the external check or the wizard.
			if (PrefUtils.getIsMultiBundleInstall(SplashScreenActivity.this)) {
				if (PrefUtils.getInitWithWizard(SplashScreenActivity.this)
					&& installationDatabaseHelper.getNumOfInstalledBundles() == 0) {
					if (PrefUtils.getCheckForExternalConfigurations(SplashScreenActivity.this)) {
						intent.setClass(SplashScreenActivity.this, ExternalConfigurationsActivity.class);
						intent.setAction("com.valvifen.android.lap.intent.action_check_for_external_configurations");
					} else {
						intent.setClass(SplashScreenActivity.this, WizardActivity.class);
					}
				} else {
					intent.setClass(SplashScreenActivity.this, BundlePickerActivity.class);
				}
			} else if (BundleProvider.getActiveLapBundle(SplashScreenActivity.this) != null) {
				intent.setClass(SplashScreenActivity.this, SingleInstallActivity.class);
			} else {
				if (PrefUtils.getCheckForExternalConfigurations(SplashScreenActivity.this)) {
					intent.setClass(SplashScreenActivity.this, ExternalConfigurationsActivity.class);
					intent.setAction("com.valvifen.android.lap.intent.action_check_for_external_configurations");
				} else {
					intent.setClass(SplashScreenActivity.this, WizardActivity.class);
				}
			}
			// The splash screen is finished so it does not remain in the back stack beneath the
			// next screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "CountDownLatch interrupted error", e);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		unregisterHockeyAppUpdateManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerHockeyAppCrashManager();
	}

	@Override
	protected void onDestroy() {
		// Removes a pending timeout so that a destroyed splash cannot start the next screen.
		mSplashHandler.removeCallbacks(mSplashScreenTimeoutRunnable);
		super.onDestroy();
	}

	private void registerHockeyAppCrashManager() {
	}

	private void registerHockeyAppUpdateManager() {
	}

	private void unregisterHockeyAppUpdateManager() {
	}
}

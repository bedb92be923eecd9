/*
 * Hosts a JavaScript-enabled WebView that shows an installation wizard page and turns the page's
 * events into native dialogs and local broadcasts. onCreate picks the wizard and API URLs from
 * either the custom-install or the default preferences, then configures the WebView and registers
 * this activity as the listener of a WizardWebViewClient. handleIntent then decides which URL to
 * load. The flags read from the launching intent are kept in fields, so the later link and dialog
 * callbacks can behave differently for language or configuration changes. An install choice ends
 * in startManual, which broadcasts an action chosen from preferences and the installed-bundle
 * count.
 */
package com.valvifen.android.lap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.database.InstallationDatabaseHelper;
import com.valvifen.android.lap.dialog.ConnectivityDialog;
import com.valvifen.android.lap.dialog.WizardAlertMessageDialog;
import com.valvifen.android.lap.dialog.WizardConfirmInstallationDialog;
import com.valvifen.android.lap.dialog.WizardErrorDialog;
import com.valvifen.android.lap.utils.PrefUtils;
import com.valvifen.android.lap.webview.WizardWebViewClient;

public class WizardActivity extends AppCompatActivity implements WizardWebViewClient.WizardWebViewClientListener, WizardConfirmInstallationDialog.WizardConfirmInstallationDialogListener, WizardErrorDialog.WizardErrorDialogListener
{
	private static final String LOG_TAG = "WizardActivity";
	private WebView mWebView;
	private String mWizardUrl;
	private int mWizardBackgroundResId;
	/**
	 * Set by handleIntent from each intent, including ones delivered to onNewIntent, and read by
	 * the install-link and error-dialog callbacks.
	 */
	private boolean mChangeLanguage;
	private boolean mChangeConfiguration;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lap_activity_wizard);

		// Phones are locked to portrait; devices whose resources mark them as tablets keep free
		// rotation.
		if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		String apiUrl;
		Bundle extras = getIntent().getExtras();

		if (PrefUtils.getIsCustomInstallEnabled(this))
		{
			mWizardUrl = PrefUtils.getCustomInstallWizardUrl(this);
			apiUrl = PrefUtils.getCustomInstallApiUrl(this);
		}
		else
		{
			mWizardUrl = PrefUtils.getWizardUrl(this);
			apiUrl = PrefUtils.getApiUrl(this);
		}

		// Only warns with a toast; setup continues and the WebView is still configured and loaded
		// with whatever URL was found.
		if (TextUtils.isEmpty(mWizardUrl) || TextUtils.isEmpty(apiUrl))
		{
			Toast.makeText(this, "Api url not found. Clear app settings and try again...", Toast.LENGTH_LONG)
			     .show();
		}

		mWebView = (WebView) findViewById(R.id.wizard_web_view);
		mWebView.getSettings()
		        .setJavaScriptEnabled(true);
		mWebView.getSettings()
		        .setDomStorageEnabled(true);
		mWebView.getSettings()
		        .setDatabaseEnabled(true);

		// getInt returns 0 for a missing key, so this check also covers launches without a
		// background; the view is made transparent before the resource is applied.
		if (extras != null && extras.getInt("wizard_background") > 0)
		{
			mWizardBackgroundResId = extras.getInt("wizard_background");
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setBackgroundResource(mWizardBackgroundResId);
		}

		// The wizard is always fetched from the network instead of the WebView cache.
		mWebView.getSettings()
		        .setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The client reports load failures, link clicks and alert requests back through the
		// listener methods below.
		WizardWebViewClient wizardWebViewClient = new WizardWebViewClient();
		wizardWebViewClient.addWizardWebViewClientListener(this);
		mWebView.setWebViewClient(wizardWebViewClient);

		if (getIntent() == null)
		{
			mWebView.loadUrl(mWizardUrl);
		}
		else
		{
			handleIntent(getIntent());
		}
	}

	@Override
	public void onResume()
	{
		// Checked on every resume, not only at creation: with no connected network the page is
		// blanked and a non-cancelable connectivity dialog is added, and commitAllowingStateLoss
		// lets this run even if state was already saved.
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
		{
			mWebView.loadUrl("about:blank");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ConnectivityDialog connectivityDialog = ConnectivityDialog.newInstance(null);
			connectivityDialog.setCancelable(false);
			ft.add(connectivityDialog, "ConnectivityDialog");
			ft.commitAllowingStateLoss();
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Builds the start URL from the intent flags. Only one action is sent, by priority:
	 * change_language over change_config over set_add_action. The wizard URL keeps its path but
	 * loses its query, and the parameters go into the fragment instead. For example, with
	 * change_language and configurations "abc" the loaded URL is the wizard URL without its query
	 * followed by #/?mobile=true&action=changeLanguage&config=abc.
	 */
	private void handleIntent(Intent intent)
	{
		mChangeLanguage = intent.getBooleanExtra("change_language", false);
		mChangeConfiguration = intent.getBooleanExtra("change_config", false);
		boolean isAdd = intent.getBooleanExtra("set_add_action", false);
		String config = intent.getStringExtra("configurations");

		if (mChangeLanguage || mChangeConfiguration || isAdd)
		{
			Uri ru = Uri.parse(mWizardUrl);
			Uri.Builder builder = ru.buildUpon()
					                    .clearQuery();

			Uri.Builder builderFragment = new Uri.Builder();
			builderFragment.appendQueryParameter("mobile", "true");

			String key = null;
			if (mChangeLanguage)
			{
				key = "changeLanguage";
			}
			else if (mChangeConfiguration)
			{
				key = "changeConfiguration";
			}
			else if (isAdd)
			{
				key = "add";
			}

			if (key != null)
			{
				builderFragment.appendQueryParameter("action", key);
			}

			if (config != null)
			{
				builderFragment.appendQueryParameter("config", config);
			}
			Uri fragment = builderFragment.build();

			String query = fragment.getEncodedQuery();
			String fragmentQuery = "/?" + query;

			builder.encodedFragment(fragmentQuery);

			Uri uri = builder.build();

			mWebView.loadUrl(uri.toString());
		}
		else
		{
			// With no flag set, the wizard URL loads unchanged, query and all.
			mWebView.loadUrl(mWizardUrl);
		}
	}

	@Override
	public void onWebViewCouldNotLoadWizard(final int errorCode, final String description)
	{
		// Stops the failed load and blanks the page before showing the error dialog, whose
		// positive click is handled in onErrorDialogPositiveClick.
		mWebView.stopLoading();
		mWebView.loadUrl("about:blank");
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		WizardErrorDialog installationErrorDlg = WizardErrorDialog.newInstance(errorCode, description);
		ft.add(installationErrorDlg, "InstallationErrorDialog");
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onWebViewInstallLinkClick(String configuration, String message, String title)
	{
		// During a language change the install starts at once, without a confirmation dialog.
		if (!mChangeLanguage)
		{
			final FragmentManager fm = getSupportFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			WizardConfirmInstallationDialog wizardConfirmInstallDlg = WizardConfirmInstallationDialog.newInstance(configuration, message, title);
			ft.add(wizardConfirmInstallDlg, "WizardConfirmInstallationDialog");
			ft.commitAllowingStateLoss();
		}
		else
		{
			startManual(configuration);
		}
	}

	@Override
	public void onWebViewCancelLinkClick()
	{
		finish();
	}

	@Override
	public void onErrorDialogPositiveClick()
	{
		// In the language and configuration change flows an error closes the wizard; otherwise the
		// positive click retries the wizard URL.
		if (mChangeLanguage || mChangeConfiguration)
		{
			finish();
		}
		else
		{
			mWebView.loadUrl(mWizardUrl);
		}
	}

	@Override
	public void onConfirmInstallDialogPositiveClick(String bundleID)
	{
		startManual(bundleID);
	}

	/**
	 * Sends the chosen configuration as a local broadcast; the receiver acts on the action chosen
	 * below.
	 */
	private void startManual(String bundleID)
	{
		Intent intent = new Intent();
		intent.putExtra("configurations", bundleID);
		InstallationDatabaseHelper installationDatabaseHelper = new InstallationDatabaseHelper(this);

		// Changing language or configuration requests an update check
		if (mChangeLanguage || mChangeConfiguration)
		{
			intent.putExtra("update_check", true);
		}

		// Install first manual if available, otherwise check bundle picker, otherwise install manual
		if (PrefUtils.getShowFirstInstall(this) && !PrefUtils.getHasInstalledFirstBundle(this) && installationDatabaseHelper.getNumOfInstalledBundles() == 0)
		{
			intent.setAction("com.valvifen.android.lap.ACTION_SHOW_FIRST_INSTALL");
		}
		else if (PrefUtils.getIsMultiBundleInstall(this))
		{
			intent.setAction("com.valvifen.android.lap.ACTION_SHOW_BUNDLE_PICKER");
		}
		else if (PrefUtils.getShowFirstInstall(this) && !PrefUtils.getIsMultiBundleInstall(this))
		{
			intent.setAction("com.valvifen.android.lap.ACTION_SHOW_FIRST_INSTALL");
		}
		else
		{
			intent.setAction("com.valvifen.android.lap.ACTION_SHOW_SINGLE_INSTALL");
		}

		LocalBroadcastManager.getInstance(this)
		                     .sendBroadcast(intent);
	}

	@Override
	public void onWebViewShowAlertDialog(String message)
	{
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		WizardAlertMessageDialog wizardAlertMessageDialog = WizardAlertMessageDialog.newInstance(message);
		ft.add(wizardAlertMessageDialog, "WizardAlertMessageDialog");
		ft.commitAllowingStateLoss();
	}
}

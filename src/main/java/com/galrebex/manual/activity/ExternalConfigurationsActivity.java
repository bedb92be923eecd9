/*
 * Decides which screen to open, either at startup or when an external topic intent arrives, by
 * combining vehicle rows from an external content provider, configurations returned by
 * BundleConfigurationsService, and the locally installed bundles. Binding to the service in
 * onCreate starts the flow: once connected, the activity registers as the listener and calls
 * handleIntent, which restarts either the configurations loader or the topic loader. The topic
 * loader feeds a VIN back into the configurations loader, which builds the JSON request sent to
 * the service. The success callback stores mConfigurations and restarts the installed-bundles
 * loader, which routes to an install flow, the manual viewer or the fallback in
 * startActivityForConfigurations.
 */
package com.galrebex.manual.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.activity.SingleInstallActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.database.InstallationDatabaseHelper;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.dialog.LapProgressDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.BundleProviderMetaData;
import com.valvifen.android.lap.service.BundleConfigurationsService;
import com.valvifen.android.lap.utils.JsonUtils;
import com.valvifen.android.lap.utils.PrefUtils;
import com.galrebex.manual.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ExternalConfigurationsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, BundleConfigurationsService.BundleConfigurationsServiceListener {
	private static final String LOG_TAG = "ExternalConfigsActivity";

	private static final String EXTERNAL_TOPIC_INTENT_ACTION = "se.volvo.vcc.action.TOPIC";
	public static final String EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER = "se.volvo.vcc.provider.vehicle";
	/**
	 * Sent as the "source" field of the getConfigurations request JSON.
	 */
	private static final String GET_CONFIGURATIONS_SOURCE = "VOC";

	private BundleConfigurationsService mBundleConfigurationsService;
	private ServiceConnection mBundleConfigurationsServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to BundleConfigurationsBuilder, so binding to a service that
			// returns any other binder type would throw ClassCastException here.
			mBundleConfigurationsService = ((BundleConfigurationsService.BundleConfigurationsBuilder) service).getService();
			mBundleConfigurationsService.registerConfigurationsServiceListener(ExternalConfigurationsActivity.this);
			// The listener is registered before handleIntent starts the loaders, so the start,
			// success and failure callbacks of the request sent later reach this activity.
			ExternalConfigurationsActivity.this.handleIntent(ExternalConfigurationsActivity.this.getIntent());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			if(mBundleConfigurationsService != null){
				mBundleConfigurationsService.unregisterConfigurationsServiceListener(ExternalConfigurationsActivity.this);
			}
		}
	};

	/**
	 * Cursor columns are read by position, not by name, so these indexes must match the column
	 * order of the provider's root URI.
	 */
	private interface ExternalConfigurationsQuery {
		int LOADER_ID = 2;

		int ID = 0;
		int VIN = 1;
		int MARKET = 2;
		int MODEL = 3;
		int YEAR = 4;
		int NICKNAME = 5;
		int VEHICLE_TYPE_CODE = 6;
		int FUEL_TYPE = 7;
		int ACTIVE = 8;
	}

	/**
	 * Positions in the "/topic" cursor; only VIN is read, and only from the first row.
	 */
	private interface ExternalTopicQuery {
		int LOADER_ID = 3;

		int ID = 0;
		int VIN = 1;
		int TOPIC = 2;
	}

	/**
	 * The loader ids 1, 2 and 3 are distinct, so onCreateLoader and onLoadFinished can tell the
	 * three queries apart by id alone.
	 */
	private interface InstalledBundlesQuery {
		int LOADER_ID = 1;
	}

	private Gson mGson;
	/**
	 * Written only by onGetConfigurationsSuccess; the installed-bundles branch does nothing while
	 * this is still null.
	 */
	private JSONArray mConfigurations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_configurations);
		if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Only @Expose fields are serialised, so hasLink and active steer the sort order but are
		// left out of the request JSON.
		mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		Intent intent = new Intent(this, BundleConfigurationsService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; nothing else happens in this
		// activity until onServiceConnected fires.
		bindService(intent, mBundleConfigurationsServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this unbind the connection leaks when the activity is destroyed. The service
		// listener is unregistered here too, since onServiceDisconnected is not called on unbind.
		if (mBundleConfigurationsService != null) {
			mBundleConfigurationsService.unregisterConfigurationsServiceListener(this);
		}
		unbindService(mBundleConfigurationsServiceConnection);
	}

	/**
	 * A null intent, a null action or any unrecognised action starts no loader, so the activity
	 * stays open with no further navigation.
	 */
	public void handleIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			//Nothing to handle
		} else if (intent.getAction().equals("com.valvifen.android.lap.intent.action_check_for_external_configurations")) {
			// Startup intent
			LoaderManager.getInstance(this).restartLoader(ExternalConfigurationsQuery.LOADER_ID, null, this);
		} else if (intent.getAction().equals(EXTERNAL_TOPIC_INTENT_ACTION)) {
			// Load the topic and handle this intent
			LoaderManager.getInstance(this).restartLoader(ExternalTopicQuery.LOADER_ID, null, this);
		}
	}

	/**
	 * Shows the progress spinner
	 */
	@Override
	public void onGetConfigurationsStart() {
		// Called by the service when a configurations request begins; the matching dismiss happens
		// in the success or failure callback.
		showProgressDialog(R.string.get_configurations_progress_dialog_message);
	}

	/**
	 * Stores the received configurations and loads the installed bundles
	 */
	@Override
	public void onGetConfigurationsSuccess(JSONArray configurations) {
		final ExternalConfigurationsActivity activity = this;
		// The field is set on the calling thread, while the dialog and loader work are posted with
		// runOnUiThread because they touch the UI and the LoaderManager.
		mConfigurations = configurations;
		runOnUiThread(() -> {
			dismissProgressDialog();
			// restartLoader, unlike initLoader, always runs a fresh query, even if a loader with
			// this id already exists.
			LoaderManager.getInstance(activity).restartLoader(InstalledBundlesQuery.LOADER_ID, null, activity);
		});
	}

	/**
	 * Shows an error dialog when the configurations request failed.
	 */
	@Override
	public void onGetConfigurationsFailure(String errorMessage) {
		final ExternalConfigurationsActivity activity = this;
		runOnUiThread(() -> {
			dismissProgressDialog();

			// Get the server error title and message
			String title = getResources().getString(R.string.lap_server_error_title);
			// A null or empty server message falls back to the generic error string.
			String message = errorMessage;
			if (TextUtils.isEmpty(message)) {
				message = getResources().getString(R.string.lap_server_error_message);
			}

			new AlertDialog.Builder(activity, PrefUtils.getDialogThemeId(activity))
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, (dialogInterface, i) -> {
					// In the startup flow, OK continues to the fallback screen chain; in the topic
					// flow it closes this activity.
					if (activity.getIntent().getAction().equals("com.valvifen.android.lap.intent.action_check_for_external_configurations")) {
						activity.startActivityForConfigurations(null);
					} else if (activity.getIntent().getAction().equals(EXTERNAL_TOPIC_INTENT_ACTION)) {
						activity.finish();
					}
				}).show();
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// An unknown id leaves this null, so no loader is created for it.
		CursorLoader newLoader = null;

		switch (id) {

			case ExternalConfigurationsQuery.LOADER_ID:
				// Load external vehicles from the vehicle app data
				newLoader = new CursorLoader(this);
				Uri queryUri = Uri.parse("content://" + EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER + "/");
				newLoader.setUri(queryUri);
				// Only the topic flow passes a "vin" extra; the startup restart passes null, so
				// every vehicle row is returned.
				if (data != null && data.containsKey("vin")) {
					newLoader.setSelection("vin=?");
					newLoader.setSelectionArgs(new String[]{
						data.getString("vin")
					});
				}
				break;

			case ExternalTopicQuery.LOADER_ID:
				// Load topic from the vehicle app data
				newLoader = new CursorLoader(this);
				Uri topicQueryUri = Uri.parse("content://" + EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER + "/topic" );
				newLoader.setUri(topicQueryUri);
				break;

			case InstalledBundlesQuery.LOADER_ID:
				newLoader = new CursorLoader(this);
				newLoader.setUri(BundleProviderMetaData.BundleTableMetaData.getContentUri(this));
				// Restricts the query to bundle rows whose file_id column is set.
				newLoader.setSelection("file_id IS NOT NULL");
				break;
		}

		return newLoader;
	}



	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == ExternalConfigurationsQuery.LOADER_ID) {
			// No external vehicles means there is nothing to request, so the fallback screen chain
			// runs right away.
			if (data == null || data.getCount() == 0) {
				startActivityForConfigurations(null);
				return;
			}

			Cursor topicCursor = null;

			try {
				// Load topics from the vehicle app data
				topicCursor = this.getContentResolver().query(Uri.parse("content://" + EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER + "/topic"), null, null, null, null);

				List<ExternalConfiguration> externalConfigurations = new ArrayList<>();
				// The cursor position is reset before the rows are walked, because the cursor may
				// already have been moved.
				data.moveToFirst();
				while (!data.isAfterLast()) {
					ExternalConfiguration config = new ExternalConfiguration();
					config.vin = data.getString(ExternalConfigurationsQuery.VIN);
					config.market = data.getString(ExternalConfigurationsQuery.MARKET);
					config.model = data.getString(ExternalConfigurationsQuery.MODEL);
					config.year = data.getString(ExternalConfigurationsQuery.YEAR);
					config.fuelType = data.getString(ExternalConfigurationsQuery.FUEL_TYPE);
					config.typeCode = data.getString(ExternalConfigurationsQuery.VEHICLE_TYPE_CODE);
					config.active = data.getInt(ExternalConfigurationsQuery.ACTIVE);

					// Check if the topic belongs to this vehicle
					if (topicCursor != null && topicCursor.moveToFirst()) {
						String linkedVin = topicCursor.getString(ExternalTopicQuery.VIN);
						config.hasLink = config.vin.equals(linkedVin) ? 1 : 0;
					}
					externalConfigurations.add(config);
					data.moveToNext();
				}
				// Uses compareTo: linked vehicles come first, then active ones.
				Collections.sort(externalConfigurations);

				// Gson writes the typed list as a JSON tree, and its string form is parsed again
				// into an org.json JSONArray for the request builder.
				JSONArray jsonArray = new JSONArray(mGson.toJsonTree(externalConfigurations, new TypeToken<List<ExternalConfiguration>>() {
				}.getType()).toString());
				makeExternalConfigurationsRequest(jsonArray);

			} catch (Exception throwable) {
				// Any exception from reading columns or converting JSON abandons the request and
				// falls back to the default screen chain.
				Log.d(LOG_TAG, "Unable to get external configurations. Column parse error.", throwable);
				startActivityForConfigurations(null);
			} finally {
				// The loader owns its cursor: destroying the loader after use closes the cursor, on
				// every path, both success and failure, and it is not delivered again.
				LoaderManager.getInstance(this).destroyLoader(loader.getId());

				// This cursor came from a direct ContentResolver query, not a loader, so it has to
				// be closed here.
				if(topicCursor != null){
					topicCursor.close();
				}
			}
		} else if (loader.getId() == ExternalTopicQuery.LOADER_ID) {
			// moveToFirst returns false on an empty cursor, which is treated the same as a null
			// one.
			if (data == null || !data.moveToFirst()) {
				Log.e(LOG_TAG, "Unable to get external topic. Cursor was null");
				startActivityForConfigurations(null);
				return;
			}
			try {
				Bundle extras = new Bundle();
				extras.putString("vin", data.getString(ExternalTopicQuery.VIN));
				// Re-queries the vehicles filtered by the topic VIN; the result comes back through
				// the first branch and goes on to the service request.
				LoaderManager.getInstance(this).restartLoader(ExternalConfigurationsQuery.LOADER_ID, extras, this);
			} catch (Exception throwable) {
				Log.d(LOG_TAG, "Unable to get external topic. Column parse error.", throwable);
				startActivityForConfigurations(null);
			} finally {
				LoaderManager.getInstance(this).destroyLoader(loader.getId());
			}
		} else if (loader.getId() == InstalledBundlesQuery.LOADER_ID) {
			// Returns before the try block, so no screen is started and this loader is not
			// destroyed.
			if (data == null || mConfigurations == null) {
				Log.e(LOG_TAG, "Unable to get installed bundles. Cursor or configurations were null");
				return;
			}
			try {
				if (this.getIntent().getAction().equals("com.valvifen.android.lap.intent.action_check_for_external_configurations")) {
					boolean linkFound;

					JSONArray externalConfigsNotInstalled = new JSONArray();
					// For each configuration, every bundle row is scanned; a configuration is
					// added only if no installed bundle's configuration JSON equals it under
					// JsonUtils.areEqual.
					for (int externalI = 0; externalI < mConfigurations.length(); externalI++) {
						JSONObject confJSONObject = mConfigurations.getJSONObject(externalI);
						// The bundle cursor is rewound for each outer configuration, since the
						// inner scan leaves it at the match or past the last row.
						data.moveToFirst();
						linkFound = false;
						while (!data.isAfterLast()) {
							LapBundle bundle = new LapBundle(data);
							JSONObject bundlejson = new JSONObject(bundle.getConfiguration());
							if (JsonUtils.areEqual(confJSONObject, bundlejson)) {
								linkFound = true;
								break;
							}
							data.moveToNext();
						}
						if (!linkFound) {
							externalConfigsNotInstalled.put(confJSONObject);
						}
					}

					// "Yes" passes only the uninstalled configurations on; "no" takes the fallback
					// chain with null.
					if (externalConfigsNotInstalled.length() > 0) {
						new AlertDialog.Builder(this, PrefUtils.getDialogThemeId(this))
							.setTitle(R.string.confirm_external_configs_title)
							.setMessage(R.string.confirm_external_configs_install_message)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, (dialog, which) -> startActivityForConfigurations(externalConfigsNotInstalled))
							.setNegativeButton(android.R.string.no, (dialog, which) -> startActivityForConfigurations(null)).show();
					} else {
						// The array is empty here, and startActivityForConfigurations treats empty
						// the same as null, so this takes the fallback chain.
						this.startActivityForConfigurations(externalConfigsNotInstalled);
					}
				} else if (this.getIntent().getAction().equals(EXTERNAL_TOPIC_INTENT_ACTION)) {
					// The topic flow uses only the first configuration, because its vehicle query
					// was filtered by the topic VIN.
					if (mConfigurations.length() > 0) {
						JSONObject configJSONObject = mConfigurations.getJSONObject(0);
						data.moveToFirst();
						LapBundle foundBundle = null;

						while (!data.isAfterLast()) {
							LapBundle bundle = new LapBundle(data);
							JSONObject bundlejson = new JSONObject(bundle.getConfiguration());
							if (JsonUtils.areEqual(bundlejson, configJSONObject)) {
								foundBundle = bundle;
								break;
							}
							data.moveToNext();
						}

						// A matching installed bundle is made active and opened; otherwise the
						// user can install all returned configurations or close this activity.
						if (foundBundle != null) {
							this.startManualViewerActivityForLapBundle(foundBundle);
						} else {
							new AlertDialog.Builder(this, PrefUtils.getDialogThemeId(this))
								.setTitle(R.string.confirm_external_configs_title)
								.setMessage(R.string.confirm_external_configs_install_link_message)
								.setCancelable(false)
								.setPositiveButton(android.R.string.yes, (dialog, which) -> this.startActivityForConfigurations(mConfigurations))
								.setNegativeButton(android.R.string.no, (dialog, which) -> finish()).show();
						}
					} else {
						finish();
					}
				}
			} catch (Exception throwable) {
				Log.d(LOG_TAG, "Unable to get installed bundles. Could not parse configuration", throwable);
				// A parse failure in this branch closes the activity, while the other two branches
				// fall back to the screen chain.
				this.finish();
			} finally {
				LoaderManager.getInstance(this).destroyLoader(loader.getId());
			}
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
	}

	/**
	 * A JSONException is only logged, so no request is sent and no screen is started; on success,
	 * the service answers through the listener callbacks.
	 */
	private void makeExternalConfigurationsRequest(JSONArray configurations) {
		try {
			JSONObject getConfigurationsJSON = new JSONObject();
			getConfigurationsJSON.put("source", GET_CONFIGURATIONS_SOURCE);
			// getCurrentLocale may return null, and org.json's put with a null value removes the
			// key, so "locale" is then left out of the request.
			getConfigurationsJSON.put("locale", getCurrentLocale());
			getConfigurationsJSON.put("external_configurations", configurations);

			// Request external configurations
			Intent getConfigurationsIntent = new Intent(this, BundleConfigurationsService.class);
			getConfigurationsIntent.setAction("com.valvifen.android.lap.intent.action_get_configurations");
			getConfigurationsIntent.putExtra("external_configurations", getConfigurationsJSON.toString());
			this.startService(getConfigurationsIntent);
		} catch (JSONException exception) {
			Log.e(LOG_TAG, "Unable to create json for getConfigurations request", exception);
		}
	}

	/**
	 * Picks the target in order: non-empty configurations go to FirstInstallActivity with the JSON
	 * string; otherwise the wizard (when the wizard preference is set and no bundles are
	 * installed), the bundle picker for multi-bundle installs, the single-install screen when an
	 * active bundle exists, and the wizard as the last resort. This activity is not finished here.
	 */
	private void startActivityForConfigurations(JSONArray configurations) {

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		InstallationDatabaseHelper installationDatabaseHelper = new InstallationDatabaseHelper(this);
		if (configurations != null && configurations.length() > 0) {
			intent.setClass(this, FirstInstallActivity.class);
			intent.putExtra("configurations", configurations.toString());
		} else if (PrefUtils.getInitWithWizard(this) && installationDatabaseHelper.getNumOfInstalledBundles() == 0) {
			intent.setClass(this, WizardActivity.class);
		} else if (PrefUtils.getIsMultiBundleInstall(this)) {
			intent.setClass(this, BundlePickerActivity.class);
		} else if (BundleProvider.getActiveLapBundle(this) != null) {
			intent.setClass(this, SingleInstallActivity.class);
		} else {
			intent.setClass(this, WizardActivity.class);
		}

		startActivity(intent);
	}

	private void startManualViewerActivityForLapBundle(LapBundle bundle) {
		// The cached active bundle is cleared before this bundle is marked active and persisted.
		BundleProvider.clearActiveBundleCache();
		bundle.setIsActive(true);
		// The database write runs on the io scheduler and is observed on the main thread, so
		// startActivity in onCompleted runs on the UI thread; onNext ignores the Uri, and
		// navigation waits for completion.
		bundle.persistBundleToDatabase(this)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<Uri>() {
				@Override
				public void onCompleted() {
					// Start the manual
					Intent lapVehicleActivityIntent = new Intent();
					lapVehicleActivityIntent.setClass(ExternalConfigurationsActivity.this, ManualViewerActivity.class);
					lapVehicleActivityIntent.putExtra("perform_api_syncs", true);
					lapVehicleActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(lapVehicleActivityIntent);
				}

				@Override
				public void onError(Throwable e) {
					Log.e(LOG_TAG, "Unable to persist the active bundle", e);
					// If the bundle cannot be persisted, the fallback screen chain runs instead of
					// the manual.
					startActivityForConfigurations(null);
				}

				@Override
				public void onNext(Uri uri) { }
			});
	}

	/**
	 * Displays a progress dialog fragment
	 *
	 * @param message The message for the progress dialog
	 */
	private void showProgressDialog(int message) {
		// commitAllowingStateLoss keeps the add from throwing if state has already been saved. The
		// tag must match the lookup in dismissProgressDialog.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		LapProgressDialog progressDialog = LapProgressDialog
			.newInstance(getText(message), true, ProgressDialog.STYLE_SPINNER);
		ft.add(progressDialog, "LapProgressDialog");
		ft.commitAllowingStateLoss();
	}

	private void dismissProgressDialog() {
		// Looks up the dialog by the same tag used in showProgressDialog; when it is absent,
		// nothing happens.
		Fragment progressDialog = getSupportFragmentManager().findFragmentByTag("LapProgressDialog");
		if (progressDialog != null) {
			((BaseDialogFragment) progressDialog).dismiss();
		}
	}

	/**
	 * Retrieves the current locale from the Android system
	 *
	 * @return The locale as a String or null
	 */
	public String getCurrentLocale() {
		// API 24 and later use the first entry of the locale list, and older versions use the
		// single configuration locale.
		Locale currentLocale = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			currentLocale = getResources().getConfiguration().getLocales().get(0);
		} else {
			currentLocale = getResources().getConfiguration().locale;
		}

		if (currentLocale != null) {
			String lang = currentLocale.getLanguage();
			String country = currentLocale.getCountry();
			// For example, language "en" with country "US" gives "en-US", "en" alone gives "en",
			// and both empty give null.
			if (lang.length() == 0 && country.length() == 0) return null;

			StringBuilder result = new StringBuilder(11);
			result.append(lang);
			if (country.length() > 0) {
				result.append('-');
			}
			result.append(country);
			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * One external vehicle row. The exposed fields form the request JSON, while hasLink and active
	 * only affect sorting.
	 */
	private class ExternalConfiguration implements Comparable<ExternalConfiguration> {
		@Expose
		private String vin;
		@Expose
		private String market;
		@Expose
		private String model;
		@Expose
		private String year;
		@Expose
		private String typeCode;
		@Expose
		private String fuelType;

		// 1 if the linked topic belongs to this vehicle
		private int hasLink;

		// 1 if active in vehicle app
		private int active;

		/**
		 * Returns negative value to put higher priority list items first:
		 *  1. Has link
		 *  2. Is active
		 */
		@Override
		public int compareTo(ExternalConfiguration otherConfig) {
			// Sorts in descending order by hasLink, then by active. Both are 0 or 1, so the
			// subtraction cannot overflow. For example, a(hasLink 1, active 0) against b(hasLink
			// 0, active 1) gives 0 - 1 = -1, so a comes first.
			int hasLinkCheck = otherConfig.hasLink - this.hasLink;
			if(hasLinkCheck != 0){
				return hasLinkCheck;
			} else {
				return otherConfig.active - this.active;
			}
		}
	}
}

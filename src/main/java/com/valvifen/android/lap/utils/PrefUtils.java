/*
 * Provides static typed getters and setters over the app's default SharedPreferences, one key per
 * value, with most keys prefixed "lap_pref_". Every setter writes through apply(), so the new
 * value is visible to later reads in this process at once while the disk write happens in the
 * background. Defaults differ by key: most strings fall back to "", the external-configuration and
 * visited-topic strings fall back to null, the API user id falls back to "1", booleans fall back
 * to false and the dialog theme id falls back to 0.
 */
package com.valvifen.android.lap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The private constructor keeps the class from being instantiated, so it is used only through its
 * static methods.
 */
public final class PrefUtils {
	
	private PrefUtils() {}
	
	/**
	 * Clears every key in the default preferences file, including keys written outside this class,
	 * such as the base URL and token that NoteUtils reads.
	 */
	public static void clearAllPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().clear().apply();
	}
	
	public static void removePreference(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The contains check skips opening an editor and writing when the key is absent.
		if (prefs.contains(key)) { prefs.edit().remove(key).apply(); }
	}
	
	public static void setWizardUrl(Context context, String wizardUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_wizard_url", wizardUrl).apply();
	}
	
	public static String getWizardUrl(Context context) {
		// Returns "" when the value was never set, so callers see an empty string rather than
		// null.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_wizard_url", "");
	}
	
	public static void setApiUrl(Context context, String apiUrl){
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_api_url", apiUrl).apply();
	}

	public static String getApiUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_api_url", "");
	}
	
	public static void setCustomInstallWizardUrl(Context context, String wizardUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_custom_install_wizard_url", wizardUrl).apply();
	}
	
	public static String getCustomInstallWizardUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_custom_install_wizard_url", "");
	}
	
	public static void setCustomInstallApiUrl(Context context, String apiUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_custom_install_api_url", apiUrl).apply();
	}
	
	public static String getCustomInstallApiUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_custom_install_api_url", "");
	}
	
	/**
	 * The user-agent string for a custom install, returned as "" when unset.
	 */
	public static void setCustomInstallUA(Context context, String ua) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_custom_install_ua", ua).apply();
	}
	
	public static String getCustomInstallUA(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_custom_install_ua", "");
	}
	
	public static void setCustomInstallApiUserId(Context context, String apiUserId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_custom_install_api_user_id", apiUserId).apply();
	}
	
	public static String getCustomInstallApiUserId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_custom_install_api_user_id", "");
	}
	
	public static void setIsCustomInstallEnabled(Context context, boolean isCustomInstallEnabled) {
		// Each boolean flag in this class reads back as false until it has been set.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_custom_install_enabled", isCustomInstallEnabled).apply();
	}
	
	public static boolean getIsCustomInstallEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_custom_install_enabled", false);
	}
	
	public static void setIsMultiBundleInstall(Context context, boolean isMultiBundleInstall) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_multi_bundle_install", isMultiBundleInstall).apply();
	}
	
	public static boolean getIsMultiBundleInstall(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_multi_bundle_install", false);
	}
	
	public static void setDialogThemeId(Context context, int id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("lap_pref_dialog_theme_id", id).apply();
	}
	
	public static int getDialogThemeId(Context context) {
		// Returns 0 when no theme id has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("lap_pref_dialog_theme_id", 0);
	}
	
	public static void setIsCloseable(Context context, boolean isCloseable) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_is_closeable", isCloseable).apply();
	}
	
	public static boolean getIsCloseable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_is_closeable", false);
	}
	
	public static void setApiUserId(Context context, String apiUserId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_api_user_id", apiUserId).apply();
	}
	
	public static String getApiUserId(Context context) {
		// Unlike the other string getters, this one falls back to "1" when no user id is stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_api_user_id", "1");
	}
	
	public static void setInitWithWizard(Context context, boolean initWithWizard) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_init_with_wizard", initWithWizard).apply();
	}
	
	public static boolean getInitWithWizard(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_init_with_wizard", false);
	}
	
	public static void setPSPDFKitLicenseKey(Context context, String licenseKey) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_pspdfkit_license_key", licenseKey).apply();
	}
	
	public static String getPSPDFKitLicenseKey(Context context) {
		// Returns "" when no license key has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_pspdfkit_license_key", "");
	}
	
	public static void setShowFirstInstall(Context context, boolean showFirstInstall) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_show_first_install", showFirstInstall).apply();
	}
	
	public static boolean getShowFirstInstall(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_show_first_install", false);
	}

	public static void setCheckForExternalConfigurations(Context context, boolean checkForExternalConfigurations) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_check_for_external_configurations", checkForExternalConfigurations).apply();
	}
	
	public static boolean getCheckForExternalConfigurations(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_check_for_external_configurations", false);
	}
	
	public static void setHasInstalledFirstBundle(Context context, boolean hasInstalledFirstBundle) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("lap_pref_has_installed_first_bundle", hasInstalledFirstBundle).apply();
	}
	
	public static boolean getHasInstalledFirstBundle(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lap_pref_has_installed_first_bundle", false);
	}
	
	public static void setExternalConfigurationsContentProvider(Context context, String externalConfigurationsContentProvider) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_external_configurations_content_provider", externalConfigurationsContentProvider).apply();
	}
	
	public static String getExternalConfigurationsContentProvider(Context context) {
		// Returns null rather than "" when unset, so callers must handle null here and in the
		// other external-configuration and visited-topic getters below.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_external_configurations_content_provider", null);
	}

	public static void setExternalConfigurationsApiUrl(Context context, String externalConfigurationsApiUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_external_configurations_api_url", externalConfigurationsApiUrl).apply();
	}
	
	public static String getExternalConfigurationsApiUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_external_configurations_api_url", null);
	}


	public static void setVisitedExternalTopicId(Context context, String visitedExternalTopicId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lap_pref_visited_external_topic", visitedExternalTopicId).apply();
	}

	public static String getVisitedExternalTopicId(Context context) {
		// Holds a single topic id; each set replaces the previous one.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("lap_pref_visited_external_topic", null);
	}

}

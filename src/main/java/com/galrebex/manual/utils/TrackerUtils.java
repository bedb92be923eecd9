/*
 * Lazily builds and caches process-wide analytics trackers, returning one built from a stored
 * custom tracking ID or one built from the bundled XML config, depending on a preference read on
 * every call.
 */
package com.galrebex.manual.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valvifen.android.lap.utils.PrefUtils;
import com.galrebex.manual.R;

public class TrackerUtils {

	private static Tracker sDefaultTracker;
	private static Tracker sCustomInstallTracker;

	private static GoogleAnalytics sGoogleAnalytics;

	synchronized public static Tracker getTracker(Context context) {
		if (sGoogleAnalytics == null) {
			sGoogleAnalytics = GoogleAnalytics.getInstance(context);
		}
		if (PrefUtils.getIsCustomInstallEnabled(context)) {
			if (sCustomInstallTracker == null) {
				String customInstallUA = PrefUtils.getCustomInstallUA(context);
				if (!TextUtils.isEmpty(customInstallUA)) {
					sCustomInstallTracker = sGoogleAnalytics.newTracker(customInstallUA);
				}
			}
			// This is null while no non-empty ID is stored; once built, it is kept even if the
			// stored ID later changes.
			return sCustomInstallTracker;
		} else {

			if (sDefaultTracker == null) {
				sDefaultTracker = sGoogleAnalytics.newTracker(R.xml.tracker_config);
			}
			return sDefaultTracker;
		}
	}

}

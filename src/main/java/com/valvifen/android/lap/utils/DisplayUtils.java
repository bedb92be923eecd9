package com.valvifen.android.lap.utils;

import android.content.Context;

import com.valvifen.android.lap.R;

public final class DisplayUtils {

	private DisplayUtils() {}

	/**
	 * True on large screens, where the layouts for tablets are used.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(R.bool.lap_is_tablet);
	}
}

package com.valvifen.android.lap.activity;

import android.app.Activity;

/**
 * The searchable screen that the older topic viewer names for the system's search information.
 */
public class SearchActivity extends Activity {
}

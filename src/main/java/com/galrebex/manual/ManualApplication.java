/*
 * Sets up the whole app each time its process starts: it writes the bundled settings resources
 * into preferences, keeps a list of the activities that exist, and handles requests that the
 * screens post on the local broadcast bus. Broadcasts open a screen, close every tracked activity,
 * or become an analytics hit. The receiver is registered last in onCreate, so broadcasts are only
 * handled once all the settings have been written. Screens are started from the Application rather
 * than from an Activity, and ACTION_CLOSE works only because the lifecycle callbacks keep the
 * activity list current.
 */
package com.galrebex.manual;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrebex.manual.activity.BundlePickerActivity;
import com.galrebex.manual.activity.ExternalConfigurationsActivity;
import com.galrebex.manual.activity.FirstInstallActivity;
import com.galrebex.manual.utils.TrackerUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.activity.SingleInstallActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.utils.PrefUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stores the base settings from res/values/settings.xml on every start (the custom install
 * settings have their own keys and stay as they are), and receives the local broadcasts of the
 * screens: it opens the screen each one asks for, closes the app's screens, and sends analytics
 * events.
 */
public class ManualApplication extends Application {

    /**
     * Activities that have been created and not yet destroyed, in creation order. The lifecycle
     * callbacks registered in onCreate fill it, and only ACTION_CLOSE reads it.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Constants.Receiver.ACTION_SHOW_FIRST_INSTALL:
                    startScreen(FirstInstallActivity.class, intent);
                    break;
                case Constants.Receiver.ACTION_SHOW_SINGLE_INSTALL:
                    startScreen(SingleInstallActivity.class, intent);
                    break;
                case Constants.Receiver.ACTION_SHOW_BUNDLE_PICKER:
                    startScreen(BundlePickerActivity.class, intent);
                    break;
                case Constants.Receiver.ACTION_CHANGE_LANGUAGE:
                    // One wizard screen serves both language and configuration changes, and only
                    // the boolean extra tells them apart. putExtra changes the received broadcast
                    // itself, and startScreen then copies all of its extras, including these.
                    startScreen(WizardActivity.class, intent.putExtra("change_language", true)
                            .putExtra("wizard_background", R.drawable.first_install_background));
                    break;
                case Constants.Receiver.ACTION_CHANGE_CONFIGURATION:
                    startScreen(WizardActivity.class, intent.putExtra("change_config", true)
                            .putExtra("wizard_background", R.drawable.first_install_background));
                    break;
                case Constants.Receiver.ACTION_CLOSE:
                    // Walks a copy, so that removals made by onActivityDestroyed cannot change the
                    // list while it is being walked.
                    for (Activity activity : new ArrayList<>(mActivities)) {
                        activity.finish();
                    }
                    break;
                case Constants.Receiver.ACTION_FA_ACTION_EVENT:
                    trackEvent(intent);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // These writes run on every process start, so a changed resource value replaces whatever
        // was stored under the same key before.
        PrefUtils.setApiUrl(this, getString(R.string.settings_api_url));
        PrefUtils.setWizardUrl(this, getString(R.string.settings_wizard_url));
        PrefUtils.setExternalConfigurationsApiUrl(this, getString(R.string.settings_external_configurations_api_url));
        // The vehicle app's provider, which ExternalConfigurationsActivity queries directly
        PrefUtils.setExternalConfigurationsContentProvider(this, ExternalConfigurationsActivity.EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER);
        PrefUtils.setApiUserId(this, getString(R.string.settings_api_user_id));
        PrefUtils.setIsMultiBundleInstall(this, getResources().getBoolean(R.bool.settings_multi_bundle_install));
        PrefUtils.setInitWithWizard(this, getResources().getBoolean(R.bool.settings_init_with_wizard));
        PrefUtils.setShowFirstInstall(this, getResources().getBoolean(R.bool.settings_show_first_install));
        PrefUtils.setCheckForExternalConfigurations(this, getResources().getBoolean(R.bool.settings_check_for_external_configurations));
        PrefUtils.setIsCloseable(this, getResources().getBoolean(R.bool.settings_is_closeable));
        PrefUtils.setDialogThemeId(this, R.style.SettingsDialogTheme);
        // The bookmark and note sync's address and token
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("lap_base_url", getString(R.string.settings_api_url))
                .putString("lap_token", getString(R.string.settings_api_user_id)).apply();

        // Only the created and destroyed events matter for mActivities; the other callbacks do
        // nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });

        // This list and the cases in mReceiver must match. An action that is missing here is never
        // delivered, and a delivered action without a case is ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Receiver.ACTION_SHOW_FIRST_INSTALL);
        filter.addAction(Constants.Receiver.ACTION_SHOW_SINGLE_INSTALL);
        filter.addAction(Constants.Receiver.ACTION_SHOW_BUNDLE_PICKER);
        filter.addAction(Constants.Receiver.ACTION_CHANGE_LANGUAGE);
        filter.addAction(Constants.Receiver.ACTION_CHANGE_CONFIGURATION);
        filter.addAction(Constants.Receiver.ACTION_CLOSE);
        filter.addAction(Constants.Receiver.ACTION_FA_ACTION_EVENT);
        // The receiver is registered on the application context and never unregistered in this
        // code, so it lasts as long as the process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * Opens the screen with the broadcast's extras.
     */
    private void startScreen(Class<? extends Activity> screen, Intent broadcast) {
        Intent intent = new Intent(this, screen);
        intent.putExtras(broadcast);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as this Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the event as a hit: category = event name, then its parameters (from "key_bundle" or
     * "key_map") and the bundle's product information.
     */
    private void trackEvent(Intent intent) {
        // When no tracker is available, the event is dropped without any hit being sent.
        Tracker tracker = TrackerUtils.getTracker(this);
        if (tracker == null) {
            return;
        }
        // Product info is set before the parameters. A parameter with the same key therefore
        // overwrites it, because a later set on the same key replaces the earlier value.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory(intent.getStringExtra(Constants.FirebaseAnalytics.EVENT_NAME))
                .set(Constants.FirebaseAnalytics.KEY_PRODUCT_INFO,
                        intent.getStringExtra(Constants.FirebaseAnalytics.KEY_PRODUCT_INFO));
        // Bundle values of any type are turned into strings with String.valueOf. For example, an
        // int 3 becomes "3" and a null value becomes "null".
        Bundle params = intent.getBundleExtra(Constants.FirebaseAnalytics.BUNDLE_KEY);
        if (params != null) {
            for (String key : params.keySet()) {
                event.set(key, String.valueOf(params.get(key)));
            }
        }
        // When the extra is absent, getSerializableExtra returns null and the instanceof check
        // fails. Map entries are applied after the bundle's, so on a shared key the map value
        // wins.
        Serializable map = intent.getSerializableExtra(Constants.FirebaseAnalytics.KEY_MAP);
        if (map instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                event.set(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        tracker.send(event.build());
    }
}

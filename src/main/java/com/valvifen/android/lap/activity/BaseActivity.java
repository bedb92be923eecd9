/*
 * Base activity for the manual screens, built on a toolbar and a drawer layout with a navigation
 * drawer at the start edge and a search drawer at the end edge. Subclasses create views, then call
 * initViews, initActionBar and initNavigationDrawer. The lifecycle and drawer callbacks use the
 * toggle that initViews builds. Dialogs are added and removed as fragments by tag. The bundle
 * update check runs asynchronously: its callback reads the server JSON, stores the result on the
 * active bundle and picks which dialog to show. A positive click on the update dialog persists the
 * bundle off the main thread before starting the install flow.
 */
package com.valvifen.android.lap.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.dialog.BaseDialogFragment;
import com.valvifen.android.lap.dialog.CheckForUpdateProgressDialog;
import com.valvifen.android.lap.dialog.UpdateFoundDialog;
import com.valvifen.android.lap.dialog.UpdateNotFoundDialog;
import com.valvifen.android.lap.fragment.MainMenuFragment;
import com.valvifen.android.lap.fragment.SearchFragment;
import com.valvifen.android.lap.helper.CustomTabsHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;
import com.valvifen.android.lap.utils.PrefUtils;
import com.valvifen.android.lap.utils.SettingUtils;
import com.valvifen.android.lap.utils.StringUtils;
import com.valvifen.android.lap.view.FullDrawerLayout;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("ConstantConditions")
public abstract class BaseActivity extends AppCompatActivity implements UpdateFoundDialog.UpdateFoundDialogListener,
    DrawerLayout.DrawerListener, UpdateNotFoundDialog.UpdateNotFoundDialogListener {

    private static final String LOG_TAG = "BaseActivity";
    /**
     * Static, so it lives for the whole process and outlasts single activity instances; it stops
     * the "manual_opened" event from being sent again each time any subclass starts.
     */
    private static boolean sIsAppStarted;
    /**
     * Static buffer of recent volume presses ("U" or "D"), shared by all subclass instances and
     * checked in onKeyDown for the developer sequence.
     */
    private static String sKonamiCode = "";

    /**
     * Toolbar images loaded once in initAssets and read back by key in initActionBar.
     */
    protected final ObjectMap<String, Drawable> mDrawables = new ObjectMap<>();
    /**
     * Holds the toolbar title color from the settings; setActionBarTitle treats 0 as "no color
     * set".
     */
    protected final ObjectMap<String, Integer> mColors = new ObjectMap<>();
    protected Toolbar mActionBarToolbar;
    protected FullDrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

    protected SettingUtils mSettingUtils;
    protected AssetUtils mAssetUtils;
    protected StringUtils mStringUtils;

    /**
     * Runs before a subclass sets up its views, so the helpers and assets below are ready when the
     * subclass calls initViews or initActionBar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable landscape if phone device
        if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
            // Phones are locked to portrait, while tablets keep the default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mSettingUtils = new SettingUtils(this);
        mAssetUtils = new AssetUtils(this);
        mStringUtils = new StringUtils(this);

        // Must come after mAssetUtils is built, since initAssets loads every toolbar image and
        // color through it.
        initAssets();
    }

    /**
     * Assumes initViews has already run, because mDrawerToggle is only created there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {

        // check that the app has an active bundle. Otherwise something went completely wrong and it needs a reboot
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(this);
        // With no active bundle the activity finishes; super.onResume still runs so the lifecycle
        // call chain completes.
        if (lapBundle == null) {
            Log.e(LOG_TAG, "Unable to start activity. Active bundle not found");
            finish();
        }

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bundle is looked up only until the event has been sent once; if it is null, the flag
        // stays false and the next onStart tries again.
        if (!sIsAppStarted) {
            LapBundle lapBundle = BundleProvider.getActiveLapBundle(this);

            // check that the app has an active bundle. Otherwise something went completely wrong and it needs a reboot
            if (lapBundle != null) {
                // Notify analytics that the manual was opened
                Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
                intent.putExtra("event_name", "manual_opened");
                intent.putExtra("com.valvifen.android.product_info", lapBundle.getProductInformation());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                // Set only after a successful broadcast, so a start without a bundle does not use
                // up the one-time event.
                sIsAppStarted = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Subclasses call this after setting a layout that contains both ids; the drawer callbacks,
     * onPostCreate and onConfigurationChanged all rely on mDrawerToggle existing.
     */
    protected void initViews() {
        mActionBarToolbar = (Toolbar)findViewById(R.id.lap_action_bar_toolbar);
        mDrawerLayout = (FullDrawerLayout)findViewById(R.id.lap_drawer_layout);
        // The toggle gets no toolbar. Home presses come through onOptionsItemSelected, and the
        // toggle only follows drawer movement through the listener methods at the end of this
        // class.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.lap_open_navigation_drawer, R.string.lap_close_navigation_drawer);
        // Use back button instead of hamburger
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // Registers this activity as the drawer listener, so the onDrawer callbacks below pass
        // each event on to the toggle and to the search fragment.
        mDrawerLayout.addDrawerListener(this);
    }

    /**
     * Fills mDrawables and mColors from the "gui" asset folder and the settings before any view
     * exists.
     */
    private void initAssets() {
        mDrawables.put("toolbar_background",    mAssetUtils.getAssetDrawable("toolbar_background@2x.png", "gui"));

        // Convert dp into pixels
        int size = (int)(32 * getResources().getDisplayMetrics().density + 0.5f);
        // Icons are scaled to 32dp, rounded to the nearest pixel: density 2.0 gives 32*2.0+0.5 =
        // 64.5, which truncates to 64 px; density 1.5 gives 48.5, which truncates to 48 px.
        mDrawables.put("toolbar_home_icon",     mAssetUtils.getAssetDrawableWithSize("toolbar_icon_menu_android.png", "gui", size, size));
        mDrawables.put("toolbar_search_icon",   mAssetUtils.getAssetDrawableWithSize("toolbar_icon_search_android.png", "gui", size, size));

        // Load colors from settings
        mColors.put("toolbar_title", mAssetUtils.getColorFromSetting("color_view_title_text"));
    }

    /**
     * Installs the toolbar as the action bar when the layout has one, then styles whichever
     * support action bar exists; it depends on initViews having found the toolbar.
     */
    protected void initActionBar() {
        if (mActionBarToolbar != null) {
            setSupportActionBar(mActionBarToolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            // The title is cleared here; subclasses set it later through setActionBarTitle.
            actionBar.setTitle(null);

            if (mDrawables.get("toolbar_background") != null) {
                actionBar.setBackgroundDrawable(mDrawables.get("toolbar_background"));
            }

            if (mDrawables.get("toolbar_home_icon") != null) {
                // The custom menu icon replaces the default up arrow, so the home button acts as
                // the drawer button.
                actionBar.setHomeAsUpIndicator(mDrawables.get("toolbar_home_icon"));
            }
        }
    }

    /**
     * Puts a MainMenuFragment into the navigation drawer container under the tag
     * "MainMenuFragment"; commitAllowingStateLoss lets this run even after the state has been
     * saved.
     */
    protected void initNavigationDrawer() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.lap_navigation_drawer, new MainMenuFragment(), "MainMenuFragment");
        ft.commitAllowingStateLoss();
    }

    /**
     * The home button logs a "menu_open" event and then toggles the start drawer; every other item
     * goes to the default handling.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            LapBundle lapBundle = BundleProvider.getActiveLapBundle(this);

            // Send a GA notification that the menu was opened
            Intent intent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            intent.putExtra("com.valvifen.android.product_info", lapBundle.getProductInformation());
            intent.putExtra("event_name", "menu_open");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Uses isDrawerVisible rather than isDrawerOpen, so a drawer that is still sliding is
            // closed, not opened again.
            if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START);
            } else {
                mDrawerLayout.openDrawer(Gravity.START);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Records volume presses in sKonamiCode; once the sequence "UUDDUUDDUDUD" is entered, it shows
     * a toast, opens CustomInstallActivity and consumes the key.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any non-volume key clears the buffer, and so does a buffer longer than 12 characters
        // before the next press is added. The buffer therefore holds at most 13 presses: at length
        // 12 one more press gives 13, and the press after that starts again from "".
        if ((sKonamiCode.length() > 12) || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            sKonamiCode = "";
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sKonamiCode += "D";
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sKonamiCode += "U";
        }

        Log.d(LOG_TAG, "code:" + sKonamiCode);

        // contains rather than equals lets the sequence match even when it comes after a stray
        // press, for example "D" followed by the twelve characters of the sequence.
        if (sKonamiCode.contains("UUDDUUDDUDUD")) {
            sKonamiCode = "";
            Toast toast = Toast.makeText(this, R.string.lap_dev_mode_toast, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();

            Intent intent = new Intent(this, CustomInstallActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is handled in order: pop the fragment back stack, then close the navigation drawer,
     * then close the search drawer. Only when none of these applies does the default behavior run,
     * which normally finishes the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // popBackStackImmediate returns false on an empty back stack, and only then are the
            // drawers checked.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return true;
            }

            if (mDrawerLayout != null) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    closeNavigationDrawer();
                    return true;
                } else if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
                    closeSearchDrawer();
                    return true;
                }
            }

        }

        return super.onKeyUp(keyCode, event);
    }

    public void openNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    public void closeNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    public void openSearchDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.END);
        }
    }

    public void closeSearchDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.END);
        }
    }

    /**
     * Adds the dialog as a fragment under its own tag, so dismissDialog and isDialogShowing can
     * find it by that tag later.
     */
    public void showDialog(BaseDialogFragment dialog) {

        try {
            // Show dialog
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, dialog.getDialogTag());
            // Allowing state loss lets async callbacks show dialogs after onSaveInstanceState;
            // other IllegalStateExceptions are logged instead of thrown.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, "Unable to open dialog", e);
        }
    }

    /**
     * Does nothing if no fragment has the tag. If one does, it must be a BaseDialogFragment, or
     * the cast fails.
     */
    public void dismissDialog(String tag) {
        // Stop showing pd
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            try {
                ((BaseDialogFragment)fragment).dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "Unable to dismiss dialog", e);
            }

        }
    }

    /**
     * Reports whether a fragment with this tag is still attached to the fragment manager, which is
     * not quite the same as being visible on screen.
     */
    public boolean isDialogShowing(String tag) {
        return (getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    /**
     * A nonzero toolbar title color is applied to the whole title as a span; a value of 0 keeps
     * the theme's title color.
     */
    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Use color in toolbar otherwise keep default
            if (mColors.get("toolbar_title") != 0) {
                Spannable text = new SpannableString(title);
                // SPAN_INCLUSIVE_INCLUSIVE makes the span cover from 0 to the full length, so
                // every character of the title gets the color.
                text.setSpan(new ForegroundColorSpan(mColors.get("toolbar_title")), 0, text.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(text);
            } else {
                actionBar.setTitle(title);
            }
        }
    }

    public void setActionBarTitleVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(visible);
        }
    }

    @SuppressWarnings("unused")
    public String getActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.getTitle() != null) {
                return actionBar.getTitle().toString();
            }
        }

        return null;
    }

    /**
     * Does nothing without an active bundle; the result comes back later in the listener built by
     * createCheckForUpdateCompleteListener.
     */
    public void checkForBundleUpdateAsync(boolean userTriggerd) {

        // Get active bundle
        LapBundle lapBundle = BundleProvider.getActiveLapBundle(this);

        if (lapBundle != null) {
            // User triggered update check. Show progress dialog
            if (userTriggerd) {
                // Only checks started by the user show a progress dialog; background checks give
                // no feedback while they run.
                showDialog(CheckForUpdateProgressDialog.newInstance());
            }

            // Start actual bundle update check call
            lapBundle.executeCheckForUpdateRequest(this, createCheckForUpdateCompleteListener(userTriggerd));
        }
    }

    protected AsyncHttpClient.JSONObjectCallback createCheckForUpdateCompleteListener(final boolean userTriggered) {
        return new AsyncHttpClient.JSONObjectCallback() {

            // Always dismisses the progress dialog first, which is a no-op when the check was not
            // started by the user. It expects JSON shaped as {"response": {"fileId",
            // "updateAvailable", "size"}}; any missing key ends in the JSONException log, and no
            // dialog is shown.
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {

                // Stop progress dialog after above call
                dismissDialog("CheckForUpdateProgressDialog");

                if (e == null && result != null) {

                    try {
                        // Get response
                        JSONObject res = result.getJSONObject("response");

                        // Get active bundle
                        LapBundle lapBundle = BundleProvider.getActiveLapBundle(BaseActivity.this);

                        // Save properties to the current bundle
                        if (lapBundle != null) {
                            // fileId and updateAvailable are stored on the bundle before the
                            // branch below, so they are saved even when no dialog follows.
                            lapBundle.setFileId(res.getString("fileId"));
                            lapBundle.setIsUpdateAvailable(res.getBoolean("updateAvailable"));

                            // Show update found or not found dialog based on the server result
                            if (lapBundle.getIsUpdateAvailable()) {
                                long updateSize = res.getLong("size");
                                // size is read only when an update exists, so a response without
                                // an update does not need it.
                                showDialog(UpdateFoundDialog.newInstance(lapBundle, updateSize));
                            } else if (userTriggered) {
                                showDialog(UpdateNotFoundDialog.newInstance());
                            }
                        }
                    } catch (JSONException jsonEx) {
                        Log.e(LOG_TAG, Log.getStackTraceString(jsonEx));
                    }
                } else if (e != null) {
                    // A null result with no exception is ignored without logging.
                    Log.d(LOG_TAG, Log.getStackTraceString(e));
                }
            }
        };
    }

    /**
     * Persists the updated bundle on the io scheduler and continues on the main thread once it
     * completes. Multi-bundle installs ask for the bundle picker by local broadcast; single
     * installs start SingleInstallActivity. Both carry the bundle configuration and the
     * "update_check" flag.
     */
    @Override
    public void onUpdateFoundDialogPositiveClick(final LapBundle lapBundle) {
        if (lapBundle != null) {
            // The install mode is read once, before the async work starts, and the onCompleted
            // branch uses that value.
            final boolean isMultiBundleInstall = PrefUtils.getIsMultiBundleInstall(BaseActivity.this);
            lapBundle.persistBundleToDatabase(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Uri>() {

                    @Override
                    public void onCompleted() {

                        if (isMultiBundleInstall) {
                            // Ask for the bundle picker to be displayed
                            Intent intent = new Intent("com.valvifen.android.lap.ACTION_SHOW_BUNDLE_PICKER");
                            intent.putExtra("update_check", true);
                            intent.putExtra("configurations", lapBundle.getConfiguration());
                            LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(intent);
                        } else {
                            // Update found for the single bundle install, start the single install activity
                            Intent intent = new Intent(BaseActivity.this, SingleInstallActivity.class);
                            intent.putExtra("update_check", true);
                            intent.putExtra("configurations", lapBundle.getConfiguration());

                            // Keep the activity out of the history stack
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // FLAG_ACTIVITY_NO_HISTORY keeps the install screen off the back
                            // stack, so Back does not return to it once the user leaves.
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(LOG_TAG, "Unable to persist updated bundle", error);
                    }

                    // The Uri emitted by the persist step is not needed, because the next step
                    // starts only in onCompleted.
                    @Override
                    public void onNext(Uri result) {
                        // Don't care for the result :)
                    }
                });
        }
    }

    @Override
    public void onUpdateNotFoundDialogPositiveClick() {
        // Nothing to do here
    }

    /**
     * Fullscreen hides the status bar, keeps the screen on, dims the system bars and hides the
     * action bar; the other branch clears the same two window flags and shows everything again.
     */
    public void toggleFullscreen(boolean goFullscreen) {
        if (goFullscreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // The flags are OR-ed into the current attributes, so other window flags are kept.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);

            // Low profile dims the navigation bar but does not hide it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // The flags are cleared with AND-NOT, so only these two bits change.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * Opens the URL in a Custom Tab when a browser that supports them is found, otherwise in any
     * app that handles ACTION_VIEW; if no app matches, nothing happens.
     */
    public void showExternalUrlInline(String url) {

        // Build Custom Tab
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = builder.build();

        // Check if there is any browser installed that can use CustomTabs
        String packageName = CustomTabsHelper.getPackageNameToUse(this);

        if (packageName == null) {
            // Lets try to open the URL by sending an normal intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // resolveActivity guards startActivity, which would throw ActivityNotFoundException
            // when no app can handle the intent.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            // OK load the URL using Custom Tabs
            customTabsIntent.intent.setPackage(packageName);
            // Pinning the intent to the chosen package makes the tab open in that browser instead
            // of showing a chooser.
            customTabsIntent.launchUrl(this, Uri.parse(url));
        }
    }

    /**
     * Each drawer callback passes the event to mDrawerToggle, so the toggle's state follows the
     * drawer.
     */
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    public void onDrawerOpened(View drawerView) {
        mDrawerToggle.onDrawerOpened(drawerView);

        // Check if this is the right side then Search view
        int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;

        // The relative gravity is resolved against the view's layout direction, and only a drawer
        // on the right tells SearchFragment it was opened; the navigation drawer is ignored here.
        if (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView)) == Gravity.RIGHT) {
            SearchFragment searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentByTag("SearchFragment");

            if (searchFragment != null) {
                searchFragment.onSearchDrawerOpened();
            }
        }
    }

    public void onDrawerClosed(View drawerView) {
        mDrawerToggle.onDrawerClosed(drawerView);

        int gravity = ((DrawerLayout.LayoutParams)drawerView.getLayoutParams()).gravity;

        // Same right-side check as onDrawerOpened, so SearchFragment gets a matching close notice.
        if (GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView)) == Gravity.RIGHT) {
            SearchFragment searchFragment = (SearchFragment)getSupportFragmentManager().findFragmentByTag("SearchFragment");

            if (searchFragment != null) {
                searchFragment.onSearchDrawerClosed();
            }
        }
    }

    public void onDrawerStateChanged(int newState) {
        mDrawerToggle.onDrawerStateChanged(newState);
    }
}

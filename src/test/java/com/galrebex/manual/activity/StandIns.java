package com.galrebex.manual.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.fragment.MainMenuFragment;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.BundleProviderMetaData.BundleTableMetaData;
import com.valvifen.android.lap.service.BundleConfigurationsService;
import com.valvifen.android.lap.service.BundleInstallationService;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.vehicle.VehicleProvider;

/**
 * Runs the app against the stand-ins: the manual server (started for each test, so that what one
 * test syncs stays out of the others, on the port the settings name) and the app's two services, whose start requests it hands on to onStartCommand as the
 * system would; the vehicle app's provider is registered on request.
 */
public class StandIns extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    public BundleInstallationService installer;
    private BundleConfigurationsService mConfigurations;
    private HttpServer mServer;

    @Override
    protected void before() throws Exception {
        mServer = manualserver.Main.start(18765, new File("stubs/server/catalogue"));
        BundleProvider.clearActiveBundleCache();
        installer = Robolectric.buildService(BundleInstallationService.class).create().get();
        mConfigurations = Robolectric.buildService(BundleConfigurationsService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BundleInstallationService.class),
                new ComponentName(app, BundleInstallationService.class), installer.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BundleConfigurationsService.class),
                new ComponentName(app, BundleConfigurationsService.class), mConfigurations.onBind(null));
    }

    @Override
    protected void after() {
        mServer.stop(0);
    }

    /**
     * Registers the vehicle app stand-in under the authority the app stores at start.
     */
    public void vehicleApp() {
        Robolectric.buildContentProvider(VehicleProvider.class)
                .create(ExternalConfigurationsActivity.EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER);
    }

    /**
     * Runs the main looper, the services and the HTTP client until the condition holds (at most
     * 10 s); returns false if it never does.
     */
    public boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getAction() == null) {
                    continue; // a bind
                }
                Service service = started.getComponent().getClassName().equals(BundleInstallationService.class.getName())
                        ? installer : mConfigurations;
                service.onStartCommand(started, 0, i);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits for the next screen the app starts and returns it.
     */
    public Intent nextScreen() throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull("no screen started", next[0]);
        return next[0];
    }

    /**
     * Waits for the dialog fragment with the tag and returns its dialog.
     */
    public AlertDialog dialog(FragmentActivity activity, String tag) throws InterruptedException {
        assertTrue("no " + tag, until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null));
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Installs the configuration through the installation service, as the install screens do, and
     * waits until it is installed.
     */
    public LapBundle install(String configuration, boolean active) throws Exception {
        LapBundle bundle = FirstInstallActivity.parseBundleConfigurationsFromIntent(app,
                new Intent().putExtra("configurations", configuration)).get(0);
        app.startService(new Intent(app, BundleInstallationService.class)
                .setAction("com.valvifen.android.lap.intent.action_check_for_bundle_update").putExtra("lap_bundle", bundle));
        assertTrue(until(() -> installed(bundle.getConfiguration()) != null));
        LapBundle installed = installed(bundle.getConfiguration());
        if (active) {
            installed.setIsActive(true);
            installed.persistBundleToDatabase(app).toBlocking().last();
            BundleProvider.clearActiveBundleCache();
        }
        return installed;
    }

    /**
     * The installed bundle (status 2) of the configuration, or null.
     */
    public LapBundle installed(String configuration) {
        try (Cursor cursor = app.getContentResolver().query(BundleTableMetaData.getContentUri(app), null, "installation_status = 2 AND configuration = ?", new String[]{configuration}, null)) {
            return cursor != null && cursor.moveToFirst() ? new LapBundle(cursor) : null;
        }
    }

    /**
     * Taps the sub-menu row with the action, in the sub-menu the main menu opens.
     */
    public void tapSubMenuRow(ManualViewerActivity manual, String table, String action) throws Exception {
        Bundle args = new Bundle();
        args.putString("table", table);
        args.putString("title", table);
        ((MainMenuFragment) manual.getSupportFragmentManager().findFragmentByTag(MainMenuFragment.FRAGMENT_TAG)).showSubMenu(args);
        manual.getSupportFragmentManager().executePendingTransactions();
        ListView rows = manual.getSupportFragmentManager().findFragmentByTag("SubMenuFragment").getView().findViewById(R.id.lap_sub_menu_list_view);
        assertTrue(until(() -> rows.getCount() > 0));
        for (int i = 0; i < rows.getCount(); i++) {
            Cursor row = (Cursor) rows.getItemAtPosition(i);
            if (action.equals(row.getString(row.getColumnIndex("action")))) {
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + action);
    }

    /**
     * The configuration of the manual in the server's catalogue folder.
     */
    public static String configuration(String manual) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/catalogue", manual, "manual.json")),
                StandardCharsets.UTF_8)).getJSONObject("configuration").toString();
    }

    /**
     * GETs the server's page or file.
     */
    public static String get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18765" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The page the manual screen shows, once it has loaded one.
     */
    public String page(ManualViewerActivity manual) throws InterruptedException {
        WebView webView = manual.findViewById(R.id.lap_web_view);
        until(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Opens the screen with the intent, as the system does with the intents the app starts.
     */
    public static <T extends Activity> T screen(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

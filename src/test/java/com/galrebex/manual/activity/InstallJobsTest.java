/*
 * Robolectric tests of the install flows from start to finish. They cover a first install from the
 * launcher through the wizard, installing manuals for the vehicles the vehicle app reports,
 * opening a topic link from that app, changing language or car from the manual's sub menu, and
 * reporting server and download failures. The StandIns rule supplies server pages, installed
 * manuals and screen helpers. nextScreen takes the next started activity and screen builds it, so
 * each step hands control on by intent, as the app does. wizardLink and follow act as the web
 * engine: they find a link in the wizard page and pass it to the web view's client.
 */
package com.galrebex.manual.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import com.galrebex.manual.R;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.helper.BundleFilesDownloadHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.service.BundleInstallationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The wizard page's install link for the manual whose title starts with the pattern.
     */
    static String wizardLink(String title) throws Exception {
        // Captures the href of the first anchor whose text begins with the title. The title is
        // part of the regex, so callers escape special characters, such as "\\(" in the Spanish
        // title.
        Matcher link = Pattern.compile("href=\"(native://install[^\"]*)\">" + title).matcher(StandIns.get("/wizard.html"));
        assertTrue(link.find());
        // Turns the HTML-escaped ampersands in the attribute back into real query separators.
        return link.group(1).replace("&amp;", "&");
    }

    /**
     * Follows the link in the wizard's web view, as the web engine would.
     */
    static void follow(WizardActivity wizard, String link) {
        WebView webView = wizard.findViewById(com.valvifen.android.lap.R.id.wizard_web_view);
        // Calling the client's shouldOverrideUrlLoading is how the wizard learns of a tapped link
        // in these tests.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    @Test
    public void firstInstallRunsFromTheLauncherToTheManual() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ((DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("DeprecationDialog"))
                .getDialog().findViewById(android.R.id.button3).performClick();
        // The dialog was dismissed by its neutral button, button3. Two seconds of looper time then
        // let the splash screen's delayed start run, as in ManualApplicationTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent external = shadowOf(splash).getNextStartedActivity();
        // Back from the next screen doesn't come back to the splash
        assertTrue(splash.isFinishing());
        // Building the screen with the captured intent is what moves the flow on; the activity it
        // starts is read by nextScreen.
        StandIns.screen(ExternalConfigurationsActivity.class, external);

        // No vehicle app: on to the wizard
        WizardActivity wizard = StandIns.screen(WizardActivity.class, standIns.nextScreen());
        follow(wizard, wizardLink("Birch"));
        // The install begins only once the confirmation dialog's positive button is clicked.
        standIns.dialog(wizard, "WizardConfirmInstallationDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent firstInstall = standIns.nextScreen();
        assertEquals(FirstInstallActivity.class.getName(), firstInstall.getComponent().getClassName());
        FirstInstallActivity installer = StandIns.screen(FirstInstallActivity.class, firstInstall);

        Intent manual = standIns.nextScreen();
        assertEquals(ManualViewerActivity.class.getName(), manual.getComponent().getClassName());
        // This manual asks for no onboarding cards: the progress was shown
        assertNotNull(installer.findViewById(R.id.progress_text_view));
        assertNull(installer.findViewById(R.id.onboarding_view_pager));
        LapBundle bundle = BundleProvider.getActiveLapBundle(standIns.app);
        // 2 is the status a finished install leaves, and BundlePickerActivityTest writes the same
        // value for rows it treats as installed.
        assertEquals(2, bundle.getInstallationStatus());
        // Checks the outputs of the install: the manual's HTML, a downloaded external file and the
        // content database.
        assertTrue(new File(bundle.getInstallationPath(), "html/start.html").isFile());
        assertTrue(new File(bundle.getInstallationPath(), "files/printed-manual.pdf").isFile());
        assertTrue(standIns.app.getDatabasePath(bundle.getContentDbName()).isFile());
        // page gives the address the viewer loaded, which must be the manual's start page.
        assertTrue(standIns.page(StandIns.screen(ManualViewerActivity.class, manual)).endsWith("/html/start.html"));
    }

    @Test
    public void vehiclesOfTheVehicleAppAreMatchedAndTheirManualsInstalled() throws Exception {
        // The vehicle app is set up before the check screen starts, so that its vehicles are
        // found.
        standIns.vehicleApp();
        StandIns.screen(ExternalConfigurationsActivity.class,
                new Intent("com.valvifen.android.lap.intent.action_check_for_external_configurations"));
        // After the progress dialog, the question
        standIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The positive answer accepts installing manuals for the reported vehicles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent firstInstall = standIns.nextScreen();
        // Both cars, the active one first
        JSONArray configurations = new JSONArray(firstInstall.getStringExtra("configurations"));
        assertEquals("Aster", configurations.getJSONObject(0).getString("model"));
        assertEquals("Birch", configurations.getJSONObject(1).getString("model"));
        FirstInstallActivity installer = StandIns.screen(FirstInstallActivity.class, firstInstall);
        assertEquals(ManualViewerActivity.class.getName(), standIns.nextScreen().getComponent().getClassName());
        // The first one asks for the onboarding cards
        assertNotNull(installer.findViewById(R.id.onboarding_view_pager));
        // The manual screen opens before every install is done, so the second configuration's
        // install is polled until it appears.
        assertTrue(standIns.until(() -> standIns.installed(configurations.optJSONObject(1).toString()) != null));
    }

    @Test
    public void theVehicleAppsTopicLinkOpensTheInstalledManualAtTheTopic() throws Exception {
        JSONObject aster = new JSONObject(StandIns.configuration("aster-en"));
        // Gives the installed manual the VIN of the first topic in the vehicle app's data file, so
        // that the topic link matches this manual.
        aster.put("vin", new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/vehicle-app/vehicles.json"))))
                .getJSONArray("topics").getJSONObject(0).getString("vin"));
        standIns.install(aster.toString(), false);
        standIns.vehicleApp();
        // The topic action is read from a private field by reflection, so the test follows
        // whatever value the screen declares.
        Field action = ExternalConfigurationsActivity.class.getDeclaredField("EXTERNAL_TOPIC_INTENT_ACTION");
        action.setAccessible(true);

        StandIns.screen(ExternalConfigurationsActivity.class, new Intent((String) action.get(null)));
        Intent manual = standIns.nextScreen();
        assertEquals(ManualViewerActivity.class.getName(), manual.getComponent().getClassName());
        // The link's topic, mapped by the manual's external topics
        assertTrue(standIns.page(StandIns.screen(ManualViewerActivity.class, manual)).endsWith("/html/safety.html"));

        // The check asks about the car without its manual, and after home and back the screen stays
        ActivityController<ExternalConfigurationsActivity> external = Robolectric.buildActivity(ExternalConfigurationsActivity.class,
                new Intent("com.valvifen.android.lap.intent.action_check_for_external_configurations")).setup();
        // Waits past the progress dialog until the question itself is showing.
        assertTrue(standIns.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        // Pausing, stopping, restarting and resuming models leaving for home and returning; the
        // screen must not finish on the way.
        external.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(external.get().isFinishing());
    }

    /**
     * Opens the wizard from the manual's sub-menu row and follows the link for the manual titled so.
     */
    private WizardActivity change(String action, String title) throws Exception {
        // An empty intent opens the viewer on the active manual, whose sub menu holds the change
        // rows.
        ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent());
        // The action names the sub-menu row and also selects which wizard mode the URL check below
        // expects.
        standIns.tapSubMenuRow(manual, "about_menu", action);
        WizardActivity wizard = StandIns.screen(WizardActivity.class, standIns.nextScreen());
        assertTrue(shadowOf((WebView) wizard.findViewById(com.valvifen.android.lap.R.id.wizard_web_view)).getLastLoadedUrl()
                .contains(action.equals("change_language") ? "action=changeLanguage" : "action=changeConfiguration"));
        follow(wizard, wizardLink(title));
        return wizard;
    }

    @Test
    public void theLanguageIsChangedThroughTheWizard() throws Exception {
        standIns.install(StandIns.configuration("aster-en"), true);
        // No question: the Spanish manual is installed at once
        change("change_language", "Aster Hybrid 2024 \\(espa");
        String spanish = StandIns.configuration("aster-es");
        // The wizard goes on to the picker; the test builds it and then waits for the Spanish
        // configuration to be installed.
        StandIns.screen(BundlePickerActivity.class, standIns.nextScreen());
        assertTrue(standIns.until(() -> standIns.installed(spanish) != null));
    }

    @Test
    public void theCarIsChangedThroughTheWizard() throws Exception {
        standIns.install(StandIns.configuration("aster-en"), true);
        // Unlike the language change, the car change asks for confirmation before installing.
        WizardActivity wizard = change("change_bundle", "Birch");
        standIns.dialog(wizard, "WizardConfirmInstallationDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.screen(BundlePickerActivity.class, standIns.nextScreen());
        String birch = StandIns.configuration("birch-en");
        assertTrue(standIns.until(() -> standIns.installed(birch) != null));
    }

    @Test
    public void serverErrorsAndAFailedDownloadAreReported() throws Exception {
        // A manual the server doesn't have: its message
        JSONObject unknown = new JSONObject(StandIns.configuration("birch-en")).put("culture", "de-DE");
        // The array holds only the unknown configuration, and the dialog's message must match the
        // server's text exactly.
        FirstInstallActivity installer = StandIns.screen(FirstInstallActivity.class,
                new Intent().putExtra("configurations", "[" + unknown + "]"));
        assertEquals("No manual is available for this configuration",
                shadowOf(standIns.dialog(installer, "InstallationErrorDialog")).getMessage().toString());

        // A manual's file the server doesn't have: its failure, and no success after it
        LapBundle aster = standIns.install(StandIns.configuration("aster-en"), false);
        // Adds a files row for a file the test server lacks to aster's content database, so
        // downloading aster's external files must fail.
        ContentValues missing = new ContentValues();
        missing.put("uri", "http://127.0.0.1:18765/files/missing.pdf");
        missing.put("path", "files/missing.pdf");
        try (SQLiteDatabase content = SQLiteDatabase.openDatabase(standIns.app.getDatabasePath(aster.getContentDbName()).getPath(), null, 0)) {
            content.insert("files", null, missing);
        }
        List<String> reported = new ArrayList<>();
        BundleFilesDownloadHelper files = new BundleFilesDownloadHelper(standIns.app);
        // A dynamic proxy records each listener method's name in call order; the handler returns
        // null either way, which suits void methods.
        files.setFilesDownloadListener((BundleFilesDownloadHelper.FilesDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BundleFilesDownloadHelper.FilesDownloadListener.class}, (proxy, method, args) -> reported.add(method.getName()) ? null : null));
        files.downloadExternalFiles(aster);
        // Exactly one progress report and then the failure, with no success reported after it.
        assertEquals(List.of("onFilesDownloadProgress", "onFilesDownloadFailure"), reported);

        // A broken download holds no content database: its code
        standIns.installer.registerBundleDownloadListener((BundleInstallationService.BundleInstallationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BundleInstallationService.BundleInstallationListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDownloadBundleSuccess")) {
                        // On download success, the bundle file is overwritten with two bytes that
                        // hold no content database, so the install that follows must fail.
                        Files.write(new File(standIns.app.getFilesDir(), "lap/bundles/" + ((LapBundle) args[0]).getFileId()).toPath(), new byte[]{'P', 'K'});
                    }
                    return null;
                }));
        // Installing birch now runs into the broken download.
        installer = StandIns.screen(FirstInstallActivity.class,
                new Intent().putExtra("configurations", "[" + StandIns.configuration("birch-en") + "]"));
        AlertDialog error = standIns.dialog(installer, "InstallationErrorDialog");
        // The message must equal the string resource formatted with that code.
        assertEquals(installer.getString(R.string.lap_installation_error_message, 101), shadowOf(error).getMessage().toString());
        // It offers only OK, so Back leaves it up
        error.onBackPressed();
        assertTrue(error.isShowing());
    }
}

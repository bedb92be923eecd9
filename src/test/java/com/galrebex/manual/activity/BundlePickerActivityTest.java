/*
 * Robolectric tests of the screen that lists installed manuals. They cover choosing one, deleting
 * one together with its files, database and row, and recovering from a failed add before adding a
 * manual through the wizard. The first test writes bundle rows directly and binds the installation
 * service by hand. The others use the StandIns rule to install manuals, build screens, find
 * dialogs by tag and wait until a condition holds. The list loads off the main thread, so each
 * check of its count waits before it asserts.
 */
package com.galrebex.manual.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.galrebex.manual.R;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.activity.WizardActivity;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.BundleProviderMetaData.BundleTableMetaData;
import com.valvifen.android.lap.service.BundleInstallationService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BundlePickerActivityTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Writes one row straight to the database, bypassing any download. Status 2 is the value
     * InstallJobsTest asserts after a finished install, and the product information carries the
     * key and the model title.
     */
    private static void installBundle(Application context, String key, String model) {
        LapBundle bundle = new LapBundle();
        bundle.setKey(key);
        bundle.setInstallationStatus(2);
        bundle.setToken("{\"ProductModelSettings\":{}}");
        bundle.setProductInformation("{\"meta\":{\"culture\":{\"title\":\"English\"},\"model\":{\"key\":\"" + key
                + "\",\"shortname\":\"" + key + "\",\"title\":\"" + model + "\"},\"modelyear\":{\"title\":\"2020\"}}}");
        // Blocking on the last item of the persistence observable makes the row exist before the
        // picker is opened.
        bundle.persistBundleToDatabase(context).toBlocking().last();
    }

    @Test
    public void listsTheInstalledBundlesAndOpensTheChosenOne() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Makes a bindService call for BundleInstallationService return the binder of a service
        // created here, since Robolectric performs no real binding.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, BundleInstallationService.class),
                Robolectric.buildService(BundleInstallationService.class).create().get().onBind(null));
        installBundle(context, "first", "Model A");
        installBundle(context, "second", "Model B");

        BundlePickerActivity picker = Robolectric.buildActivity(BundlePickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.bundle_list_view);
        // The bundles loader queries on a background thread and reports on the main looper
        for (int i = 0; i < 50 && list.getCount() < 2; i++) {
            // Up to 50 rounds of 20 ms, about one second in all, each followed by running the main
            // looper so the loader's result reaches the list.
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getCount());

        // Clicks position 1, and the end of the test expects "second" to be active, so this relies
        // on the list putting that bundle second.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ManualViewerActivity.class.getName(), next.getComponent().getClassName());
        // Drops the provider's cached active bundle so that the next read sees what the click
        // stored.
        BundleProvider.clearActiveBundleCache();
        assertEquals("second", BundleProvider.getActiveLapBundle(context).getKey());
    }

    @Test
    public void deletingABundleRemovesItsFilesDatabaseAndRow() throws Exception {
        LapBundle birch = standIns.install(StandIns.configuration("birch-en"), false);
        LapBundle aster = standIns.install(StandIns.configuration("aster-en"), true);
        BundlePickerActivity picker = StandIns.screen(BundlePickerActivity.class, new Intent());
        ListView list = picker.findViewById(R.id.bundle_list_view);
        assertTrue(standIns.until(() -> list.getCount() == 2));

        // The list order is not assumed: the row at position 0 is read as a LapBundle and compared
        // with aster's key to pick aster's position.
        int position = new LapBundle((Cursor) list.getItemAtPosition(0)).getKey().equals(aster.getKey()) ? 0 : 1;
        // Calls the long-click listener directly with a null view; the delete dialog it opens is
        // then found by its tag.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
        standIns.dialog(picker, "DeleteBundleDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(standIns.until(() -> list.getCount() == 1));
        // Deletion must remove the row, the installation folder and the content database, while
        // birch's folder stays, so only the chosen bundle is removed.
        assertNull(standIns.installed(aster.getConfiguration()));
        assertFalse(new File(aster.getInstallationPath()).exists());
        assertFalse(standIns.app.getDatabasePath(aster.getContentDbName()).exists());
        assertTrue(new File(birch.getInstallationPath()).exists());
        assertNull(BundleProvider.getActiveLapBundle(standIns.app));
    }

    @Test
    public void aFailedAddLeavesThePickerListingAndAManualIsAddedThroughTheWizard() throws Exception {
        standIns.install(StandIns.configuration("birch-en"), true);
        // A manual the server doesn't have
        String unknown = new JSONObject(StandIns.configuration("birch-en")).put("culture", "de-DE").toString();
        // Opening the picker with this configuration must show the installation error dialog; the
        // dialog helper is called just for that check, and its result is dropped.
        standIns.dialog(StandIns.screen(BundlePickerActivity.class, new Intent().putExtra("configurations", unknown)),
                "InstallationErrorDialog");
        assertTrue(standIns.until(() -> {
            try (Cursor failed = standIns.app.getContentResolver().query(BundleTableMetaData.getContentUri(standIns.app),
                    null, "installation_status = 0", null, null)) {
                return failed.getCount() == 1;
            }
        }));

        // Opened again, the picker lists and shows the installed manual
        ActivityController<BundlePickerActivity> picker = Robolectric.buildActivity(BundlePickerActivity.class).setup();
        ListView installed = picker.get().findViewById(R.id.bundle_list_view);
        assertTrue(standIns.until(() -> installed.getCount() > 0));
        // The wait only needs a non-empty list; asserting exactly one then shows that the failed
        // row is not listed.
        assertEquals(1, installed.getCount());
        // Building the first row's view runs the adapter's binding of the installed bundle.
        installed.getAdapter().getView(0, null, installed);

        picker.get().findViewById(R.id.add_bundle_button).performClick();

        // The add button leads to the wizard, whose loaded URL must carry the add mode.
        WizardActivity wizard = StandIns.screen(WizardActivity.class, standIns.nextScreen());
        // The wizard's page in its add mode
        assertTrue(shadowOf((WebView) wizard.findViewById(com.valvifen.android.lap.R.id.wizard_web_view)).getLastLoadedUrl()
                .contains("action=add"));
        InstallJobsTest.follow(wizard, InstallJobsTest.wizardLink("Aster"));
        standIns.dialog(wizard, "WizardConfirmInstallationDialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After confirmation the wizard returns to the picker, and newIntent gives that intent to
        // the existing picker instead of building a new one.
        Intent back = standIns.nextScreen();
        assertEquals(BundlePickerActivity.class.getName(), back.getComponent().getClassName());
        picker.newIntent(back);
        ListView list = picker.get().findViewById(R.id.bundle_list_view);
        String aster = StandIns.configuration("aster-en");
        // The add is done when aster's configuration is installed and the list shows both manuals.
        assertTrue(standIns.until(() -> standIns.installed(aster) != null && list.getCount() == 2));
    }
}

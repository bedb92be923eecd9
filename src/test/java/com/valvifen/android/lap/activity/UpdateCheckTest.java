/*
 * Checks the manual update flow under Robolectric against the sample server. Each test installs
 * birch-en, and installOlderManual also backdates the stored bundle so the server's manual counts
 * as newer. One test edits the server's descriptor to version 2, asks for an update from the about
 * menu and accepts it. It then follows the bundle picker until version 2 replaces version 1 as the
 * active bundle. The others check the no-update dialog and the offer shown when the manual is
 * opened with API syncs turned on.
 */
package com.valvifen.android.lap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Formatter;
import android.widget.ListView;

import com.galrebex.manual.R;
import com.galrebex.manual.activity.BundlePickerActivity;
import com.galrebex.manual.activity.StandIns;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * A fixed backdate given to installed bundles, so the server's manual is newer than they are.
     */
    private static final Date OLD = new Date(1577836800000L);

    @Rule
    public final StandIns standIns = new StandIns();

    private LapBundle installManual() throws Exception {
        return standIns.install(StandIns.configuration("birch-en"), true);
    }

    private LapBundle installOlderManual() throws Exception {
        LapBundle bundle = installManual();
        // Installed before the server's manual was made
        bundle.setUpdatedDate(OLD);
        bundle.persistBundleToDatabase(standIns.app).toBlocking().last();
        // The cache is dropped so later reads of the active bundle see the persisted date, not a
        // cached bundle.
        BundleProvider.clearActiveBundleCache();
        return bundle;
    }

    @Test
    public void theUserChecksForAnUpdateAndItReplacesTheInstalledVersion() throws Exception {
        LapBundle bundle = installOlderManual();
        // The server gets a newer version of the manual
        Path descriptor = Paths.get("stubs/server/catalogue/birch-en/manual.json");
        String original = Files.readString(descriptor);
        // Version 2 is what makes the key and file id birch-en_2 expected below. The replace needs
        // this exact spacing, or the file stays unchanged and a later assertion fails.
        Files.writeString(descriptor, original.replace("\"version\": \"1\"", "\"version\": \"2\""));
        try {
            ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent());
            standIns.tapSubMenuRow(manual, "about_menu", "update_bundle");

            AlertDialog found = standIns.dialog(manual, "UpdateFoundDialog");
            // The dialog must quote the download's size as Formatter shows it, so the size is read
            // from the server's Content-Length for the same file id.
            long size = new URL("http://127.0.0.1:18765/api/DownloadUpdate?fileId=birch-en_2.zip").openConnection().getContentLengthLong();
            assertTrue(String.valueOf(shadowOf(found).getMessage()).contains(Formatter.formatShortFileSize(manual, size)));
            found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            Intent next = standIns.nextScreen();
            assertEquals(BundlePickerActivity.class.getName(), next.getComponent().getClassName());
            ListView rows = StandIns.screen(BundlePickerActivity.class, next).findViewById(R.id.bundle_list_view);
            // The new version takes the old one's place, as the active manual
            assertTrue(standIns.until(() -> rows.getCount() == 1 && !new File(bundle.getInstallationPath()).exists()
                    && "birch-en_2".equals(standIns.installed(bundle.getConfiguration()).getKey())));
            BundleProvider.clearActiveBundleCache();
            assertEquals("birch-en_2", BundleProvider.getActiveLapBundle(standIns.app).getKey());

            // The manual opens on the new version's pages, with no update left to offer
            ManualViewerActivity updated = StandIns.screen(ManualViewerActivity.class, new Intent());
            assertTrue(standIns.page(updated).contains("/birch-en_2/"));
            standIns.tapSubMenuRow(updated, "about_menu", "update_bundle");
            standIns.dialog(updated, "UpdateNotFoundDialog");
        } finally {
            // The file is restored even when an assertion fails, since the descriptor is a shared
            // file that the other tests read at its original version.
            Files.writeString(descriptor, original);
        }
    }

    @Test
    public void theUserIsToldWhenThereIsNoUpdate() throws Exception {
        installManual();
        ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent());
        standIns.tapSubMenuRow(manual, "about_menu", "update_bundle");
        standIns.dialog(manual, "UpdateNotFoundDialog");
    }

    @Test
    public void openingTheManualOffersTheUpdate() throws Exception {
        installOlderManual();
        // With perform_api_syncs set, opening the manual alone must bring up the offer, with no
        // menu tap.
        ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent().putExtra("perform_api_syncs", true));
        standIns.dialog(manual, "UpdateFoundDialog");
    }
}

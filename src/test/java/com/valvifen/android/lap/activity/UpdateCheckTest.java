package com.valvifen.android.lap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.format.Formatter;

import com.galrebex.manual.activity.BundlePickerActivity;
import com.galrebex.manual.activity.StandIns;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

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
        BundleProvider.clearActiveBundleCache();
        return bundle;
    }

    @Test
    public void theUserChecksForAnUpdateAndInstallsIt() throws Exception {
        LapBundle bundle = installOlderManual();
        ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent());
        standIns.tapSubMenuRow(manual, "about_menu", "update_bundle");

        AlertDialog found = standIns.dialog(manual, "UpdateFoundDialog");
        long size = new URL("http://127.0.0.1:18765/api/DownloadUpdate?fileId=" + bundle.getFileId()).openConnection().getContentLengthLong();
        assertTrue(String.valueOf(shadowOf(found).getMessage()).contains(Formatter.formatShortFileSize(manual, size)));
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent picker = standIns.nextScreen();
        assertEquals(BundlePickerActivity.class.getName(), picker.getComponent().getClassName());
        StandIns.screen(BundlePickerActivity.class, picker);
        // Installed again, now
        assertTrue(standIns.until(() -> standIns.installed(bundle.getConfiguration()) != null
                && standIns.installed(bundle.getConfiguration()).getUpdatedDate().after(OLD)));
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
        ManualViewerActivity manual = StandIns.screen(ManualViewerActivity.class, new Intent().putExtra("perform_api_syncs", true));
        standIns.dialog(manual, "UpdateFoundDialog");
    }
}

/*
 * Drives SingleInstallActivity under Robolectric through two install paths and checks where each
 * one ends. In the first, the activity starts with a one-element JSON array of configurations
 * while the API URL points at an address that must produce the server error dialog. Its retry
 * button is clicked after the URL is switched to the sample server, and it must then install the
 * manual and open ManualViewerActivity. In the second, an installed bundle's content database is
 * given another schema version and an old date, and the activity must insist on the update and
 * leave no version mismatch behind.
 */
package com.valvifen.android.lap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.DialogFragment;

import com.galrebex.manual.activity.StandIns;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.database.ContentDatabaseHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.utils.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SingleInstallActivityTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void anUnreachableServerIsReportedAndTheRetryInstalls() throws Exception {
        // The configuration is wrapped in brackets in the intent extra, because that extra holds a
        // JSON array of configurations.
        String birch = StandIns.configuration("birch-en");
        PrefUtils.setApiUrl(standIns.app, "http://127.0.0.1:9/api/");
        SingleInstallActivity installer = StandIns.screen(SingleInstallActivity.class,
                new Intent().putExtra("configurations", "[" + birch + "]"));

        AlertDialog error = standIns.dialog(installer, "InstallationErrorDialog");
        assertEquals(installer.getString(R.string.lap_server_error_message), shadowMessage(error));
        // The URL is switched before the click, so the retry goes to the sample server on port
        // 18765 that the other tests also use.
        PrefUtils.setApiUrl(standIns.app, "http://127.0.0.1:18765/api/");
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(ManualViewerActivity.class.getName(), standIns.nextScreen().getComponent().getClassName());
        ProgressDialog progress = (ProgressDialog) ((DialogFragment) installer.getSupportFragmentManager()
                .findFragmentByTag("LapProgressDialog")).getDialog();
        // The last step, the manual's files, is complete
        assertTrue(progress.getMax() > 0);
        // A nonzero max that equals the progress means the bar ended full, not merely that the
        // next screen was started.
        assertEquals(progress.getMax(), progress.getProgress());
    }

    private static String shadowMessage(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    @Test
    public void aContentDatabaseOfAnotherVersionAsksForTheUpdateAndInstallsIt() throws Exception {
        LapBundle bundle = standIns.install(StandIns.configuration("birch-en"), true);
        // Installed by an older version, before the server's manual was made
        SQLiteDatabase db = SQLiteDatabase.openDatabase(standIns.app.getDatabasePath(bundle.getContentDbName()).getPath(), null, 0);
        // The final hasVersionMismatch assertion expects the update to undo this changed schema
        // version.
        db.setVersion(6);
        db.close();
        // An old updated date is written back, and the cached active bundle is dropped, so the
        // activity reads this backdated state rather than a cached bundle.
        bundle.setUpdatedDate(new Date(1577836800000L));
        bundle.persistBundleToDatabase(standIns.app).toBlocking().last();
        BundleProvider.clearActiveBundleCache();

        SingleInstallActivity installer = StandIns.screen(SingleInstallActivity.class, new Intent());
        AlertDialog required = standIns.dialog(installer, "UpdateRequiredDialog");
        // Back leaves it up: a button must be chosen
        required.onBackPressed();
        assertTrue(required.isShowing());
        required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(ManualViewerActivity.class.getName(), standIns.nextScreen().getComponent().getClassName());
        assertFalse(new ContentDatabaseHelper(standIns.app, bundle.getContentDbName()).hasVersionMismatch());
    }
}

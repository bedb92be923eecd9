/*
 * Follows the app's path from its manual menu to the PDF viewer. It installs a sample manual and
 * copies the sample PDF to where the files row says, then opens the manual screen and its main
 * menu and clicks the PDF row. The intent that click starts is handed back to the manual screen as
 * a new intent, and the viewer is built from the intent that screen then starts. Finally the
 * viewer is checked for its title, its page count and a horizontal page move.
 */
package com.pspdfkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.events.Commands;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.testing.SampleManual;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PSPDFActivityTest {

    /** The manual's PDF menu row opens the downloaded file in the viewer, which shows and pages it. */
    @Test
    public void pdfMenuRowOpensTheManualsPdfInTheViewerThatPagesHorizontally() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final LapBundle bundle = SampleManual.install(context, "aster-en");
        // Where the files row's path says, as the download leaves it.
        final File pdf = new File(bundle.getInstallationPath(), "files/printed-manual.pdf");
        // The parent folder may not exist yet, and Files.copy without a replace option throws if
        // the target already exists, so the copy needs a fresh install folder.
        pdf.getParentFile().mkdirs();
        Files.copy(ViewerScreen.SAMPLE_PDF.toPath(), pdf.toPath());

        final ActivityController<ManualViewerActivity> controller = Robolectric.buildActivity(ManualViewerActivity.class).setup();
        SampleManual.drain();
        final ManualViewerActivity manual = controller.get();
        // The main menu list is read only after the home item has been selected.
        manual.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        SampleManual.drain();
        final ListView menu = manual.findViewById(R.id.lap_main_menu_list_view);
        int row = 0;
        // Each row is rendered through the adapter to read its title; the loop has no bound, so it
        // relies on the row being present.
        while (!"Printed manual (PDF)".equals(((TextView) menu.getAdapter().getView(row, null, menu).findViewById(R.id.lap_menu_title)).getText().toString())) {
            row++;
        }
        menu.performItemClick(null, row, menu.getItemIdAtPosition(row));
        SampleManual.drain();
        // The row asks the manual screen to load the file; the screen reads the files row and calls the viewer.
        controller.newIntent(shadowOf(manual).getNextStartedActivity());
        SampleManual.drain();
        final Intent viewer = shadowOf(manual).getNextStartedActivity();
        // The next started activity must be the viewer class itself, not another app screen.
        assertEquals(PSPDFActivity.class.getName(), viewer.getComponent().getClassName());

        final ViewerScreen screen = new ViewerScreen(viewer);
        assertEquals("Printed manual", screen.activity.getTitle().toString());
        final DocumentView documentView = screen.documentView;
        assertTrue(documentView.getChildAt(0) instanceof PageLayout);
        // The sample has 3 pages, and the viewer opens on index 0.
        assertEquals(3, documentView.getPageCount());
        assertEquals(0, screen.page());

        // A jump to the next page, as a link or the outline makes it.
        documentView.getEventBus().post(new Commands.ShowPage(1, true));
        // await idles until the second page's layout exists, since it is laid out only after the
        // jump.
        final PageLayout second = screen.await(() -> documentView.getPageLayout(1));
        assertEquals(1, screen.page());
        // The second page must lie wholly within the visible horizontal window, from scrollX to
        // scrollX plus the view width, which shows the viewer scrolled sideways to it.
        assertTrue(second.getLeft() >= documentView.getScrollX() && second.getRight() <= documentView.getScrollX() + documentView.getWidth());
    }
}

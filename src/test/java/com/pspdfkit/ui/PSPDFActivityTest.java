package com.pspdfkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pspdfkit.events.Commands;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.valvifen.android.lap.helper.PSPDFKitInitHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSPDFActivityTest {

    /** The app's PDF path: the helper's reflective calls start the viewer, which shows and pages the document. */
    @Test
    public void helperOpensPdfInViewerThatPagesHorizontally() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File pdf = new File(app.getCacheDir(), "manual.pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(pdf);
        }
        final Uri uri = Uri.fromFile(pdf);

        // The calls ManualViewerActivity makes for a PDF row.
        assertTrue(PSPDFKitInitHelper.isOpenableUri(app, uri));
        final Object builder = PSPDFKitInitHelper.getBuilder(app);
        PSPDFKitInitHelper.disableAnnotations(builder, app);
        PSPDFKitInitHelper.setScrollDirection(builder, "HORIZONTAL");
        PSPDFKitInitHelper.enableOutline(builder);
        PSPDFKitInitHelper.enableSearch(builder);
        PSPDFKitInitHelper.hideThumbnailBar(builder);
        PSPDFKitInitHelper.setTitle(builder, "Owner's manual");
        PSPDFKitInitHelper.showDocument(app, uri, PSPDFKitInitHelper.getActivityConfiguration(builder));

        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PSPDFActivity.class.getName(), started.getComponent().getClassName());

        final PSPDFActivity activity = Robolectric.buildActivity(PSPDFActivity.class, started).setup().get();
        final DocumentView documentView = awaitNonNull(() -> findDocumentView(activity.getWindow().getDecorView()));
        awaitNonNull(() -> documentView.getChildCount() > 0 ? documentView : null);

        assertEquals("Owner's manual", activity.getTitle().toString());
        assertTrue(documentView.getChildAt(0) instanceof PageLayout);
        assertEquals(0, activity.getImpl().getPage());

        // A jump to the next page, as a link or the outline makes it.
        documentView.getEventBus().post(new Commands.ShowPage(1, true));
        final PageLayout second = awaitNonNull(() -> documentView.getPageLayout(1));
        assertEquals(1, activity.getImpl().getPage());
        assertTrue(second.getLeft() >= documentView.getScrollX() && second.getRight() <= documentView.getScrollX() + documentView.getWidth());
    }

    /** Runs the main looper until the value appears; documents load and render on background threads. */
    private static <T> T awaitNonNull(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            final T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static DocumentView findDocumentView(View view) {
        if (view instanceof DocumentView) {
            return (DocumentView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final DocumentView found = findDocumentView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

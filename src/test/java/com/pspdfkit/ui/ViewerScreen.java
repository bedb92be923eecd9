package com.pspdfkit.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.PageLayout;
import com.valvifen.android.lap.helper.PSPDFKitInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The viewer's screen on the sample PDF of the server's catalogue (3 pages, an outline of 3
 * entries, text, links): started with the configuration the app builds, its document view laid
 * out; taps land on points of the page given in PDF coordinates.
 */
final class ViewerScreen {

    static final File SAMPLE_PDF = new File("stubs/server/catalogue/files/printed-manual.pdf");

    final PSPDFActivity activity;
    final DocumentView documentView;

    /** The intent the app's PDF row makes for the sample, through the app's helper. */
    static Intent appIntent() throws Exception {
        return appIntent(true);
    }

    /** The app's configuration, optionally leaving the thumbnail bar as the configuration's default (shown). */
    static Intent appIntent(boolean hideThumbnailBar) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Object builder = PSPDFKitInitHelper.getBuilder(app);
        PSPDFKitInitHelper.disableAnnotations(builder, app);
        PSPDFKitInitHelper.setScrollDirection(builder, "HORIZONTAL");
        PSPDFKitInitHelper.enableOutline(builder);
        PSPDFKitInitHelper.enableSearch(builder);
        if (hideThumbnailBar) {
            PSPDFKitInitHelper.hideThumbnailBar(builder);
        }
        PSPDFKitInitHelper.setTitle(builder, "Printed manual");
        PSPDFKitInitHelper.showDocument(app, Uri.fromFile(SAMPLE_PDF.getAbsoluteFile()), PSPDFKitInitHelper.getActivityConfiguration(builder));
        return shadowOf(app).getNextStartedActivity();
    }

    ViewerScreen(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(PSPDFActivity.class, intent).setup().get();
        documentView = await(() -> find(activity.getWindow().getDecorView(), DocumentView.class));
        await(() -> documentView.getChildCount() > 0 && documentView.getPageLayout(page()) != null ? documentView : null);
    }

    int page() {
        return activity.getImpl().getPage();
    }

    /** A single tap at the point of the current page, in PDF coordinates (origin bottom left). */
    void tap(float pdfX, float pdfY) throws Exception {
        final PageLayout layout = documentView.getPageLayout(page());
        final float[] point = {pdfX, pdfY};
        layout.transformMatrix(null).mapPoints(point);
        final float x = point[0] + layout.getLeft() - documentView.getScrollX();
        final float y = point[1] + layout.getTop() - documentView.getScrollY();
        final long time = SystemClock.uptimeMillis();
        documentView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        documentView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the main looper a while: taps are confirmed and posts run. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the value appears; documents load and render on background threads. */
    <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            final T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

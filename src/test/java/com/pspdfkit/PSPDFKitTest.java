/*
 * Checks that the app's helper refuses to open a file URI that cannot hold a PDF: first one whose
 * file does not exist, then one that exists with a .pdf name but HTML bytes.
 */
package com.pspdfkit;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.net.Uri;

import com.valvifen.android.lap.helper.PSPDFKitInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PSPDFKitTest {

    /** The app asks before opening a PDF row: a missing file or one that holds no PDF is refused. */
    @Test
    public void missingOrNonPdfFileIsNotOpenable() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Nothing has written this file, so the URI points at no file at all.
        assertFalse(PSPDFKitInitHelper.isOpenableUri(app, Uri.fromFile(new File(app.getCacheDir(), "missing.pdf"))));

        final File html = new File(app.getCacheDir(), "topic.pdf");
        // The name ends in .pdf but the bytes are HTML, so only the content can make the helper
        // refuse it.
        try (FileOutputStream out = new FileOutputStream(html)) {
            out.write("<html></html>".getBytes("UTF-8"));
        }
        assertFalse(PSPDFKitInitHelper.isOpenableUri(app, Uri.fromFile(html)));
    }
}

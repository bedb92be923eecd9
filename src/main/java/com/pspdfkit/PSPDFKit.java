package com.pspdfkit;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Entry point of the viewer library.
 */
public final class PSPDFKit {

    private PSPDFKit() {
    }

    /**
     * Whether the URI can be read and holds a PDF (its data starts with the PDF header).
     */
    public static boolean isOpenableUri(Context context, Uri uri) {
        final byte[] header = new byte[5];
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in != null && in.read(header) == header.length && Arrays.equals(header, "%PDF-".getBytes("US-ASCII"));
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}

/*
 * Builds a two-layer transition from a placeholder, or a transparent colour when none is given, to
 * a bitmap of the rendered page, and starts it at once.
 */
package com.pspdfkit.framework.views.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * Shows a rendered page bitmap over its placeholder, fading it in when asked to.
 */
public final class CrossFadeDrawable extends TransitionDrawable {
    private static final int FADE_DURATION = 200;

    public CrossFadeDrawable(Context context, Bitmap bitmap, Drawable placeholder, boolean crossFade) {
        super(new Drawable[] {
                placeholder != null ? placeholder : new ColorDrawable(Color.TRANSPARENT),
                new BitmapDrawable(context.getResources(), bitmap) });
        // With cross-fading on, the placeholder fades out while the bitmap fades in, rather than
        // staying beneath it.
        setCrossFadeEnabled(true);
        // A duration of 0 ms jumps straight to the bitmap.
        startTransition(crossFade ? FADE_DURATION : 0);
    }
}

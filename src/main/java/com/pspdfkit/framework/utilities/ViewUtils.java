package com.pspdfkit.framework.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public final class ViewUtils {
    public static Rect expandRect(Context context, RectF rect) {
        // 10dp of slack on every side, e.g. 20px at a density of 2.0.
        int padding = dpToPx(context, 10);
        Rect newRect = new Rect();
        // Rounds outward so the padded rect always fully contains the float rect before padding is
        // added.
        rect.roundOut(newRect);
        newRect.left -= padding;
        newRect.right += padding;
        newRect.top -= padding;
        newRect.bottom += padding;
        return newRect;
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        // The cast truncates, e.g. 10dp at density 1.5 is 15px, and 3dp at 0.75 is 2px (2.25
        // truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Makes this view use LTR layout.
     */
    public static void setLayoutDirectionLtr(View view) {
        // Layout direction exists only from API 17; below that the call is skipped and nothing
        // changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Wrapper for a functionality that was deprecated in API 16.
     */
    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListenerCompat(ViewTreeObserver viewTreeObserver, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        // The renamed method is only available from API 16, so older devices use the deprecated
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            viewTreeObserver.removeGlobalOnLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * Crossfades to the new background.
     *
     * @param targetView The view that should get the new background.
     * @param newBg      The new background to smoothly fade to.
     */
    public static void crossfadeBackground(View targetView, Drawable newBg) {
        // Get the old background or use a transparent color if none is available.
        Drawable oldBg = targetView.getBackground();
        if (oldBg == null) {
            // TransitionDrawable needs a non-null first layer, so a view with no background fades
            // from transparent.
            oldBg = new ColorDrawable(Color.TRANSPARENT);
        }

        // Use an intermediate crossfade drawable to provide the transition from the old background
        // to the new one and run a transition animation when it's in place.
        Drawable[] transitionDrawables = new Drawable[]{oldBg, newBg};
        TransitionDrawable transitionDrawable = new TransitionDrawable(transitionDrawables);

        // Set the new crossfading drawable.
        transitionDrawable.startTransition(250);
        setBackgroundCompat(targetView, transitionDrawable);
    }

    public static GradientDrawable createGradientDrawable(GradientDrawable.Orientation orientation) {
        // Goes from a translucent dark grey to fully transparent, which suits shadow-style edges.
        return new GradientDrawable(orientation, new int[]{Color.argb(70, 80, 80, 80), Color.TRANSPARENT});
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Return a Tinted drawable.
     *
     * @param context           The context
     * @param drawableId        The drawable id.
     * @param drawableTintColor The drawable tint color.
     * @return Tinted drawable.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, @ColorInt int drawableTintColor) {
        // mutate() keeps the tint from reaching other users of the same cached drawable;
        // getDrawable returning null here throws.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId).mutate();
        return tintDrawable(drawable, drawableTintColor);

    }

    /**
     * Wrapper around the {@link DrawableCompat} class for tinting the drawable.
     */
    public static Drawable tintDrawable(Drawable drawable, int drawableTintColor) {
        // First wrap the drawable with DrawableCompat then call the setTint method.
        Drawable wrapped = DrawableCompat.wrap(drawable);
        // Tints the wrapper, so callers must use the returned drawable, not the one they passed
        // in.
        DrawableCompat.setTint(wrapped, drawableTintColor);
        return wrapped;
    }

    /**
     * Calls {@link View#postInvalidate()} or, depending on the Android version, {@link ViewCompat#postInvalidateOnAnimation(View)}.
     *
     * @param view The view that should be invalidated.
     */
    public static void postInvalidateCompat(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.postInvalidateOnAnimation(view);
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Check whether two points are near each other.
     */
    public static boolean isWithinTouchSlop(Context context, int x1, int y1, int x2, int y2) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Euclidean distance in pixels, e.g. (0,0) to (3,4) is 5.
        final double distance = Math.sqrt(Math.pow(y2 - y1, 2.0) + Math.pow(x2 - x1, 2.0));
        // Strictly less, so a distance exactly equal to the slop counts as outside.
        return distance < configuration.getScaledTouchSlop();
    }


}

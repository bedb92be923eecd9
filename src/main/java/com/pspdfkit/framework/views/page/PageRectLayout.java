/*
 * Lays out child views at rects given in PDF page coordinates, using a matrix that the subclass
 * supplies through transformMatrix. Before children are measured, the matrix is refreshed into
 * pageMatrix. Each child with PageRectLayoutParams is measured to its content size or to its page
 * rect projected onto the screen, and onLayout then centres it on that screen rect. Children in
 * AUTO mode have their screen rect recomputed from the matrix on every pass. Any other mode uses
 * whatever screen rect the PageRect already holds.
 */
package com.pspdfkit.framework.views.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pspdfkit.utils.PageRect;
import com.pspdfkit.utils.Size;

/**
 * ViewGroup that lays out its children according to the {@link PageRectLayoutParams#pageRect} specified on their {@link LayoutParams}. Children without
 * {@link PageRectLayoutParams} as LayoutParams are laid out at the origin with their measured size.
 */
public abstract class PageRectLayout extends ViewGroup {
    /**
     * Refreshed only in measureChildren and read by measureChild and onLayout. onLayout calls
     * measureChildren itself, so both always see the current transform.
     */
    private final Matrix pageMatrix = new Matrix();

    public PageRectLayout(final Context context) {
        this(context, null);
    }

    public PageRectLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageRectLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageRectLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Implementation must update the matrix so that it maps PDF coordinates to screen points relative to this ViewGroups origin.
     */
    public abstract Matrix transformMatrix(Matrix out);

    public abstract RectF getPDFRect();

    @Override
    protected void measureChildren(final int widthMeasureSpec, final int heightMeasureSpec) {
        transformMatrix(pageMatrix);
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * When contentSize is set, the child is measured to exactly that size. Otherwise it is
     * measured to its screen rect's size, truncated to whole pixels. A non-negative size passed to
     * getChildMeasureSpec yields an EXACTLY spec, whatever the parent allows. Children without
     * page-rect params get the default measurement.
     */
    @Override
    protected void measureChild(final View child, final int parentWidthMeasureSpec, final int parentHeightMeasureSpec) {

        final LayoutParams layoutParams = child.getLayoutParams();
        if (layoutParams instanceof PageRectLayoutParams) {
            final PageRectLayoutParams pageRectLayoutParams = (PageRectLayoutParams) layoutParams;
            final PageRect pageRect = pageRectLayoutParams.pageRect;

            int width, height;

            if (pageRectLayoutParams.contentSize != null) {
                width = (int) pageRectLayoutParams.contentSize.width;
                height = (int) pageRectLayoutParams.contentSize.height;
            } else {
                if (pageRectLayoutParams.displayMode == PageRectLayoutParams.DisplayMode.AUTO) {
                    // Only AUTO rects are re-projected here; other modes keep their current screen
                    // rect.
                    pageRect.updateDisplay(pageMatrix);
                }
                width = (int) pageRect.getScreenRect().width();
                height = (int) pageRect.getScreenRect().height();
            }

            child.measure(
                    getChildMeasureSpec(parentWidthMeasureSpec, 0, width),
                    getChildMeasureSpec(parentHeightMeasureSpec, 0, height)
            );
        } else {
            super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // This call measures the children using the current transformation matrix.
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final ViewGroup.LayoutParams params = child.getLayoutParams();

            int childLeft, childTop, childRight, childBottom;
            if (params instanceof PageRectLayoutParams) {
                final PageRectLayoutParams pageRectParams = (PageRectLayoutParams) params;

                // The re-projection is repeated here because measureChild skips it when
                // contentSize is set, and a content-sized child must still be centred on the
                // current projection.
                if (pageRectParams.displayMode == PageRectLayoutParams.DisplayMode.AUTO) {
                    ((PageRectLayoutParams) params).pageRect.updateDisplay(pageMatrix);
                }

                final RectF screenRect = ((PageRectLayoutParams) params).pageRect.getScreenRect();

                // Each child is centred on its screen rect and laid out at its full measured size.
                final int centerX = (int) screenRect.centerX();
                final int centerY = (int) screenRect.centerY();

                final int halfMeasuredWidth = child.getMeasuredWidth() / 2;
                final int halfMeasuredHeight = child.getMeasuredHeight() / 2;

                // For a screen rect centred at (150, 80) and a child measured 40 by 20, this gives
                // left 130, top 70, right 170 and bottom 90. An odd width such as 41 halves to 20,
                // so right becomes 171.
                childLeft = centerX - halfMeasuredWidth;
                childTop = centerY - halfMeasuredHeight;
                childRight = childLeft + child.getMeasuredWidth();
                childBottom = childTop + child.getMeasuredHeight();
            } else {
                childLeft = childTop = 0;
                childRight = child.getMeasuredWidth();
                childBottom = child.getMeasuredHeight();
            }
            child.layout(childLeft, childTop, childRight, childBottom);
        }
    }

    /**
     * pageRect holds the child's position in page coordinates together with its screen projection.
     * contentSize, when set, replaces the projected size while the child stays centred on the
     * rect. The WRAP_CONTENT width and height aren't read by this layout's own measuring.
     */
    public static final class PageRectLayoutParams extends ViewGroup.LayoutParams {
        public final PageRect pageRect;
        /**
         * Nothing checks this value: AUTO re-projects on every pass, and any other value leaves
         * the screen rect as it is.
         */
        public int displayMode;

        public Size contentSize;

        /**
         * Set {@link DisplayMode#FIXED} if you do not want this object to change its position as the user zooms and pans.
         */

        @SuppressWarnings("WeakerAccess")
        public static final class DisplayMode {
            public static final int AUTO = 1;
            public static final int FIXED = 2;
            private static final int[] VALUES = new int[] { AUTO, FIXED };
        }

        private PageRectLayoutParams(final PageRect pageRect, final int displayMode) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.pageRect = pageRect;
            this.displayMode = displayMode;
        }

        /**
         * Wraps the given page-coordinate rect in a new PageRect.
         */
        public PageRectLayoutParams(final RectF pageRect, final int displayMode) {
            this(new PageRect(pageRect), displayMode);
        }

        /**
         * Uses an empty PageRect in AUTO mode.
         */
        public PageRectLayoutParams() {
            this(new PageRect(), DisplayMode.AUTO);
        }
    }
}

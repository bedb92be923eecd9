package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapSizes;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.CrossFadeDrawable;
import com.pspdfkit.framework.views.drawables.PaperDrawable;
import com.pspdfkit.listeners.OnVisibilityChangedListener;
import com.pspdfkit.listeners.OnVisibilityChangedListenerManager;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * This view displays a grid of thumbnails of all the pages in the document.
 * Clicking a thumbnail posts a {@link Commands.ShowPage} command for that page.
 */
public class PSPDFThumbnailGrid extends GridView implements PSPDFViews.PSPDFView {

    /** Minimum width of a thumbnail. */
    private static final int MIN_THUMBNAIL_WIDTH_DP = 100;

    private static final String LOG_TAG = "PSPDFKit.ThumbnailGrid";

    private static final int THUMBNAILS_PORTRAIT = 3;
    private static final int THUMBNAILS_LANDSCAPE = 5;
    private static final float MIN_THUMBNAIL_SPACING_DP = 12;

    /** Listeners notified when the grid is shown or hidden. */
    private final OnVisibilityChangedListenerManager listeners = new OnVisibilityChangedListenerManager();

    private ThumbnailGridAdapter adapter;

    private EventBus eventBus;

    private boolean isDisplayed;

    private int columnWidth;

    /**
     * Padding requested from outside. The padding actually applied to the view adds the grid spacing
     * at the top and at the bottom.
     */
    private Rect externalPadding = new Rect();

    /** The space in between each thumbnail. */
    private int thumbnailGridSpacing;

    /** LayoutInflater the adapter uses to inflate the views with. */
    private final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    /** Theme configuration that controls the UI (color, style, ...) of this view. */
    private ThumbnailGridThemeConfiguration themeConfig;

    /**
     * @see GridView#GridView(Context)
     */
    public PSPDFThumbnailGrid(Context context) {
        this(context, null);
    }

    /**
     * @see GridView#GridView(Context, AttributeSet)
     */
    public PSPDFThumbnailGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see GridView#GridView(Context, AttributeSet, int)
     */
    public PSPDFThumbnailGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    /**
     * @see GridView#GridView(Context, AttributeSet, int, int)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PSPDFThumbnailGrid(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTheme(context);
    }

    private void applyTheme(Context context) {
        // If no attributes for the theme was set, we instantiate a default config.
        if (themeConfig == null) {
            // The constructors call this before any configuration can be set, so a default one is
            // built here.
            themeConfig = new ThumbnailGridThemeConfiguration.Builder(context).build();
        }

        setBackgroundColor(themeConfig.getBackgroundColor());

        // Set the default values of the grid.
        Resources res = context.getResources();
        final float dpScale = res.getDisplayMetrics().density;

        final float screenWidthDp = res.getConfiguration().screenWidthDp;
        final int numberOfThumbnails = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? THUMBNAILS_PORTRAIT : THUMBNAILS_LANDSCAPE;

        // Calculate the ideal width of a thumbnail in dp value.
        float columnWidthDp = Math.max(getThumbnailWidthDp(screenWidthDp, numberOfThumbnails), MIN_THUMBNAIL_WIDTH_DP);
        columnWidth = (int) (columnWidthDp * dpScale);

        setColumnWidth(columnWidth);
        setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        setNumColumns(GridView.AUTO_FIT);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On older versions pass a copy of the insets instead of the original object.
            insets = new Rect(insets);
        }
        // On older versions the insets are copied, so changes the superclass makes do not reach
        // the caller's Rect.
        super.fitSystemWindows(insets);
        // Records the padding the system applied as the outside padding, so it is kept when the
        // spacing is added later.
        externalPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Returning false leaves the insets unconsumed, so other views still receive them.
        return false;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The grid spacing is added above the first and below the last row, and is zero until the
        // first layout after show() has measured it.
        super.setPadding(left, top + thumbnailGridSpacing, right, bottom + thumbnailGridSpacing);
        // This override already runs while the superclass constructor is setting the initial
        // padding, before field initializers run, so externalPadding can still be null here.
        if (externalPadding == null) {
            externalPadding = new Rect();
        }
        // The caller's values are stored without the spacing, so calling setPadding again later
        // does not add the spacing twice.
        externalPadding.set(left, top, right, bottom);
    }

    @Override
    public void show() {
        if (isDisplayed)
            return;

        this.isDisplayed = true;
        listeners.onShow(this);

        setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Read the actual grid spacing once the layout has been done.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener right away makes this run only once, for the first
                    // layout after show().
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Set the actual spacing.
                    thumbnailGridSpacing = getHorizontalSpacing();
                    setVerticalSpacing(thumbnailGridSpacing);
                    // Reapplies the outside padding so that the newly measured spacing is added at
                    // the top and the bottom.
                    setPadding(externalPadding.left, externalPadding.top, externalPadding.right, externalPadding.bottom);
                }
            });
        } else {
            // Just set the vertical spacing property.
            setVerticalSpacing((int) (MIN_THUMBNAIL_SPACING_DP * getResources().getDisplayMetrics().density));
        }

        setVisibility(View.VISIBLE);
        animate().alpha(1f);
    }

    @Override
    public void hide() {
        if (!isDisplayed)
            return;
        this.isDisplayed = false;
        listeners.onHide(this);
        animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If show() is called while the fade-out is still running, the grid stays visible
                // and keeps its adapter.
                if (isDisplayed) return;
                super.onAnimationEnd(animation);
                setVisibility(View.INVISIBLE);
                // Clears the listener so that a later alpha animation started by show() does not
                // hide the view when it ends.
                animate().setListener(null);
                // The adapter is attached only while the grid is displayed, so no thumbnails are
                // rendered while it is hidden.
                setAdapter(null);
            }
        });
    }

    @Override
    public boolean isDisplayed() {
        return isDisplayed;
    }

    @Override
    public void setDocument(PSPDFDocument document, PSPDFConfiguration configuration, EventBus eventBus) {
        this.eventBus = eventBus;
        if (document != null) {
            // The application context is kept, so the adapter does not hold on to the hosting
            // activity.
            adapter = new ThumbnailGridAdapter(getContext().getApplicationContext(), document, configuration);
            // A document set while the grid is hidden is attached only by the next show().
            if (isDisplayed)
                setAdapter(adapter);
        } else {
            this.adapter = null;
            setAdapter(null);
        }
    }

    /**
     * Set the theme configuration that should be used for the grid view.
     */
    public void setThemeConfiguration(ThumbnailGridThemeConfiguration themeConfig) {
        this.themeConfig = themeConfig;
        applyTheme(getContext());
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Show the clicked page.
        eventBus.post(new Commands.ShowPage(position, true));
        return super.performItemClick(view, position, id);
    }


    @Override
    public void clearDocument() {
        // hide() removes the adapter only after the fade ends; the adapter is also removed here
        // right away so no more pages are rendered.
        hide();
        // Clear the adapter.
        this.adapter = null;
        setAdapter(null);
        eventBus = null;
    }

    @Override
    public PSPDFViews.Type getPSPDFViewType() {
        return PSPDFViews.Type.VIEW_THUMBNAIL_GRID;
    }

    @Override
    public void addOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.addOnVisibilityChangedListener(listener);
    }

    @Override
    public void removeOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.removeOnVisibilityChangedListener(listener);
    }

    // Helper functions.

    /**
     * Calculates the width of a thumbnail so that the given amount of thumbnails fits into the screen width,
     * leaving {@link #MIN_THUMBNAIL_SPACING_DP} of space around each of them.
     *
     * @param screenWidthDp       Width of the screen that will be used to display the thumbnails, in dp.
     * @param numberOfThumbnails  Amount of thumbnails that should be shown on screen.
     * @return float              Thumbnail width, in dp.
     */
    private float getThumbnailWidthDp(float screenWidthDp, int numberOfThumbnails) {
        // Leaves one gap more than there are thumbnails. For example, 360 dp with 3 thumbnails
        // gives (360 - 4 * 12) / 3 = 104 dp.
        return (screenWidthDp - (numberOfThumbnails + 1) * MIN_THUMBNAIL_SPACING_DP) / (float) numberOfThumbnails;
    }

    /** DataAdapter for the thumbnails in the grid view. */
    class ThumbnailGridAdapter extends BaseAdapter {

        /** Base context, used for creating drawables and loading strings. */
        private final Context context;

        private final PSPDFDocument document;

        /** The color which will be set as background, e.g. white. */
        private final int paperColor;
        /** If true, invert the colors of the page image. */
        private final boolean invertColors;
        /** If true, convert the page image to grayscale. */
        private final boolean toGrayscale;

        public ThumbnailGridAdapter(Context context, PSPDFDocument document, PSPDFConfiguration configuration) {
            this.context = context;
            this.document = document;
            this.paperColor = configuration.getBackgroundColor();
            this.invertColors = configuration.isInvertColors();
            this.toGrayscale = configuration.isToGrayscale();
        }

        @Override
        public int getCount() {
            return document.getPageCount();
        }

        @Override
        public Object getItem(int i) {
            // Items are identified only by their page index; the same index is used as the item id
            // and as the page in the ShowPage command.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ThumbnailGridHolder holder;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.pspdf__grid_thumbnail, parent, false);
                holder = new ThumbnailGridHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ThumbnailGridHolder) convertView.getTag();
                holder.clearHighlight();
            }
            // Show the page label.
            holder.unsubscribe();
            holder.pageLabel.setText(document.getPageLabel(position, true));

            // Get thumbnail image dimensions.
            PageSize pageSizeDp = document.getInternal().getPageSize(position);
            // A page with zero width or height would cause a division by zero in the fitting step
            // below, so a white placeholder is shown and no render is started.
            if (pageSizeDp.getWidth() == 0 || pageSizeDp.getHeight() == 0) {
                // In case we have an invalid page size we return a placeholder and skip the render.
                holder.thumbnailView.setImageDrawable(new ColorDrawable(Color.WHITE));
                return convertView;
            }


            int w = columnWidth;
            // The cell is always 1.4 times as tall as it is wide. A 300 px column gives a 420 px
            // cell.
            int h = (int) (columnWidth * 1.4f); // Constant ratio of 70:50 of portrait pages - not perfect, but works quite ok.

            int absoluteRealW = w;
            int absoluteRealH = h;

            // Fit the page into the cell while keeping its aspect ratio.
            if ((float) absoluteRealH / pageSizeDp.getHeight() < (float) absoluteRealW / pageSizeDp.getWidth()) {
                absoluteRealW = (int)(((double) absoluteRealH / pageSizeDp.getHeight()) * pageSizeDp.getWidth());
            } else {
                absoluteRealH = (int)(((double) absoluteRealW / pageSizeDp.getWidth()) * pageSizeDp.getHeight());
            }

            // The fitted height is needed to calculate the inset of the page label.
            final int originalAbsoluteRealH = absoluteRealH;


            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.thumbnailView.getLayoutParams();
            if (marginLayoutParams.width != absoluteRealW || marginLayoutParams.height != absoluteRealH) {
                marginLayoutParams.width = columnWidth;
                marginLayoutParams.height = h;
                holder.thumbnailView.setLayoutParams(marginLayoutParams);
            }

            // Show a paper placeholder until the page has been rendered.
            final PaperDrawable paper = new PaperDrawable(invertColors ? paperColor ^ 0xFFFFFF : paperColor, pageSizeDp.getWidth(), pageSizeDp.getHeight());

            holder.thumbnailView.setImageDrawable(paper);
            holder.thumbnailView.setContentDescription(context.getString(R.string.pspdf__search_results_page, position + 1));

            // Remember which page this view shows.
            holder.thumbnailView.setTag(position);

            // Place the page label at the bottom edge of the page image.
            ViewGroup.MarginLayoutParams labelMarginLayoutParams = (ViewGroup.MarginLayoutParams) holder.pageLabel.getLayoutParams();
            // The fitted image is centered vertically in the cell, so the label is lifted by half
            // the empty height plus 6 dp. With the numbers above that is (420 - 400) / 2 = 10 px
            // plus 6 dp.
            labelMarginLayoutParams.setMargins(0, 0, 0, (int) ((h - originalAbsoluteRealH) / 2f + ViewUtils.dpToPx(getContext(), 6)));

            final long startTime = SystemClock.uptimeMillis();
            final Drawable placeholderDrawable = holder.thumbnailView.getDrawable();

            // The holder's bitmap is reused where the size allows, so a new bitmap is not created
            // on every bind.
            holder.pageBitmap = BitmapSizes.getOrCreateBitmap(holder.pageBitmap, absoluteRealW, absoluteRealH);

            holder.subscription = PageRenderer.renderPageDefault(context, document.getInternal(), position, holder.pageBitmap, paperColor, invertColors, toGrayscale)
                    .map(new Func1<Bitmap, CrossFadeDrawable>() {
                        @Override
                        public CrossFadeDrawable call(Bitmap bitmap) {
                            // A render that finishes within 200 ms appears without a fade, so fast
                            // results do not flicker through the placeholder.
                            final boolean crossfade = SystemClock.uptimeMillis() - startTime > 200;
                            // The mapping runs before observeOn, so it does not run on the main
                            // thread; only onNext runs there.
                            return new CrossFadeDrawable(context, bitmap, placeholderDrawable, crossfade);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<CrossFadeDrawable>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Rendering errors are ignored, the placeholder stays visible.
                        }

                        @Override
                        public void onNext(CrossFadeDrawable crossFadeDrawable) {
                            // The view may have been recycled for another page before this result
                            // arrived; a stale bitmap is dropped.
                            if (((Integer)holder.thumbnailView.getTag()) == position) {
                                holder.thumbnailView.setImageDrawable(crossFadeDrawable);
                            }
                        }
                    });

            return convertView;
        }

        /** Holds a single view of the thumbnail grid. */
        class ThumbnailGridHolder {

            Subscription subscription;

            final ImageView thumbnailView;
            final TextView pageLabel;

            /** Bitmap reused for rendering the page image. */
            public Bitmap pageBitmap;

            private ThumbnailGridHolder(View v) {
                thumbnailView = (ImageView)v.findViewById(R.id.pspdf__thumbnail_image);
                // The holder caches these lookups, so a recycled view does not search its layout
                // again.
                pageLabel = (TextView)v.findViewById(R.id.pspdf__thumbnail_page_label);
            }

            public void clearHighlight() {
                thumbnailView.clearColorFilter();
            }

            public void unsubscribe() {
                if(subscription != null) {
                    // The subscription is set to null so that a second call does nothing.
                    subscription.unsubscribe();
                    subscription = null;
                }
            }

        }
    }

}

package com.pspdfkit.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.PageSize;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.utilities.BitmapSizes;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.framework.views.drawables.CrossFadeDrawable;
import com.pspdfkit.framework.views.drawables.PlaceholderDrawable;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Provides an overview of all pages in the currently displayed document.
 */
public class PSPDFThumbnailBar extends ViewGroup implements PSPDFViews.PSPDFView {
    private static final String LOG_TAG = "PSPDFKit.ThumbnailBar";

    /**
     * Spacing in dp between the view and the thumbnails.
     */
    private static final int VIEW_PADDING_DP = 8;

    /**
     * Spacing in dp between single thumbnails.
     */
    private static final int THUMBNAIL_PADDING_DP = 4;

    /**
     * The target maximum page count of thumbnails which are shown in the view.
     */
    private static final int MAX_THUMBNAIL_COUNT = 25;

    /**
     * The marker for no page.
     */
    private static final int NO_PAGE = -1;

    /**
     * Creates a new PSPDFThumbnailBar instance.
     * @param context The context the PSPDFThumbnailBar will run in, usually an Activity.
     */
    public PSPDFThumbnailBar(Context context) {
        this(context, null);
    }

    /**
     * Creates a new PSPDFThumbnailBar instance.
     * @param context The context the PSPDFThumbnailBar will run in, usually an Activity.
     * @param attrs The attributes of the XML tag that is inflating the PSPDFThumbnailBar.
     */
    public PSPDFThumbnailBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pspdf__thumbnailBarStyle);
    }

    /**
     * Creates a new PSPDFThumbnailBar instance.
     * @param context The context the PSPDFThumbnailBar will run in, usually an Activity.
     * @param attrs The attributes of the XML tag that is inflating the PSPDFThumbnailBar.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies default values for
     * the PSPDFThumbnailBar. Can be 0 to not look for defaults.
     */
    public PSPDFThumbnailBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public PSPDFThumbnailBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Sets the theme configuration for this PSPDFThumbnailBar.
     * @param themeConfig The new theme configuration to be used.
     */
    public void setThemeConfiguration(@NonNull ThumbnailBarThemeConfiguration themeConfig) {
        this.themeConfig = themeConfig;
        applyTheme();
    }

    @Override protected boolean fitSystemWindows(Rect insets) {
        //noinspection deprecation
        super.fitSystemWindows(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new Rect(insets) : insets);
        return false;
    }

    /**
     * Updates the document used to render the thumbnails.
     */
    @UiThread
    @Override
    public void setDocument(@NonNull PSPDFDocument document, @NonNull PSPDFConfiguration configuration, @NonNull EventBus eventBus) {
        // A bar that is GONE keeps no document and registers no event listeners at all.
        if (getVisibility() == View.GONE) {
            return;
        }

        this.document = document;
        this.eventBus = eventBus;
        this.pageColor = configuration.getBackgroundColor();
        this.invertColors = configuration.isInvertColors();
        this.toGrayscale = configuration.isToGrayscale();

        currentlySelectedPage = 0;
        // This handler resets lastTargetedPage once the page really changes, so the next touch on
        // any page posts again.
        if (pageChangedEventSubscription != null) {
            pageChangedEventSubscription.unsubscribe();
        }
        pageChangedEventSubscription = this.eventBus.eventsWithTypeMainThread(Events.OnPageChanged.class).subscribe(new Action1<Events.OnPageChanged>() {
            @Override public void call(Events.OnPageChanged onPageChanged) {
                if (onPageChanged.pageNumber == currentlySelectedPage) {
                    return;
                }
                currentlySelectedPage = onPageChanged.pageNumber;
                lastTargetedPage = NO_PAGE;
                updateCurrentlySelectedPageView(true);
            }
        });

        // Old thumbnails are dropped right away. If the view is not laid out yet, they are rebuilt
        // on the first global layout, which needs a real width.
        removeAllViews();

        if (getWidth() > 0 && getHeight() > 0) {
            // If our view is already layed out, regenerate the thumbnail views now.
            createThumbnailsAfterLayout();
            updateCurrentlySelectedPageView(true);
        } else {
            // Otherwise, wait until the view is layed out.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // The listener removes itself so the thumbnails are built only once per
                    // setDocument call and not on every later layout.
                    ViewUtils.removeGlobalLayoutListenerCompat(getViewTreeObserver(), this);
                    createThumbnailsAfterLayout();
                    updateCurrentlySelectedPageView(true);
                }
            });
        }

        // Subscribe to page update events to keep the thumbnails of the updated page up to date.
        if (pageUpdatedEventSubscription != null) {
            pageUpdatedEventSubscription.unsubscribe();
        }
        pageUpdatedEventSubscription = eventBus.eventsWithTypeMainThread(Events.OnAnnotationUpdated.class)
                .subscribe(new Action1<Events.OnAnnotationUpdated>() {
                    @Override public void call(Events.OnAnnotationUpdated onAnnotationUpdated) {
                        onPageUpdated(onAnnotationUpdated.pageNumber);
                    }
                });
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always fixed to one thumbnail row plus padding. The width spec is passed
        // through without being resolved.
        final int viewHeight = thumbnailHeight + viewPadding * 2 + getPaddingBottom();
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override protected void onSizeChanged(int currentWidth, int currentHeight, int oldSizeWidth, int oldSizeHeight) {
        if (document != null && currentWidth > 0 && currentHeight > 0) {
            createThumbnailsAfterLayout();
            updateCurrentlySelectedPageView(true);
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // If no document is set, we bail early.
        if (document == null) {
            return;
        }

        // The selected-page indicator is always the last child, so it is left out of the count.
        // With no children this gives -1; the padding count is clamped to 0, but requiredWidth can
        // still go negative.
        final int thumbnailCount = getChildCount() - 1; // Child count includes moving thumbnail.
        final int paddingCount = Math.max(thumbnailCount - 1, 0); // One less than the thumbnail count.

        int requiredWidth = (thumbnailWidth * thumbnailCount) + (thumbnailPadding * paddingCount);
        int containerWidth = (right - left) - viewPadding * 2;

        // Center narrow thumbnail bars by moving the start offset.
        final int startOffset = containerWidth / 2 - requiredWidth / 2;

        // Position all static thumbnails.
        int currentPageStartOffset = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View imageView = getChildAt(i);
            if (imageView == currentlySelectedImage) {
                continue;
            }

            final int currentThumbnailOffset = currentPageStartOffset * thumbnailWidth;
            final int currentPaddingOffset = currentPageStartOffset * thumbnailPadding;
            final int left2 = viewPadding + startOffset + currentThumbnailOffset + currentPaddingOffset;
            final int right2 = left2 + thumbnailWidth;
            imageView.layout(left2, viewPadding, right2, viewPadding + thumbnailHeight);
            currentPageStartOffset++;
        }

        // Set currently selected page view to correct position and scale.
        if (currentlySelectedImage != null) {
            // The indicator extends one thumbnailPadding beyond the thumbnail on every side. It is
            // laid out at x=0 and moved into place only by setTranslationX in
            // updateCurrentlySelectedPageView.
            final int offset = viewPadding - thumbnailPadding;
            final int additionalSize = thumbnailPadding * 2;
            currentlySelectedImage.layout(0, offset, thumbnailWidth + additionalSize, offset + thumbnailHeight + additionalSize);
            currentlySelectedImage.getLayoutParams().height = thumbnailHeight + additionalSize;
            currentlySelectedImage.getLayoutParams().width = thumbnailWidth + additionalSize;

            // Render the selected page if its indicator isn't visible yet.
            if (currentlySelectedImage.getVisibility() != View.VISIBLE) {
                updateCurrentlySelectedPageView(true);
            }
        }
    }

    @Override public boolean onInterceptTouchEvent(final MotionEvent event) {
        // The parent is kept from stealing touches, so horizontal drags over the bar keep
        // scrolling pages.
        getParent().requestDisallowInterceptTouchEvent(true);
        return detector.onTouchEvent(event);
    }

    @Override public boolean onTouchEvent(final MotionEvent event) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return detector.onTouchEvent(event);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A fresh composite is created because an unsubscribed CompositeSubscription unsubscribes
        // anything added to it later.
        thumbnailSubscriptions.unsubscribe();
        thumbnailSubscriptions = new CompositeSubscription();
        if (currentlySelectedImageSubscription != null) {
            currentlySelectedImageSubscription.unsubscribe();
        }
    }

    @Override public void clearDocument() {
        document = null;
        eventBus = null;
        removeAllViews();
        if (currentlySelectedImageSubscription != null) {
            currentlySelectedImageSubscription.unsubscribe();
            currentlySelectedImageSubscription = null;
        }
        if (pageUpdatedEventSubscription != null) {
            pageUpdatedEventSubscription.unsubscribe();
            pageUpdatedEventSubscription = null;
        }
        if (pageChangedEventSubscription != null) {
            pageChangedEventSubscription.unsubscribe();
            pageChangedEventSubscription = null;
        }
    }

    @Override public PSPDFViews.Type getPSPDFViewType() {
        return PSPDFViews.Type.VIEW_THUMBNAIL_BAR;
    }

    @Override protected Parcelable onSaveInstanceState() {
        final Parcelable state = super.onSaveInstanceState();
        final SavedState savedState = new SavedState(state);
        savedState.themeConfig = themeConfig;
        return savedState;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        themeConfig = savedState.themeConfig;
        applyTheme();
    }

    @Override public boolean isDisplayed() {
        return false;
    }

    @Override public void show() {
    }

    @Override public void hide() {
    }

    @Override public void addOnVisibilityChangedListener(@NonNull OnVisibilityChangedListener listener) {
    }

    @Override public void removeOnVisibilityChangedListener(@NonNull OnVisibilityChangedListener listener) {
    }

    /**
     * Saves the instance state for a {@link com.pspdfkit.ui.PSPDFThumbnailBar}.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel parcel) {
            super(parcel);
            themeConfig = parcel.readParcelable(ThumbnailBarThemeConfiguration.class.getClassLoader());
        }

        /**
         * The current theme configuration.
         */
        ThumbnailBarThemeConfiguration themeConfig;

        @Override public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(themeConfig, 0);
        }
    }

    /**
     * Select the pages to be shown for the given page count and maximum thumbnail count.
     * @return A List of page numbers to be shown in the thumbnail bar, sorted by page number.
     */
    @NonNull
    static List<Integer> selectThumbnailPages(int pageCount, int maxThumbnailCount) {
        // A width of 0 before layout gives 0 slots. An empty list is returned so no thumbnails are
        // built.
        if (maxThumbnailCount == 0) {
            PDFLog.e(LOG_TAG, "Tried to render thumbnails before layout!");
            return Collections.emptyList();
        }

        if (pageCount == 0) {
            return Collections.emptyList();
        }

        // The slot count is capped at MAX_THUMBNAIL_COUNT no matter how wide the view is.
        final int thumbnailCount = Math.min(maxThumbnailCount, MAX_THUMBNAIL_COUNT);
        List<Integer> pageNumbers = new ArrayList<>(thumbnailCount);

        if (pageCount <= thumbnailCount) {
            // All thumbnails should be shown.
            for (int i = 0; i < pageCount; i++) {
                pageNumbers.add(i);
            }

            return pageNumbers;
        }

        if (thumbnailCount == 1) {
            pageNumbers.add(0);
            return pageNumbers;
        }

        // Spread thumbnailCount - 1 pages evenly over the document, leaving the last slot for the last page.
        final float scale = (float) pageCount / (thumbnailCount - 1);
        for (int i = 0; i < thumbnailCount - 1; i++) {
            // Pages are picked as ceil(i * pageCount / (thumbnailCount - 1)). Example: 100 pages
            // and 5 slots give a scale of 25, so pages 0, 25, 50 and 75 are picked, and page 99 is
            // then appended as the last page.
            pageNumbers.add((int) Math.ceil(i * scale));
        }

        // Add last page if not already in the list.
        int lastPageIndex = pageCount - 1;
        // The spread never reaches pageCount - 1 itself, because i stops at thumbnailCount - 2.
        // This check only stops a duplicate entry, which would break the sorted, binary-searchable
        // order that getThumbnailPosition relies on.
        if (!pageNumbers.contains(lastPageIndex)) {
            pageNumbers.add(lastPageIndex);
        }

        return pageNumbers;
    }

    /**
     * The gesture listener called upon touching the thumbnail bar.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private GestureListener() {
        }

        private boolean scrollToPage(int pageX) {
            // If no document is set, we bail early.
            if (document == null || getChildCount() == 0) {
                return false;
            }

            final int thumbnailCount = getChildCount() - 1; // Child count includes moving thumbnail.
            final int paddingCount = Math.max(thumbnailCount - 1, 0); // One less than the thumbnail count.

            int requiredWidth = (thumbnailWidth * thumbnailCount) + (thumbnailPadding * paddingCount);

            // Center narrow thumbnail bars by moving the start offset.
            final int startOffset = (getWidth() - requiredWidth) / 2;

            final int pageCount = document.getPageCount();
            // A touch maps across the whole document and not just the shown thumbnails, so every
            // page can be reached by dragging even when only a sampled subset is shown.
            final float singleThumbnailWidth = (float) requiredWidth / pageCount;

            // Calculate the current index the user is pressing.
            final int index = (int) Math.min(Math.max(pageX - startOffset, 0) / singleThumbnailWidth, pageCount - 1);

            // Posting is skipped for the current page and for the page already requested. This
            // keeps a drag from flooding the bus with repeated ShowPage commands before
            // OnPageChanged arrives.
            if (index != currentlySelectedPage && index != lastTargetedPage) {
                // Remember the target so the same page isn't requested again while it's being shown.
                lastTargetedPage = index;

                eventBus.post(new Commands.ShowPage(index, true));
            }
            return true;
        }

        @Override public boolean onDown(MotionEvent e) {
            return scrollToPage((int) e.getX());
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            return scrollToPage((int) e2.getX());
        }
    }

    private void init() {
        final Context context = getContext();
        detector = new GestureDetector(context, new GestureListener());

        // Long presses are not handled here.
        detector.setIsLongpressEnabled(false);

        float displayScale = context.getResources().getDisplayMetrics().density;

        thumbnailStrokePaint = new Paint();
        thumbnailStrokePaint.setStyle(Paint.Style.STROKE);
        thumbnailStrokePaint.setStrokeWidth(displayScale);
        thumbnailPadding = (int) (THUMBNAIL_PADDING_DP * displayScale);
        viewPadding = (int) (VIEW_PADDING_DP * displayScale);

        // Enable drawing outside of our view bounds.
        setClipToPadding(false);
        applyTheme();
    }

    /**
     * Applies the defined theme configuration to this view.
     */
    private void applyTheme() {
        if (themeConfig == null) {
            themeConfig = new ThumbnailBarThemeConfiguration.Builder(getContext()).build();
        }

        // The theme can change the thumbnail size, so the indicator render is cancelled instead of
        // being allowed to finish at the old dimensions.
        if (currentlySelectedImageSubscription != null) {
            currentlySelectedImageSubscription.unsubscribe();
            currentlySelectedImageSubscription = null;
        }

        setBackgroundColor(themeConfig.getBackgroundColor());
        thumbnailStrokePaint.setColor(themeConfig.getThumbnailBorderColor());
        thumbnailWidth = themeConfig.getThumbnailWidth();
        thumbnailHeight = themeConfig.getThumbnailHeight();
    }

    /**
     * Creates all thumbnails and the currently selected page indicator thumbnail. This must be called after layout so the actual width
     * is available.
     */
    private void createThumbnailsAfterLayout() {
        if (document == null) {
            return;
        }
        removeAllViewsInLayout();
        thumbnailSubscriptions.unsubscribe();
        thumbnailSubscriptions = new CompositeSubscription();
        // The number of slots that fit is the inner width divided by one thumbnail plus one gap.
        final int thumbnailCount = (getWidth() - viewPadding - viewPadding) / (thumbnailWidth + thumbnailPadding);
        shownThumbnailPages = selectThumbnailPages(document.getPageCount(), thumbnailCount);

        for (Integer pageNumber : shownThumbnailPages) {
            final ImageView thumbnailImageView = new ImageView(getContext());
            ViewUtils.setLayoutDirectionLtr(thumbnailImageView);
            thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            PageSize pageSize = document.getInternal().getPageSize(pageNumber);
            PlaceholderDrawable placeholderDrawable;
            if (invertColors) {
                //noinspection WrongConstant
                placeholderDrawable = new PlaceholderDrawable(pageColor ^ 0x00ffffff, pageSize.getWidth(),
                                                              pageSize.getHeight(), thumbnailStrokePaint);
            } else {
                placeholderDrawable = new PlaceholderDrawable(pageColor, pageSize.getWidth(), pageSize.getHeight(), thumbnailStrokePaint);
            }
            placeholderDrawable.setBounds(0, 0, pageSize.getWidth(), pageSize.getHeight());
            thumbnailImageView.setImageDrawable(placeholderDrawable);
            thumbnailImageView.setContentDescription(getResources().getString(R.string.pspdf__search_results_page, pageNumber + 1));
            // The thumbnails are added in the order of the page list. The indicator is added last,
            // after this loop.
            addViewInLayout(thumbnailImageView, getChildCount(), new LayoutParams(thumbnailWidth, thumbnailHeight), true);

            thumbnailSubscriptions.add(renderThumbnailIntoImageView(thumbnailImageView, pageNumber, true));
        }

        // Add the indicator for the current page.
        currentlySelectedImage = new ImageView(getContext());
        // The indicator stays hidden until updateCurrentlySelectedPageView places it at a valid
        // position.
        currentlySelectedImage.setVisibility(View.INVISIBLE);
        ViewUtils.setLayoutDirectionLtr(currentlySelectedImage);
        currentlySelectedImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        currentlySelectedImage.setImageDrawable(new ColorDrawable(pageColor));
        currentlySelectedImage.setFocusable(false);
        currentlySelectedImage.setFocusableInTouchMode(false);
        addViewInLayout(currentlySelectedImage, getChildCount(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        requestLayout();
    }

    /**
     * Returns the position of the thumbnail with the given page number in the bar. If the page is not found returns the interpolated position
     * after the next left thumbnail.
     *
     * @param pageNumber The page number to find the position for.
     * @return The position of the thumbnail in the bar.
     */
    int getThumbnailPosition(int pageNumber) {
        if (shownThumbnailPages == null || getChildCount() == 0) {
            return 0;
        }

        // Check if we can find the page in the currently displayed thumbnails.
        int index = Collections.binarySearch(shownThumbnailPages, pageNumber);
        if (index >= 0) {
            // The static thumbnails are added before the indicator, so list index i matches child
            // index i. The position is shifted left by one padding because the indicator is drawn
            // larger by that much on each side.
            return getChildAt(index).getLeft() - thumbnailPadding;
        }

        // We use the insertion point minus one to determine the index of the thumbnail left to our insertion point.
        int startThumbIndex = (0 - index) - 2;

        // If the index is negative the page lies before the first thumbnail.
        if (startThumbIndex < 0) {
            return 0;
        }

        // A page after the last shown page is impossible here, because the last document page is
        // always in the list. That means startThumbIndex + 1 is always a valid index.
        final int startPageNumber = shownThumbnailPages.get(startThumbIndex);
        final int endPageNumber = shownThumbnailPages.get(startThumbIndex + 1);

        int startX = getChildAt(startThumbIndex).getLeft();
        int endX = getChildAt(startThumbIndex + 1).getLeft();

        int indexDiff = endPageNumber - startPageNumber;
        int positionDiff = endX - startX;

        // Interpolating between two points. Calculate the width of a single page step.
        int step = positionDiff / indexDiff;

        // Take the derived X value of the starting point and add the step counter.
        return startX + step * (pageNumber - shownThumbnailPages.get(startThumbIndex)) - thumbnailPadding;
    }

    /**
     * Renders the thumbnail of the given page and sets it into the ImageView.
     *
     * @param imageView           The imageview to set the thumbnail into
     * @param page                The page to render
     * @param cacheBitmapInImage  Whether to reuse the bitmap cached in the ImageView and cross-fade from the previous drawable.
     * @return The subscription of the rendering.
     */
    private Subscription renderThumbnailIntoImageView(@NonNull final ImageView imageView, final int page, final boolean cacheBitmapInImage) {

        // No document set for some reason, return early.
        if (document == null) {
            // A subscription to an empty observable, so callers need no special case handling.
            return Observable.empty().subscribe();
        }

        // Calculate width to get fixed height of thumbnailHeight, ignoring requested width.
        PageSize target = document.getInternal().getPageSize(page);
        double aspectRatio = (double) target.getWidth() / target.getHeight();
        // The width follows the page's aspect ratio at the fixed thumbnail height, and is at least
        // 1px so the bitmap is never empty.
        final int width = Math.max((int) (thumbnailHeight * aspectRatio), 1);
        final long cacheRenderTime = 50, lowResRenderTime = cacheRenderTime * 3; // results in 150 ms

        final long renderStartTime = SystemClock.uptimeMillis();
        final Drawable placeholder = imageView.getDrawable();

        // Reuse the bitmap cached in the ImageView if allowed.
        final Bitmap cacheBitmap = cacheBitmapInImage
                                   ? (Bitmap) imageView.getTag(R.id.pspdf__tag_key_bitmap)
                                   : null;
        final Bitmap bitmap = BitmapSizes.getOrCreateBitmap(cacheBitmap, width, thumbnailHeight);

        // Store bitmap in ImageView to allow reusing it.
        imageView.setTag(R.id.pspdf__tag_key_bitmap, bitmap);

        // Store pageNumber in ImageView so the ImageView can be updated on annotation updates.
        imageView.setTag(R.id.pspdf__tag_key_page_number, page);
        return PageRenderer.renderPageDefault(getContext().getApplicationContext(), document.getInternal(), page, bitmap, pageColor,
                invertColors, toGrayscale)
                .observeOn(Schedulers.computation())
                .map(new Func1<Bitmap, Bitmap>() {
                    @Override public Bitmap call(Bitmap bitmap) {
                        final Canvas canvas = new Canvas(bitmap);
                        // The border is drawn into the bitmap itself on the computation scheduler,
                        // before it reaches the main thread.
                        canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), thumbnailStrokePaint);
                        return bitmap;
                    }
                })
                .map(new Func1<Bitmap, Drawable>() {
                    @Override public Drawable call(Bitmap bitmap) {
                        if (cacheBitmapInImage) {
                            final long renderTime = SystemClock.uptimeMillis() - renderStartTime;
                            // We check if the rendering time of this bitmap has been more than lowResRenderTime.
                            final boolean useLowPassFilter = renderTime > lowResRenderTime;
                            CrossFadeDrawable drawable = new CrossFadeDrawable(getContext(), bitmap, placeholder, useLowPassFilter);
                            return drawable;
                        }
                        return new BitmapDrawable(imageView.getResources(), bitmap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Drawable>() {
                    @Override public void onCompleted() {
                        // Noop.
                    }

                    @Override public void onError(Throwable e) {
                        PDFLog.log(Log.ERROR, "PSPDFKit.ThumbnailBar", "Failed to render thumbnail image!", e);
                    }

                    @Override public void onNext(Drawable drawable) {
                        imageView.setImageDrawable(drawable);
                    }
                });
    }

    /**
     * Ensures that if currentlySelectedImage actually exists, it is showing the correct page.
     */
    private void updateCurrentlySelectedPageView(boolean renderWithoutPlaceholder) {
        if (document == null || currentlySelectedImage == null || getChildCount() == 0) {
            return;
        }

        if (currentlySelectedImageSubscription != null) {
            currentlySelectedImageSubscription.unsubscribe();
        }

        // Check if the current page has a known size.
        PageSize pageSize = document.getInternal().getPageSize(currentlySelectedPage);
        if (pageSize == null) {
            return;
        }

        // Show a placeholder of the page's size until the thumbnail is rendered.
        if (renderWithoutPlaceholder) {
            PlaceholderDrawable placeholderDrawable;
            if (invertColors) {
                //noinspection WrongConstant
                placeholderDrawable = new PlaceholderDrawable(pageColor ^ 0x00ffffff, pageSize.getWidth(),
                                                              pageSize.getHeight(), thumbnailStrokePaint);
            } else {
                placeholderDrawable = new PlaceholderDrawable(pageColor, pageSize.getWidth(), pageSize.getHeight(), thumbnailStrokePaint);
            }
            currentlySelectedImage.setImageDrawable(placeholderDrawable);
        }

        // Render new thumbnail.
        currentlySelectedImageSubscription = renderThumbnailIntoImageView(currentlySelectedImage, currentlySelectedPage,
                !renderWithoutPlaceholder);

        final float x = getThumbnailPosition(currentlySelectedPage);
        currentlySelectedImage.setContentDescription(getResources().getString(R.string.pspdf__search_results_page, (currentlySelectedPage + 1)));
        currentlySelectedImage.setTranslationX(x);
        // The indicator is shown only for a non-negative page at a non-negative x position.
        currentlySelectedImage.setVisibility(currentlySelectedPage >= 0 && x >= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Called whenever a page is updated, we make sure that the thumbnail is rerendered.
     */
    private void onPageUpdated(int pageNumber) {
        for (int i = 0; i < getChildCount(); i++) {
            final ImageView thumbnailImageView = (ImageView) getChildAt(i);
            // Every child, the indicator included, must be an ImageView tagged with a page number.
            // If a child is untagged, the unboxing throws.
            if ((Integer) thumbnailImageView.getTag(R.id.pspdf__tag_key_page_number) == pageNumber) {
                // This render is tracked so that detaching or a new indicator render cancels it.
                final Subscription subscription = renderThumbnailIntoImageView(thumbnailImageView, pageNumber, false);
                if (thumbnailImageView == currentlySelectedImage) {
                    if (currentlySelectedImageSubscription != null) {
                        currentlySelectedImageSubscription.unsubscribe();
                    }
                    currentlySelectedImageSubscription = subscription;
                } else {
                    thumbnailSubscriptions.add(subscription);
                }
            }
        }
    }

    /**
     * What is currently showing in the currentlySelectedImage ImageView.
     */
    private int currentlySelectedPage = 0;

    /**
     * The last page a ShowPage command was posted for, to avoid posting it repeatedly while touching.
     */
    private int lastTargetedPage = NO_PAGE;

    /**
     * The subscription for the currently selected image renderer.
     */
    private Subscription currentlySelectedImageSubscription;

    /**
     * The image view indicating the current page.
     */
    ImageView currentlySelectedImage;

    /**
     * The list of pages shown in the thumbnail bar.
     */
    private List<Integer> shownThumbnailPages;

    /**
     * The theme applied to this thumbnail bar.
     */
    private ThumbnailBarThemeConfiguration themeConfig;

    /**
     * The document used to render this view.
     */
    private PSPDFDocument document;

    /**
     * Used to react to page changes as well as dispatch gestures.
     */
    @Nullable private EventBus eventBus;

    /**
     * Reusable gesture detector instance.
     */
    private GestureDetector detector;

    /**
     * The color used as the background for pages until they're rendered.
     */
    private int pageColor;

    /**
     * true if the inverted color should be used when rendering.
     */
    private boolean invertColors;

    /**
     * true if the gray-scale should be applied when rendering.
     */
    private boolean toGrayscale;

    /**
     * A list of subscriptions for all static thumbnails.
     */
    private CompositeSubscription thumbnailSubscriptions= new CompositeSubscription();

    /**
     * Paint for drawing the frame around thumbnails.
     */
    private Paint thumbnailStrokePaint;

    /**
     * The width of the thumbnails.
     */
    private int thumbnailWidth;

    /**
     * The height of the thumbnails.
     */
    private int thumbnailHeight;

    /**
     * The spacing between the thumbnails.
     */
    private int thumbnailPadding;

    /**
     * The padding around the view.
     */
    private int viewPadding;

    /**
     * Subscriber that listens for page updates.
     */
    private Subscription pageUpdatedEventSubscription;

    /**
     * Subscriber that listens for page changes.
     */
    private Subscription pageChangedEventSubscription;
}

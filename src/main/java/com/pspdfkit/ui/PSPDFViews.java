/*
 * Builds the side views an activity configuration enables and adds each to the activity's root
 * view, which is cast to ViewGroup and given FrameLayout layout params. Those that are PSPDFViews
 * go into views in order: thumbnail bar, grid, outline, search; the page number overlay is a plain
 * TextView kept only in addedViews. setDocument passes the document and bus to every PSPDFView,
 * and toggleView hides other displayed covering views before showing one, leaving the thumbnail
 * bar alone. resetDocument clears each view's document and removes every added view from the root.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailBarThemeConfiguration;
import com.pspdfkit.configuration.theming.ThumbnailGridThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.utilities.ViewUtils;
import com.pspdfkit.listeners.OnVisibilityChangedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The views shown together with the document: search, thumbnail bar and grid, outline and the
 * page number overlay. Each one the configuration enables is added on top of the activity's root
 * view.
 */
public class PSPDFViews {

    /**
     * VIEW_NONE means no covering view is displayed; no view has this type, so
     * toggleView(VIEW_NONE) returns false.
     */
    public enum Type {
        VIEW_NONE, VIEW_SEARCH, VIEW_THUMBNAIL_GRID, VIEW_THUMBNAIL_BAR, VIEW_OUTLINE
    }

    /** A view that shows part of the document next to the pages. */
    public interface PSPDFView {
        Type getPSPDFViewType();

        boolean isDisplayed();

        void show();

        void hide();

        void setDocument(PSPDFDocument document, PSPDFConfiguration configuration, EventBus eventBus);

        void clearDocument();

        void addOnVisibilityChangedListener(OnVisibilityChangedListener listener);

        void removeOnVisibilityChangedListener(OnVisibilityChangedListener listener);
    }

    private final PSPDFFragment fragment;
    private final PSPDFActivityConfiguration configuration;
    private final ViewGroup root;
    /**
     * Every view put on the root, overlay included, so resetDocument can take them all off.
     */
    private final List<View> addedViews = new ArrayList<>();
    /**
     * PSPDFViews in creation order, which decides which one getActiveViewType reports first.
     */
    private final List<PSPDFView> views = new ArrayList<>();

    private PSPDFSearchView searchView;
    private PSPDFThumbnailBar thumbnailBar;
    private TextView pageNumberOverlay;

    public PSPDFViews(View rootView, PSPDFFragment fragment, PSPDFActivityConfiguration configuration) {
        this.fragment = fragment;
        this.configuration = configuration;
        this.root = (ViewGroup) rootView;
        final Context context = rootView.getContext();

        if (configuration.isThumbnailBarEnabled()) {
            thumbnailBar = new PSPDFThumbnailBar(context);
            // A null theme in the configuration falls back to one built with the context's
            // defaults.
            thumbnailBar.setThemeConfiguration(configuration.getThumbnailBarThemeConfiguration() != null
                    ? configuration.getThumbnailBarThemeConfiguration() : new ThumbnailBarThemeConfiguration.Builder(context).build());
            add(thumbnailBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            views.add(thumbnailBar);
        }
        if (configuration.isShowPageNumberOverlay()) {
            pageNumberOverlay = new TextView(context);
            pageNumberOverlay.setTextColor(Color.WHITE);
            // Black at alpha 0xB0, so the pages show through behind the number.
            pageNumberOverlay.setBackgroundColor(0xB0000000);
            final int padding = ViewUtils.dpToPx(context, 6);
            // Horizontal padding is twice the vertical: 12dp beside the text, 6dp above and below.
            pageNumberOverlay.setPadding(padding * 2, padding, padding * 2, padding);
            // Starts fully transparent, so it is laid out but not seen.
            pageNumberOverlay.setAlpha(0f);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Raised to 72dp when the thumbnail bar also sits on the bottom edge, else 16dp.
            params.bottomMargin = ViewUtils.dpToPx(context, configuration.isThumbnailBarEnabled() ? 72 : 16);
            add(pageNumberOverlay, params);
        }
        if (configuration.isThumbnailGridEnabled()) {
            final PSPDFThumbnailGrid grid = new PSPDFThumbnailGrid(context);
            grid.setThemeConfiguration(configuration.getThumbnailGridThemeConfiguration() != null
                    ? configuration.getThumbnailGridThemeConfiguration() : new ThumbnailGridThemeConfiguration.Builder(context).build());
            // INVISIBLE keeps the grid laid out while hidden, unlike the outline, which starts
            // GONE.
            grid.setVisibility(View.INVISIBLE);
            add(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.add(grid);
        }
        if (configuration.isOutlineEnabled()) {
            final PSPDFOutlineView outlineView = new PSPDFOutlineView(context, configuration.getOutlineThemeConfiguration());
            add(outlineView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            views.add(outlineView);
        }
        if (configuration.isSearchEnabled()) {
            // Built in code with no attributes and style 0.
            searchView = new PSPDFSearchViewInline(context, null, 0);
            add(searchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            views.add(searchView);
        }
    }

    /**
     * Both lists are kept in step so resetDocument can remove every view it added.
     */
    private void add(View view, ViewGroup.LayoutParams params) {
        root.addView(view, params);
        addedViews.add(view);
    }

    public PSPDFFragment getFragment() {
        return fragment;
    }

    public PSPDFSearchView getSearchView() {
        return searchView;
    }

    public PSPDFThumbnailBar getThumbnailBarView() {
        return thumbnailBar;
    }

    public TextView getPageNumberOverlayView() {
        return pageNumberOverlay;
    }

    /** The displayed view that covers the pages; the thumbnail bar does not count. */
    public Type getActiveViewType() {
        for (PSPDFView view : views) {
            if (view.getPSPDFViewType() != Type.VIEW_THUMBNAIL_BAR && view.isDisplayed()) {
                return view.getPSPDFViewType();
            }
        }
        return Type.VIEW_NONE;
    }

    /**
     * Hides the view of the type if it is displayed, else shows it in place of the active one.
     *
     * @return false if there is no such view (VIEW_NONE included), so nothing changed.
     */
    public boolean toggleView(Type type) {
        PSPDFView target = null;
        // No break: if two views shared a type the last would win; this constructor adds each type
        // once.
        for (PSPDFView view : views) {
            if (view.getPSPDFViewType() == type) {
                target = view;
            }
        }
        if (target == null) {
            return false;
        }
        if (target.isDisplayed()) {
            target.hide();
        } else {
            // Only covering views are hidden; the thumbnail bar stays as it is.
            for (PSPDFView view : views) {
                if (view != target && view.getPSPDFViewType() != Type.VIEW_THUMBNAIL_BAR && view.isDisplayed()) {
                    view.hide();
                }
            }
            target.show();
        }
        return true;
    }

    public void setDocument(PSPDFDocument document, EventBus eventBus) {
        for (PSPDFView view : views) {
            // Each view gets the inner document configuration from the activity configuration.
            view.setDocument(document, configuration.getConfiguration(), eventBus);
        }
    }

    /** Clears the views' document and takes them off the root view. */
    public void resetDocument() {
        // Documents are cleared first, then the views come off the root; the lists keep their
        // entries.
        for (PSPDFView view : views) {
            view.clearDocument();
        }
        for (View view : addedViews) {
            root.removeView(view);
        }
    }

    public void addOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        // Registered on each PSPDFView; the page number overlay has no such listener.
        for (PSPDFView view : views) {
            view.addOnVisibilityChangedListener(listener);
        }
    }
}

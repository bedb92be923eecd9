package com.pspdfkit.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.listeners.OnVisibilityChangedListener;
import com.pspdfkit.listeners.OnVisibilityChangedListenerManager;

import rx.Subscription;

/**
 * Base class of PSPDF views that offer search functionality.
 * <p>
 * This view monitors the changes of text in its input field and will incrementally search
 * for occurrences of the search query on document pages.
 */
public abstract class PSPDFSearchView extends FrameLayout implements PSPDFViews.PSPDFView, TextWatcher {

    protected PSPDFDocument document;
    protected final OnVisibilityChangedListenerManager listeners = new OnVisibilityChangedListenerManager();
    EventBus eventBus;
    protected EditText inputField;

    /** Monitors the displayed state of the view */
    protected boolean isDisplayed;

    /** The subscription for the search in progress (if any). */
    protected Subscription searchInProgress;

    // region Constructors
    public PSPDFSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init() must run before applyTheme() and before any other method here, because inputField
        // is dereferenced unguarded and is expected to be assigned there.
        init();
        applyTheme();
    }
    // endregion

    // region View lifecycle

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending search once the view leaves the window, so its results are not delivered
        // to a detached view.
        cancelSearch();
    }
    // endregion

    // region Abstract methods
    abstract void init();

    abstract void applyTheme();

    abstract void startSearch(String searchQuery);

    abstract void clearSearchResults();

    abstract int getStartSearchChars();
    // endregion

    // region PSPDFView

    @Override
    public PSPDFViews.Type getPSPDFViewType() {
        return PSPDFViews.Type.VIEW_SEARCH;
    }

    @Override
    public boolean isDisplayed() {
        return isDisplayed;
    }

    @Override
    public void setDocument(PSPDFDocument document, PSPDFConfiguration configuration, EventBus eventBus) {
        this.document = document;
        this.eventBus = eventBus;

        // If the search view is open while we get a new document, search with the same text on this doc
        if (isDisplayed && !TextUtils.isEmpty(inputField.getText())) {
            startSearch(inputField.getText().toString());
        }
    }

    @Override
    public void clearDocument() {
        // Unsubscribe any search in progress.
        if (searchInProgress != null) {
            searchInProgress.unsubscribe();
        }

        // hide() is called while document and eventBus are still set, before they are nulled.
        hide();
        document = null;
        eventBus = null;
    }

    @Override
    public void addOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.addOnVisibilityChangedListener(listener);
    }

    @Override
    public void removeOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        listeners.removeOnVisibilityChangedListener(listener);
    }
    // endregion

    // region TextWatcher interface

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Any running search is dropped on every edit, even when the new text is long enough, so a
     * slow search for old text can never publish results after a newer query has started.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        cancelSearch();
        // eventBus is null before setDocument and after clearDocument, so edits made then only
        // clear the local results.
        if (eventBus != null) {
            eventBus.post(new Commands.ClearSearchResults());
        }
        // Queries shorter than getStartSearchChars() are not searched; with a threshold of 2,
        // typing "a" clears results and "ab" starts a search.
        if (s.length() < getStartSearchChars()) {
            clearSearchResults();
        } else {
            startSearch(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}
    // endregion

    protected void showKeyboard() {
        inputField.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, 0);
    }

    protected void hideKeyboard() {
        inputField.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }

    /**
     * Nulling the field makes repeated calls harmless and lets a later search store a fresh
     * subscription.
     */
    protected void cancelSearch() {
        if (searchInProgress != null) {
            searchInProgress.unsubscribe();
            searchInProgress = null;
        }
    }
}

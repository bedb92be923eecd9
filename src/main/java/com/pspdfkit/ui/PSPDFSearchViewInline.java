/*
 * An inline search panel: a text field above a list of matches, both built in init(), which the
 * base class constructor calls. startSearch runs a page text search, gathers all matches into one
 * list on the main thread, fills the adapter, posts them on the bus and jumps to the first.
 * results and currentResult form a shared cursor: the search key steps it forward with wrap-around
 * and a tap on a row sets it to that row. hide cancels the search and posts a ClearSearchResults
 * command.
 */
package com.pspdfkit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.configuration.theming.ModularSearchThemeConfiguration;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.text.PageTextSearch;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.text.SearchResultAdapter;
import com.pspdfkit.framework.utilities.ViewUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Search field shown over the top of the document, with the matches listed below it. Matches are
 * highlighted on the pages; the search key moves to the page of the next match, a chosen match
 * goes to its page.
 */
public class PSPDFSearchViewInline extends PSPDFSearchView {

    /**
     * Reported to the base class through getStartSearchChars().
     */
    private static final int START_SEARCH_CHARS = 2;
    /**
     * Snippet length passed to the page text search for each match.
     */
    private static final int SNIPPET_LENGTH = 80;

    private List<SearchResult> results;
    /**
     * Set to -1 for each new result set, so the first showNextResult lands on index 0.
     */
    private int currentResult;
    // Set in init(), which runs from the base constructor: no initializers here.
    private ListView resultList;
    private SearchResultAdapter adapter;

    public PSPDFSearchViewInline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void init() {
        inputField = new EditText(getContext());
        inputField.setHint(R.string.pspdf__search_hint);
        inputField.setSingleLine(true);
        inputField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        inputField.addTextChangedListener(this);
        // Any editor action steps to the next match; returning true consumes it, so the keyboard's
        // default action does not run.
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                showNextResult();
                return true;
            }
        });
        // Colors come from a theme built with the context's defaults, not from a passed
        // configuration.
        final ModularSearchThemeConfiguration theme = new ModularSearchThemeConfiguration.Builder(getContext()).build();
        final SearchResultAdapter.SearchColors colors = new SearchResultAdapter.SearchColors();
        colors.itemBackground = theme.getListItemBackgroundColor();
        colors.pageTextColor = theme.getListItemTitleColor();
        colors.snippetTextColor = theme.getListItemSubtitleColor();
        colors.highlightBackground = theme.getHighlightBackgroundColor();
        colors.highlightTextColor = theme.getHighlightTextColor();
        adapter = new SearchResultAdapter(this, colors, R.layout.pspdf__search_item);
        resultList = new ListView(getContext());
        resultList.setAdapter(adapter);
        // Row positions match indexes in results, since the adapter is filled from the same list
        // in the same order.
        resultList.setOnItemClickListener((parent, view, position, id) -> showResult(position));
        final LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(inputField);
        column.addView(resultList);
        addView(column);
        // Hidden until show() is called.
        setVisibility(View.GONE);
    }

    @Override
    void applyTheme() {
        setBackgroundColor(getResources().getColor(R.color.pspdf__color_white));
        final int padding = ViewUtils.dpToPx(getContext(), 8);
        setPadding(padding, padding, padding, padding);
    }

    @Override
    void startSearch(String searchQuery) {
        // With no document the search is skipped and earlier results stay as they are.
        if (document == null) {
            return;
        }
        // toList gathers every match before the subscriber runs, so the list updates once per
        // query; observeOn moves that update onto the main thread, where views may be touched.
        searchInProgress = PageTextSearch.search(getContext(), document, searchQuery, SNIPPET_LENGTH)
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(found -> {
                    results = found;
                    // With a fresh set, showNextResult below gives (-1 + 1) % n = 0, the first
                    // match.
                    currentResult = -1;
                    adapter.results.clear();
                    adapter.results.addAll(found);
                    adapter.notifyDataSetChanged();
                    // Shown again because tapping a match folds the list away.
                    resultList.setVisibility(View.VISIBLE);
                    if (eventBus != null) {
                        eventBus.post(new Events.NewSearchResults(found));
                    }
                    showNextResult();
                }, error -> clearSearchResults());
    }

    @Override
    void clearSearchResults() {
        // A null list makes showNextResult a no-op until the next search completes.
        results = null;
        adapter.results.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    int getStartSearchChars() {
        return START_SEARCH_CHARS;
    }

    /** Moves to the page of the next match, starting again after the last. */
    void showNextResult() {
        // No results, an empty result set or no bus leaves the cursor where it is.
        if (results == null || results.isEmpty() || eventBus == null) {
            return;
        }
        // With 3 matches and currentResult 2, (2 + 1) % 3 = 0 wraps back to the first match.
        currentResult = (currentResult + 1) % results.size();
        eventBus.post(new Commands.ShowPage(results.get(currentResult).pageNumber));
    }

    /** Goes to the page of the chosen match and folds the list away, leaving the page in view. */
    void showResult(int position) {
        if (eventBus == null) {
            return;
        }
        // The next search key carries on from the tapped match.
        currentResult = position;
        resultList.setVisibility(View.GONE);
        hideKeyboard();
        // results is non-null here because the list rows come from the adapter, which is cleared
        // whenever results is.
        eventBus.post(new Commands.ShowPage(results.get(position).pageNumber));
    }

    @Override
    public void show() {
        if (isDisplayed) {
            return;
        }
        isDisplayed = true;
        setVisibility(View.VISIBLE);
        // The keyboard opens with the panel, ready for typing.
        showKeyboard();
        listeners.onShow(this);
    }

    @Override
    public void hide() {
        if (!isDisplayed) {
            return;
        }
        isDisplayed = false;
        hideKeyboard();
        // The running search is cancelled before the clear command is posted and the panel is
        // hidden.
        cancelSearch();
        if (eventBus != null) {
            eventBus.post(new Commands.ClearSearchResults());
        }
        setVisibility(View.GONE);
        listeners.onHide(this);
    }
}

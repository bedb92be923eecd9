/*
 * Each row is inflated from the given layout only once, then tinted with the SearchColors and
 * tagged with a ViewHolder. Recycled rows only get their page label and highlighted snippet
 * rewritten. Callers fill the public results list directly, and getCount, getItem, getItemId and
 * getView all read from it by position.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pspdfkit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a list view with the current search {@code SearchResults}. This is used for displaying
 * the contents of a search to the user.
 */
public final class SearchResultAdapter extends BaseAdapter {

    /**
     * The row background is applied on inflation, the text colors go through the ViewHolder, and
     * the highlight colors feed the two spans built in the constructor.
     */
    public static final class SearchColors {
        public int itemBackground;
        public int pageTextColor;
        public int snippetTextColor;
        public int highlightBackground;
        public int highlightTextColor;
    }

    private final LayoutInflater inflater;
    private SearchColors colors;

    /**
     * The adapter never changes this list itself, so callers must notify the adapter after they
     * add or clear results.
     */
    public final List<SearchResult> results = new ArrayList<>();

    private final int layoutResId;
    private final View parentView;

    /**
     * The two highlight spans are created once here from the colors and are reused for every row.
     */
    public SearchResultAdapter(final View parentView, final SearchColors colors, final int layoutResId) {
        this.parentView = parentView;
        this.inflater = (LayoutInflater) this.parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.backgroundSpan = new BackgroundColorSpan(colors.highlightBackground);
        this.foregroundSpan = new ForegroundColorSpan(colors.highlightTextColor);
        this.colors = colors;
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(final int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The ID comes from SearchResult.hashCode, which mixes page number, rects and snippet, so
        // results that are equal in those fields get the same ID.
        return results.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Only fresh rows are inflated and themed, because recycled views already carry their
        // background and ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            // Themeing.
            convertView.setBackgroundColor(colors.itemBackground);
            // Set up our views holder.
            convertView.setTag(new ViewHolder(
                    ((TextView) convertView.findViewById(R.id.pspdf__search_item_page)),
                    ((TextView) convertView.findViewById(R.id.pspdf__search_item_snippet)),
                    colors
            ));
        }

        ViewHolder vh = (ViewHolder) convertView.getTag();
        SearchResult item = results.get(position);
        if (vh.pageView != null) {
            // Page numbers are 0-indexed, so a result with pageNumber 0 is shown as page 1.
            vh.pageView.setText(parentView.getResources().getString(R.string.pspdf__search_results_page, item.pageNumber + 1));
        }
        if (vh.snippetView != null) {
            // The snippet's start and end mark the matched range inside the snippet text. An empty
            // snippet carries 0 and 0, so the spans cover nothing.
            SpannableString resultText = new SpannableString(item.textSnippet.text);
            resultText.setSpan(backgroundSpan, item.textSnippet.start, item.textSnippet.end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            resultText.setSpan(foregroundSpan, item.textSnippet.start, item.textSnippet.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.snippetView.setText(resultText);
        }
        return convertView;
    }

    public final BackgroundColorSpan backgroundSpan;
    public final ForegroundColorSpan foregroundSpan;

    /**
     * Holds reference to the underlying text views.
     */
    static final class ViewHolder {

        public final TextView snippetView;

        public final TextView pageView;

        /**
         * The text colors are set only here because the holder stays with its recycled view.
         * Either view may be missing from the layout, so a null view is skipped here and again in
         * getView.
         */
        private ViewHolder(final TextView pageView, final TextView snippetView, final SearchColors colors) {
            this.snippetView = snippetView;
            this.pageView = pageView;
            if (snippetView != null) {
                snippetView.setTextColor(colors.snippetTextColor);
            }
            if (pageView != null) {
                pageView.setTextColor(colors.pageTextColor);
            }
        }
    }
}

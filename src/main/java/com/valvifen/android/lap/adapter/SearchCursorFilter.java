package com.valvifen.android.lap.adapter;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Search filter for pruning the search cursor.
 * 
 */
public class SearchCursorFilter extends Filter {

    /**
     * Callbacks the filter delegates to, so the owning adapter supplies the query and keeps
     * ownership of the cursor it swaps in.
     */
    interface CursorFilterClient {

        /**
         * Converts the cursor to a string.
         * 
         * @param cursor The cursor
         * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
         */
        CharSequence convertToString(Cursor cursor);

        /**
         * Gets the cursor.
         * 
         * @return the cursor
         */
        Cursor getCursor();

        /**
         * Change the cursor.
         * 
         * @param cursor the cursor
         */
        void changeCursor(Cursor cursor);

        /**
         * Called when filtering has completed.
         */
        void onSearchFilteringCompleted(CharSequence constraint);

        /**
         * Runs on the filter's worker thread, so implementations must not touch views.
         */
        Cursor runQueryOnBackgroundThread(CharSequence constraint);
    }

    private CharSequence mLastFilterConstraint;
    private CursorFilterClient mClient;

    /**
     * Instantiates a new search cursor filter.
     * 
     * @param client the filter client
     */
    SearchCursorFilter(CursorFilterClient client) {
        mClient = client;
    }

    /* (non-Javadoc)
     * @see android.widget.Filter#convertResultToString(java.lang.Object)
     */
    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return mClient.convertToString((Cursor) resultValue);
    }

    /* (non-Javadoc)
     * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Stored here and reported from publishResults, so the completion callback gets the
        // constraint of the latest filtering pass.
        mLastFilterConstraint = constraint;
        Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);

        FilterResults results = new FilterResults();
        // A null query result is reported as zero matches, and publishResults then clears the
        // adapter's cursor.
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    /* (non-Javadoc)
     * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = mClient.getCursor();
        // When the result is null, the adapter is given a null cursor; the cursor already
        // shown is kept.
        if (results.values != null && results.values != oldCursor) {
            mClient.changeCursor((Cursor)results.values);
        } else if (results.values == null) {
            mClient.changeCursor(null);
        }
        mClient.onSearchFilteringCompleted(mLastFilterConstraint);
    }
}

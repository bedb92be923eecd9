package com.valvifen.android.lap.database;

import android.content.Context;

/**
 * Loads the rows of a topic-list table of the active bundle's content database sorted by title,
 * the order the alphabetical index needs.
 */
public class TopicListLoader extends ContentTableLoader {

    public TopicListLoader(Context context, String table, String[] projection) {
        super(context, table, projection, "title ASC");
    }
}

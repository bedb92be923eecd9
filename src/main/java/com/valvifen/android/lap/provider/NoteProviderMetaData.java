package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Holds the constants for the notes provider; it is never instantiated.
 */
public class NoteProviderMetaData {
    private NoteProviderMetaData() {
    }

    public static final class NoteTableMetaData implements BaseColumns {
        /**
         * Provider name.
         */
        public static final String PROVIDER_NAME = "NoteProvider";

        /**
         * Notes table name.
         */
        public static final String TABLE_NAME = "notes";

        /**
         * Column name for the topic id of notes.
         */
        public static final String COLUMN_TOPIC_ID = "topic_id";

        /**
         * Column name for the text of notes.
         */
        public static final String COLUMN_TEXT = "text";

        /**
         * Column name for the timestamp of notes.
         */
        public static final String COLUMN_TIMESTAMP = "timestamp";

        /**
         * Column name for the delete status of notes.
         */
        public static final String COLUMN_IS_DELETED = "is_deleted";

        /**
         * Default sort order.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_TIMESTAMP + " ASC";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a directory of notes.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.valvifen.lap.note";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a single note.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.valvifen.lap.note";

        /*
         * Column number/index of each column.
         */
        public static final int INDEX_ID = 0;
        /**
         * These are positions of columns in the joined cursor returned by NoteProvider.query, not
         * in the notes table. Position 3 (title) comes from the topics table.
         */
        public static final int INDEX_TOPIC_ID = 1;
        public static final int INDEX_TEXT = 2;
        public static final int INDEX_TITLE = 3;
        public static final int INDEX_IS_DELETED = 4;
        public static final int INDEX_TIMESTAMP = 5;

        private NoteTableMetaData() {
        }

        /**
         * Get content URI of this provider.
         *
         * @param context calling application context.
         * @return {@link Uri} of the notes provider.
         */
        public static Uri getContentUri(Context context) {
            String authority = getAuthority(context);
            if (authority != null) {
                // Inserted rows are returned as this URI with the new row id appended.
                return Uri.parse("content://" + authority + "/" + TABLE_NAME);
            }
            return null;
        }

        /**
         * Get authority of this content provider.
         *
         * @param context calling application context.
         * @return authority string.
         */
        public static String getAuthority(Context context) {
            if (context != null) {
                // The lookup is restricted to providers of this package and process uid.
                final List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(
                        context.getPackageName(), android.os.Process.myUid(), 0);

                for (ProviderInfo provider : providers) {
                    // Matches the segment after the last dot, ignoring case; the first match wins.
                    // The result is null if none is found or the context is null.
                    String providerName = provider.authority.substring(provider.authority.lastIndexOf(".") + 1);
                    if (providerName.equalsIgnoreCase(PROVIDER_NAME)) {
                        return provider.authority;
                    }
                }
            }
            return null;
        }
    }
}

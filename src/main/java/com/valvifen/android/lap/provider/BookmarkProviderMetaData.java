/*
 * Constants for the bookmarks table and its provider: table, column and MIME type names and the
 * default sort. Two helpers derive the provider authority and content URI at run time. The
 * authority is not written here; it is found among the providers this app declares, so it follows
 * whatever the manifest lists.
 */
package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.BaseColumns;

import java.util.List;

public class BookmarkProviderMetaData {
    private BookmarkProviderMetaData() {
    }

    public static final class BookmarkTableMetaData implements BaseColumns {
        private BookmarkTableMetaData() {
        }

        //table name
        public static final String TABLE_NAME = "bookmarks";

        //content provider
        public static final String PROVIDER_NAME = "BookmarkProvider";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.valvifen.lap.bookmark";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.valvifen.lap.bookmark";
        private static final String CONTENT_URI_PREFIX = "content://";

        public static Uri getContentUri(Context context) {
            String authority = getAuthority(context);
            if (authority != null) {
                return Uri.parse(CONTENT_URI_PREFIX + authority + "/" + TABLE_NAME);
            }
            return null;
        }

        //sort order
        public static final String DEFAULT_SORT_ORDER = "timestamp ASC";

        //columns
        public static final String COLUMN_TOPIC_ID = "topic_id";
        public static final String COLUMN_TIMESTAMP = "timestamp";
        public static final String COLUMN_IS_DELETED = "is_deleted";

        /**
         * Lists the providers this package declares for the current process uid and returns the
         * first whose authority, after its last dot, equals BookmarkProvider ignoring case; an
         * authority ending in .bookmarkprovider matches. An authority with no dot is compared
         * whole, because lastIndexOf gives -1 and the substring then starts at 0.
         */
        public static String getAuthority(Context context) {
            if (context != null) {
                // content providers of this app
                List<ProviderInfo> providers =
                        context.getPackageManager().queryContentProviders(context.getPackageName(),
                                                                          Process.myUid(), 0);
                for (ProviderInfo provider : providers) {
                    String nameAppendix =
                            provider.authority
                                    .substring(provider.authority.lastIndexOf(".") + 1);
                    if (nameAppendix.equalsIgnoreCase(PROVIDER_NAME)) {
                        return provider.authority;
                    }
                }
            }
            return null;
        }
    }
}

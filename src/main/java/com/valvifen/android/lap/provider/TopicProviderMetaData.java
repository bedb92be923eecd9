package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Holds the constants for the topic provider; it is never instantiated.
 */
public class TopicProviderMetaData {
    private TopicProviderMetaData() {
    }

    public static final class TopicTableMetaData implements BaseColumns {
        /**
         * Provider name.
         */
        public static final String PROVIDER_NAME = "TopicProvider";

        /**
         * Topics table name.
         */
        public static final String TABLE_NAME = "topics";

        /**
         * Path of the search suggestions, directly under the provider's root.
         */
        public static final String PATH_SEARCH = "search_suggest_query";

        /**
         * Path of the topics that are bookmarked.
         */
        public static final String PATH_BOOKMARKED = "bookmarked";

        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_FILENAME = "filename";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_HIDES_TOP_TOOLBAR = "hides_top_toolbar";
        public static final String COLUMN_HIDES_BOTTOM_TOOLBAR = "hides_bottom_toolbar";

        /**
         * Default sort order.
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_TITLE + " ASC";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a directory of topics.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.valvifen.lap.topic";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a single topic.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.valvifen.lap.topic";

        private TopicTableMetaData() {
        }

        /**
         * Get content URI of this provider.
         *
         * @param context calling application context.
         * @return {@link Uri} of the topic provider.
         */
        public static Uri getContentUri(Context context) {
            String authority = getAuthority(context);
            if (authority != null) {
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
                final List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(
                        context.getPackageName(), android.os.Process.myUid(), 0);

                for (ProviderInfo provider : providers) {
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

/*
 * Constants for the external_topics table and its provider, plus helpers that find the provider's
 * authority among this app's declared providers and build the content URI from it.
 * ExternalTopicProvider registers its URI patterns under that authority.
 */
package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.BaseColumns;

import java.util.List;

public class ExternalTopicProviderMetaData {
    private ExternalTopicProviderMetaData() {
    }

    public static final class ExternalTopicTableMetaData implements BaseColumns {
        private ExternalTopicTableMetaData() {
        }

        //table name
        public static final String TABLE_NAME = "external_topics";

        //content provider
        public static final String PROVIDER_NAME = "ExternalTopicProvider";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.valvifen.lap.external_topic";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.valvifen.lap.external_topic";
        private static final String CONTENT_URI_PREFIX = "content://";

        public static Uri getContentUri(Context context) {
            String authority = getAuthority(context);
            if (authority != null) {
                return Uri.parse(CONTENT_URI_PREFIX + authority + "/" + TABLE_NAME);
            }
            return null;
        }

        //sort order
        public static final String DEFAULT_SORT_ORDER = "_id ASC";

        //columns
        public static final String COLUMN_EXTERNAL_TOPIC = "external_topic";
        public static final String COLUMN_TOPIC_ID = "topic_id";


        /**
         * Lists the providers this package declares for the current uid and returns the first
         * whose text after the last dot equals ExternalTopicProvider ignoring case, such as an
         * authority ending in .externaltopicprovider. It returns null when the context is null or
         * nothing matches.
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

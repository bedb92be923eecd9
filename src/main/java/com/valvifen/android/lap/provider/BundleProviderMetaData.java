/*
 * Constants for the bundles table and its provider: table and column names, MIME types and a
 * default sort. Helpers find the provider authority among those this app declares and build the
 * table's content URI from it. BundleProvider builds its matcher from that authority, and
 * getActiveLapBundle uses the content URI; when no authority is found it skips its query and
 * returns null.
 */
package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.BaseColumns;

import java.util.List;

public class BundleProviderMetaData {
    private BundleProviderMetaData() {
    }

    public static final class BundleTableMetaData implements BaseColumns {
        private BundleTableMetaData() {
        }

        //table name
        public static final String TABLE_NAME = "bundles";

        //content provider
        public static final String PROVIDER_NAME = "BundleProvider";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.valvifen.lap.bundle";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.valvifen.lap.bundle";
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
        public static final String COLUMN_KEY = "key";
        public static final String COLUMN_CONTENT_DB_NAME = "content_db_name";
        public static final String COLUMN_PRODUCT_INFORMATION = "product_information";
        public static final String COLUMN_INCLUDE_IMAGES = "include_images";
        public static final String COLUMN_IS_UPDATE_AVAILABLE = "is_update_available";
        public static final String COLUMN_INSTALLATION_PATH = "installation_path";
        public static final String COLUMN_INSTALLATION_STATUS = "installation_status";
        public static final String COLUMN_UPDATED_DATE = "updated_date";
        public static final String COLUMN_CONFIGURATION = "configuration";
        /**
         * BundleProvider.getActiveLapBundle uses this column name as its entire selection.
         */
        public static final String COLUMN_IS_ACTIVE = "is_active";
        public static final String COLUMN_FILE_ID = "file_id";
        public static final String COLUMN_TOKEN = "token";

        /**
         * Lists the providers this package declares for the current uid and returns the first
         * whose text after the last dot equals BundleProvider ignoring case, such as an authority
         * ending in .bundleprovider. Returns null when the context is null or nothing matches; an
         * authority with no dot is compared whole.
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

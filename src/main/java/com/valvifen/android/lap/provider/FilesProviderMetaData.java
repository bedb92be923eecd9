package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Holds the constants for the files provider; it is never instantiated.
 */
public class FilesProviderMetaData {
    private FilesProviderMetaData() {
    }

    public static final class FilesTableMetaData implements BaseColumns {
        /**
         * Provider name.
         */
        public static final String PROVIDER_NAME = "FilesProvider";

        /**
         * Files table name.
         */
        public static final String TABLE_NAME = "files";

        /**
         * Column name for the key of files.
         */
        public static final String COLUMN_KEY = "key";

        /**
         * Column name for the uri of files.
         */
        public static final String COLUMN_URI = "uri";

        /**
         * Column name for the path of files.
         */
        public static final String COLUMN_PATH = "path";

        /**
         * Column name for the type of files.
         */
        public static final String COLUMN_TYPE = "type";

        /**
         * Column name for the title of files.
         */
        public static final String COLUMN_TITLE = "title";

        /**
         * Default sort order.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a directory of files.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.valvifen.lap.file";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a single file.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.valvifen.lap.file";

        private FilesTableMetaData() {
        }

        /**
         * Get content URI of this provider.
         *
         * @param context calling application context.
         * @return {@link Uri} of the files provider.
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
            // A null context yields a null authority, and getContentUri then returns null too.
            if (context != null) {
                // Only providers declared by this package under this process's uid are scanned.
                final List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(
                        context.getPackageName(), android.os.Process.myUid(), 0);

                for (ProviderInfo provider : providers) {
                    // Takes the text after the last dot, so "x.y.FilesProvider" gives
                    // "FilesProvider". An authority without a dot is compared whole, since
                    // lastIndexOf returns -1 and the substring starts at 0.
                    String providerName = provider.authority.substring(provider.authority.lastIndexOf(".") + 1);
                    // The comparison ignores case, so "filesprovider" also matches. The first
                    // match wins.
                    if (providerName.equalsIgnoreCase(PROVIDER_NAME)) {
                        return provider.authority;
                    }
                }
            }
            return null;
        }
    }
}

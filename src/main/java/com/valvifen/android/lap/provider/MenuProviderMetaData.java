package com.valvifen.android.lap.provider;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/**
 * Holds the constants for the menu provider; it is never instantiated.
 */
public class MenuProviderMetaData {
    private MenuProviderMetaData() {
    }

    public static final class MenuTableMetaData implements BaseColumns {
        /**
         * Provider name.
         */
        public static final String PROVIDER_NAME = "MenuProvider";

        /**
         * Menu table name.
         */
        public static final String TABLE_NAME = "menu";

        /**
         * Column name for the title of the menu item.
         */
        public static final String COLUMN_TITLE = "title";

        /**
         * Column name for the icon of the menu item.
         */
        public static final String COLUMN_ICON = "icon";

        /**
         * Column name for the action of the menu item.
         */
        public static final String COLUMN_ACTION = "action";

        /**
         * Column name for the value of the menu item.
         */
        public static final String COLUMN_VALUE = "value";

        /**
         * Column name for the parent of the menu item.
         */
        public static final String COLUMN_PARENT = "parent";

        /**
         * Default sort order.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a directory of menu items.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.valvifen.lap.menu";

        /**
         * The MIME type of {@link #getContentUri(Context)} providing a single menu item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.valvifen.lap.menu";

        /**
         * These constants are values stored in the action column, and they tell the caller what a
         * menu item does when selected.
         */
        public static final String ACTION_LIST_BUNDLES = "list_bundles";
        public static final String ACTION_MENU = "show_menu";
        public static final String ACTION_LIST = "show_topic_list";
        public static final String ACTION_TOPIC = "topic";
        public static final String ACTION_FILE = "file";
        public static final String ACTION_SHOW_ALERT = "show_alert";
        public static final String ACTION_SHOW_SETTINGS = "show_settings";
        public static final String ACTION_NATIVE_URL = "native_url";

        private MenuTableMetaData() {
        }

        /**
         * Get content URI of this provider.
         *
         * @param context calling application context.
         * @return {@link Uri} of the menu provider.
         */
        public static Uri getContentUri(Context context) {
            String authority = getAuthority(context);
            if (authority != null) {
                // The path "menu_items" matches the pattern registered in MenuProvider.onCreate,
                // not TABLE_NAME ("menu"). Both must change together.
                return Uri.parse("content://" + authority + "/menu_items");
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
            // A null context, or no matching provider, yields null.
            if (context != null) {
                final List<ProviderInfo> providers = context.getPackageManager().queryContentProviders(
                        context.getPackageName(), android.os.Process.myUid(), 0);

                for (ProviderInfo provider : providers) {
                    // The provider is matched on the authority segment after its last dot,
                    // ignoring case; the first match wins.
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

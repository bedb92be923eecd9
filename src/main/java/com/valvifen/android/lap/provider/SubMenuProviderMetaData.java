package com.valvifen.android.lap.provider;

import android.provider.BaseColumns;

/**
 * Holds the constants for submenu rows. Its authority is fixed here, unlike the other providers,
 * which look theirs up at runtime.
 */
public class SubMenuProviderMetaData {
    public static final String AUTHORITY = "com.valvifen.android.lap.SubMenuProvider";

    private SubMenuProviderMetaData() {
    }

    /**
     * The column names are the same as the menu table's. No table name is defined here.
     */
    public static final class SubMenuTableMetaData implements BaseColumns {

        /**
         * Column name for the title of the submenu item
         */
        public static final String COLUMN_TITLE = "title";

        /**
         * Column name for the icon of the submenu item
         */
        public static final String COLUMN_ICON = "icon";

        /**
         * Column name for the action of the submenu item
         */
        public static final String COLUMN_ACTION = "action";

        /**
         * Column name for the value of the submenu item
         */
        public static final String COLUMN_VALUE = "value";

        /**
         * Column name for the parent of the submenu item
         */
        public static final String COLUMN_PARENT = "parent";

        /**
         * Default sort order.
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * These values match the menu action constants of the same names. Submenus do not offer
         * the list_bundles, file or native_url actions.
         */
        public static final String ACTION_MENU = "show_menu";
        public static final String ACTION_LIST = "show_topic_list";
        public static final String ACTION_TOPIC = "topic";
        public static final String ACTION_SHOW_ALERT = "show_alert";
        public static final String ACTION_SHOW_SETTINGS = "show_settings";

        private SubMenuTableMetaData() {
        }
    }
}

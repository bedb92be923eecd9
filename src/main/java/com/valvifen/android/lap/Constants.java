/*
 * Holds the program's shared constant values, grouped into nested static classes by use:
 * installation status and error codes, directory names and a timeout, component settings, asset
 * folder names, intent actions and extra keys, broadcast actions, analytics parameter names and
 * event values, loader IDs, preference keys, a MIME type and a notification channel ID. None of
 * the classes has logic; callers read the fields directly. Many values are string keys matched
 * exactly, so changing one breaks agreement with anything that stored or sent the old value.
 */
package com.valvifen.android.lap;

public final class Constants {
    /**
     * Installation constants.
     */
    public static final class Installation {
        /**
         * Status values 0 to 2 do not overlap the error codes below, which start at 100, so one
         * int can carry either without ambiguity.
         */
        public static final int STATUS_NOT_INSTALLED = 0;
        public static final int STATUS_INSTALLING = 1;
        public static final int STATUS_INSTALLED = 2;

        public static final int ERROR_CODE_UNZIP = 100;
        public static final int ERROR_CODE_DATABASE = 101;
        public static final int ERROR_CODE_DOWNLOAD_FILES = 105;
        public static final int ERROR_CODE_NOT_INSTALLED = 106;

        /**
         * A single folder name with no separator, not a full path.
         */
        public static final String BUNDLES_DIRECTORY = "bundles";

        public static final String LAP_DIRECTORY = "lap";

        /**
         * Evaluates to 300000, which is five minutes when taken as milliseconds.
         */
        public static final int REQUEST_TIMEOUT = 300 * 1000;
    }

    /**
     * Settings constants.
     */
    public static final class Settings {
        /**
         * Version of this component.
         */
        public static final String COMPONENT_VERSION = "1.4.7";

        /**
         * Date format used for timestamps.
         */
        public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    }

    /**
     * Asset constants.
     */
    public static final class Assets {
        public static final String ASSETS = "assets";

        public static final String DB = "db";
        public static final String HTML = "html";
        public static final String GUI = "gui";
        public static final String FONTS = "fonts";
    }

    /**
     * Intent constants.
     */
    public static final class Intent {
        /**
         * Action strings are compared exactly, so the upper-case suffixes of these first two and
         * the lower-case suffixes of the rest must be matched as written by every sender and
         * filter.
         */
        public static final String ACTION_LOAD_TOPIC = "com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC";
        public static final String ACTION_LOAD_PDF = "com.valvifen.android.lap.intent.ACTION_LOAD_PDF";
        public static final String ACTION_UNZIP_BUNDLE = "com.valvifen.android.lap.intent.action_unzip_bundle";
        public static final String ACTION_INIT_CONTENT_DATABASE = "com.valvifen.android.lap.intent.action_init_content_database";
        public static final String ACTION_DOWNLOAD_FILES = "com.valvifen.android.lap.intent.action_download_files";
        public static final String ACTION_CHECK_FOR_BUNDLE_UPDATE = "com.valvifen.android.lap.intent.action_check_for_bundle_update";
        public static final String ACTION_DELETE_BUNDLE = "com.valvifen.android.lap.intent.action_delete_bundle";
        public static final String ACTION_DOWNLOAD_BUNDLE = "com.valvifen.android.lap.intent.action_download_bundle";
        public static final String ACTION_GET_CONFIGURATIONS = "com.valvifen.android.lap.intent.action_get_configurations";
        public static final String ACTION_CHECK_FOR_EXTERNAL_CONFIGURATIONS = "com.valvifen.android.lap.intent.action_check_for_external_configurations";

        /**
         * Keys under which values are put into and read from intent extras; put and get must use
         * the same key for the value to be found.
         */
        public static final String EXTRA_UPDATE_CHECK = "update_check";
        public static final String EXTRA_LAP_BUNDLE = "lap_bundle";
        public static final String EXTRA_IMAGE_PATH = "image_path";
        public static final String EXTRA_ZIP_PATH = "zip_path";
        public static final String EXTRA_DESTINATION_PATH = "destination_path";
        public static final String EXTRA_PERFORM_API_SYNCS = "perform_api_syncs";
        public static final String EXTRA_FILE = "file";
        public static final String EXTRA_TOPIC = "topic";
        public static final String EXTRA_TOPICS = "topics";
        public static final String EXTRA_SHOW_NOTE = "show_note";
        public static final String EXTRA_SET_ADD_ACTION = "set_add_action";
        public static final String EXTRA_CONFIGURATIONS = "configurations";
        public static final String EXTRA_EXTERNAL_CONFIGURATIONS = "external_configurations";
        public static final String EXTRA_CHANGE_CONFIG = "change_config";
        public static final String EXTRA_CHANGE_LANGUAGE = "change_language";
        public static final String EXTRA_WIZARD_BACKGROUND = "wizard_background";
    }

    /**
     * Receiver actions
     */
    public static final class Receiver {
        /**
         * Broadcast actions under the package name without the intent segment, so none of them
         * equals an action in the Intent group.
         */
        public static final String ACTION_CLOSE = "com.valvifen.android.lap.ACTION_CLOSE";
        public static final String ACTION_FA_ACTION_EVENT = "com.valvifen.android.lap.ACTION_FA_ACTION_EVENT";
        public static final String ACTION_SCHEDULE_NOTIFICATIONS = "com.valvifen.android.lap.ACTION_SCHEDULE_NOTIFICATIONS";
        public static final String ACTION_SHOW_NOTIFICATION = "com.valvifen.android.lap.ACTION_SHOW_NOTIFICATION";
        public static final String ACTION_CANCEL_NOTIFICATIONS = "com.valvifen.android.lap.ACTION_CANCEL_NOTIFICATIONS";
        public static final String ACTION_RESCHEDULE_NOTIFICATIONS = "com.valvifen.android.lap.ACTION_RESCHEDULE_NOTIFICATIONS";
        public static final String ACTION_CHANGE_CONFIGURATION = "com.valvifen.android.lap.ACTION_CHANGE_CONFIGURATION";
        public static final String ACTION_CHANGE_LANGUAGE = "com.valvifen.android.lap.ACTION_CHANGE_LANGUAGE";
        public static final String ACTION_SHOW_BUNDLE_PICKER = "com.valvifen.android.lap.ACTION_SHOW_BUNDLE_PICKER";
        public static final String ACTION_SHOW_SINGLE_INSTALL = "com.valvifen.android.lap.ACTION_SHOW_SINGLE_INSTALL";
        public static final String ACTION_SHOW_FIRST_INSTALL = "com.valvifen.android.lap.ACTION_SHOW_FIRST_INSTALL";
    }

    /**
     * Firebase analytics
     */
    public static final class FirebaseAnalytics {
        /**
         * Parameter names attached to analytics events, kept apart from the action values further
         * down.
         */
        public static final String ID = "id";
        public static final String TITLE = "title";
        public static final String ACTION = "action";
        public static final String SEARCH_TERM = "search_term";
        public static final String TOPIC_FILENAME = "topic_filename";
        public static final String TOPIC_TITLE = "topic_title";

        public static final String EVENT_NAME = "event_name";

        /**
         * Unlike the other keys in this group, this one is qualified with a package prefix.
         */
        public static final String KEY_PRODUCT_INFO = "com.valvifen.android.product_info";
        public static final String BUNDLE_KEY = "key_bundle";
        public static final String KEY_MAP = "key_map";

        //main menu
        public static final String ACTION_MENU_OPEN = "menu_open";
        /**
         * Event action values for the main menu, one constant per tracked menu interaction.
         */
        public static final String ACTION_MENU_CHECK_UPDATE = "menu_check_for_update";
        public static final String ACTION_MENU_MODIFY = "menu_modify_config";
        public static final String ACTION_MENU_SELECT = "menu_select";
        //lap installer
        public static final String ACTION_MANUAL_INSTALLED = "manual_installed";
        public static final String ACTION_MANUAL_OPENED = "manual_opened";
        public static final String ACTION_MANUAL_UPDATED = "manual_updated";
        //index fragment
        public static final String ACTION_INDEX_SELECT = "index_select";
        //search fragment
        public static final String ACTION_SEARCH_FOUND = "search_found";
        public static final String ACTION_SEARCH_NOT_FOUND = "search_not_found";
        //web view index topic view action and back/forward press actions
        public static final String ACTION_LEARNING_COMPLETE = "learning_complete";
        public static final String ACTION_LEARNING_SESSION_COMPLETE = "learning_session_complete";
        public static final String ACTION_TOPIC_VIEW = "topic_view";
        public static final String ACTION_BACK_BUTTON = "back_button_press";
        public static final String ACTION_FORWARD_BUTTON = "forward_button_press";
        //bookmarks
        public static final String ACTION_ADD_BOOKMARK = "bookmark_add";
        public static final String ACTION_DELETE_BOOKMARK = "bookmark_delete";
        public static final String ACTION_SELECT_BOOKMARK = "bookmark_select";
        //feedback
        public static final String ACTION_FEEDBACK_OPEN = "feedback_open";
        public static final String ACTION_FEEDBACK_ANSWER = "feedback_answer";
        /**
         * This value and the next two are bare words, without the feature prefix that the other
         * action values carry.
         */
        public static final String ACTION_FEEDBACK_CANCEL = "cancel";
        public static final String ACTION_FEEDBACK_YES = "yes";
        public static final String ACTION_FEEDBACK_NO = "no";
    }

    /**
     * Loader unique identifiers.
     */
    public static final class Loader {
        /**
         * Loader IDs 0 to 10, each distinct; LoaderManager identifies a loader by its int ID, so a
         * repeated ID would hand back the loader already registered under it instead of a new one.
         */
        public static final int MENU_ITEMS_ID = 0;
        public static final int TOPIC_ID = 1;
        public static final int BOOKMARKS_ID = 2;
        public static final int TOPIC_BOOKMARKS_ID = 3;
        public static final int TOPIC_LIST_ID = 4;
        public static final int NOTES_ID = 5;
        public static final int SUB_MENU_ID = 6;
        public static final int FILE_ID = 7;
        public static final int INITIAL_EXTERNAL_TOPIC_ID = 8;
        public static final int EXTERNAL_TOPIC_ID = 9;
        /**
         * The highest ID in use; a new loader needs a value not listed here, such as 11.
         */
        public static final int SESSION_LIST_ID = 10;
    }

    /**
     * Preference keys, all prefixed lap_pref_; a stored value is found only under its exact key
     * string, so renaming a key loses what was saved under the old name.
     */
    public static final class Preferences {
        // Preferences
        public static final String PREF_WIZARD_URL = "lap_pref_wizard_url";
        public static final String PREF_CHECK_FOR_EXTERNAL_CONFIGURATIONS = "lap_pref_check_for_external_configurations";
        public static final String PREF_EXTERNAL_CONFIGURATIONS_CONTENT_PROVIDER = "lap_pref_external_configurations_content_provider";
        public static final String PREF_EXTERNAL_CONFIGURATIONS_API_URL = "lap_pref_external_configurations_api_url";
        public static final String PREF_INIT_WITH_WIZARD = "lap_pref_init_with_wizard";
        public static final String PREF_API_URL = "lap_pref_api_url";
        public static final String PREF_API_USER_ID = "lap_pref_api_user_id";
        public static final String PREF_HAS_INSTALLED_FIRST_BUNDLE = "lap_pref_has_installed_first_bundle";
        public static final String PREF_IS_CLOSEABLE = "lap_pref_is_closeable";
        public static final String PREF_CUSTOM_INSTALL_ENABLED = "lap_pref_custom_install_enabled";
        public static final String PREF_CUSTOM_INSTALL_UA = "lap_pref_custom_install_ua";
        public static final String PREF_CUSTOM_INSTALL_WIZARD_URL = "lap_pref_custom_install_wizard_url";
        /**
         * The constant is the preference name under which a license key is stored, not the license
         * itself.
         */
        public static final String PREF_PSPDFKIT_LICENSE_KEY = "lap_pref_pspdfkit_license_key";
        public static final String PREF_CUSTOM_INSTALL_API_URL = "lap_pref_custom_install_api_url";
        public static final String PREF_CUSTOM_INSTALL_API_USER_ID = "lap_pref_custom_install_api_user_id";
        public static final String PREF_SHOW_FIRST_INSTALL = "lap_pref_show_first_install";
        public static final String PREF_MULTI_BUNDLE_INSTALL = "lap_pref_multi_bundle_install";
        public static final String PREF_DIALOG_THEME_ID = "lap_pref_dialog_theme_id";
        public static final String PREF_VISITED_EXTERNAL_TOPIC = "lap_pref_visited_external_topic";
    }

    public static final class FileTypes {
        /**
         * Standard MIME type string for PDF documents.
         */
        public static final String PDF = "application/pdf";
    }

    public static final class Notification {
        /**
         * On Android 8 and later a notification channel is identified by this ID, so changing the
         * ID creates a separate channel rather than renaming the existing one.
         */
        public static final String LEARNING_MODULE_CHANNEL_ID = "learning_module_channel_id";
    }
}

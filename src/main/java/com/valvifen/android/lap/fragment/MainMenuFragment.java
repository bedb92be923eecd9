/*
 * Builds the navigation drawer's main menu as one list that merges the menu rows, a bookmarks
 * section and, when the notes feature is enabled, a notes section, each with optional header and
 * empty-state rows. onCreate reads the configured strings, drawables, typefaces and colors into
 * maps and assembles the MergeAdapter, and onViewCreated binds it to the list and styles the
 * header. Four cursor loaders then fill the sub-adapters; the bookmarks loader only collects topic
 * ids and restarts the topics loader, whose cursor is what the bookmarks rows show. Content
 * observers, registered in onResume and removed in onPause, restart the bookmark and note loaders
 * when their tables change. Clicks are routed by sub-adapter to topic or PDF viewers, alerts,
 * submenu fragments, native link handling or a full-screen web dialog.
 */
package com.valvifen.android.lap.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.BaseActivity;
import com.valvifen.android.lap.activity.ImageViewerActivity;
import com.valvifen.android.lap.activity.ManualViewerActivity;
import com.valvifen.android.lap.adapter.BookmarksAdapter;
import com.valvifen.android.lap.adapter.MainMenuAdapter;
import com.valvifen.android.lap.adapter.MergeAdapter;
import com.valvifen.android.lap.adapter.NotesAdapter;
import com.valvifen.android.lap.dialog.InfoDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.MenuProviderMetaData;
import com.valvifen.android.lap.provider.NoteProviderMetaData;
import com.valvifen.android.lap.provider.TopicProviderMetaData;
import com.valvifen.android.lap.utils.AssetUtils;
import com.valvifen.android.lap.utils.ObjectMap;
import com.valvifen.android.lap.utils.SettingUtils;
import com.valvifen.android.lap.utils.StringUtils;

import java.util.ArrayList;

/**
 * Acts as its own list click listener and as the callbacks for every loader it starts, so
 * onCreateLoader, onLoadFinished and onLoaderReset all branch on the loader id.
 */
public class MainMenuFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tag that showSubMenu and showTopicListMenu use to find this fragment so they can hide it;
     * the fragment has to be added under this tag for that lookup to succeed.
     */
    public static final String FRAGMENT_TAG = "MainMenuFragment";
    private static final String LOG_TAG = "MainMenu";

    /**
     * Asset caches filled once by initAssets under fixed keys and read later by the view builders;
     * a null drawable or typeface, or a zero color, means that asset is left at its layout
     * default.
     */
    private final ObjectMap<String, Drawable> mDrawables = new ObjectMap<>();
    private final ObjectMap<String, String> mStrings = new ObjectMap<>();
    private final ObjectMap<String, Typeface> mTypefaces = new ObjectMap<>();
    private final ObjectMap<String, Integer> mColors = new ObjectMap<>();

    /**
     * Sub-adapters start with a null cursor and get their data only through swapCursor in
     * onLoadFinished.
     */
    private MainMenuAdapter mMainMenuAdapter;
    private BookmarksAdapter mBookmarksAdapter;
    private NotesAdapter mNotesAdapter;
    /**
     * Holds every list row in the order it is added in onCreate, the adapters together with the
     * standalone section and empty views.
     */
    private MergeAdapter mMergeAdapter;

    private ListView mListView;
    /**
     * Empty-state rows that onLoadFinished switches on or off; they stay null when their string is
     * not configured, which is why every use checks for null first.
     */
    private View mEmptyBookmarksView;
    private View mEmptyNotesView;

    private SettingUtils mSettingUtils;
    private AssetUtils mAssetUtils;
    private StringUtils mStringUtils;

    /**
     * Any change to the bookmarks table restarts loader BOOKMARKS_ID. Its result then restarts loader TOPIC_BOOKMARKS_ID with
     * fresh topic ids, so the bookmark rows refresh in two steps.
     */
    private ContentObserver mBookmarksContentObserver = new ContentObserver(new Handler()) {
        // The Handler built at field initialisation makes onChange run on the thread that created
        // the fragment.
        public void onChange(boolean selfChange) {
            LoaderManager.getInstance(MainMenuFragment.this).restartLoader(Constants.Loader.BOOKMARKS_ID, null, MainMenuFragment.this);
        }
    };

    /**
     * Restarts loader NOTES_ID on change; unlike the bookmarks chain, its result goes straight
     * into the notes adapter.
     */
    private ContentObserver mNotesContentObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            LoaderManager.getInstance(MainMenuFragment.this).restartLoader(Constants.Loader.NOTES_ID, null, MainMenuFragment.this);
        }
    };

    /**
     * Sets up the whole adapter structure before any view exists, so onViewCreated only has to
     * attach mMergeAdapter to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mSettingUtils = new SettingUtils(getActivity());
        mAssetUtils = new AssetUtils(getActivity());
        mStringUtils = new StringUtils(getActivity());

        // Must run before the section and empty views are built below, because getSectionView and
        // getEmptyView read the maps it fills.
        initAssets();

        mMergeAdapter = new MergeAdapter();

        //Main Menu
        mMainMenuAdapter = new MainMenuAdapter(getActivity(), null, 0);
        // The menu adapter goes in first, so menu rows sit ahead of the bookmark and note rows.
        mMergeAdapter.addAdapter(mMainMenuAdapter);

        //Bookmarks Section
        if (mStrings.get("bookmarksSectionTitle") != null) {
            // A section header is added only when its title string is configured; without it the
            // bookmarks rows follow the menu directly.
            View sectionView = getSectionView(mStrings.get("bookmarksSectionTitle"));
            mMergeAdapter.addView(sectionView);
        }

        //Bookmarks Empty
        if (mStrings.get("bookmarksEmptyTitle") != null) {
            mEmptyBookmarksView = getEmptyView(mStrings.get("bookmarksEmptyTitle"));
            // Added as a view of its own so onLoadFinished can toggle it with setActive when the
            // bookmarked topics cursor has rows.
            mMergeAdapter.addView(mEmptyBookmarksView);
        }
        // Created whether or not the section title or empty string exists, so bookmark rows are
        // always part of the list.
        mBookmarksAdapter = new BookmarksAdapter(getActivity(), null, 0);
        mMergeAdapter.addAdapter(mBookmarksAdapter);

        //Notes Section
        if (mSettingUtils.isNotesFeatureEnabled()) {
            if (mStrings.get("notesSectionTitle") != null) {
                View sectionView = getSectionView(mStrings.get("notesSectionTitle"));
                mMergeAdapter.addView(sectionView);
            }

            //Notes Empty
            if (mStrings.get("notesEmptyTitle") != null) {
                mEmptyNotesView = getEmptyView(mStrings.get("notesEmptyTitle"));
                mMergeAdapter.addView(mEmptyNotesView);
            }

            // The loader for notes is still started in onActivityCreated; its results are simply
            // dropped when this adapter is null.
            mNotesAdapter = new NotesAdapter(getActivity(), null, 0);
            mMergeAdapter.addAdapter(mNotesAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned layout must contain the menu layout, list view and header title ids that
        // onViewCreated looks up.
        return inflater.inflate(R.layout.lap_fragment_main_menu, container, false);
    }

    /**
     * A zero menuBackground color leaves both the outer layout and the list on their layout
     * background.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //Setup list
        LinearLayout menuLayout = view.findViewById(R.id.lap_main_menu_layout);

        //Menu Background Color
        if (mColors.get("menuBackground", 0) != 0) {
            menuLayout.setBackgroundColor(mColors.get("menuBackground", 0));
        }

        // The fragment itself handles clicks, and onItemClick casts adapterView.getAdapter() to
        // MergeAdapter, so this must stay the merge adapter.
        mListView = view.findViewById(R.id.lap_main_menu_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mMergeAdapter);

        //List Background Color
        if (mColors.get("menuBackground", 0) != 0) {
            mListView.setBackgroundColor(mColors.get("menuBackground"));
        }

        //List Item Selector
        if (mDrawables.get("menuItemSelector") != null) {
            // States are matched in the order added: pressed first, then focused, and the empty
            // state set catches every other state and draws transparent.
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{android.R.attr.state_pressed}, mDrawables.get("menuItemSelector"));
            selector.addState(new int[]{android.R.attr.state_focused}, mDrawables.get("menuItemSelector"));
            // The empty state set matches any state, so it has to be added last or it would
            // override the pressed and focused entries.
            selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            selector.getPadding(new Rect());
            mListView.setSelector(selector);
        }

        //Menu Title
        String showHeaderSetting = mSettingUtils.getSetting("misc_mainmenu_shows_navigationbar");
        TextView menuHeaderTitle = view.findViewById(R.id.lap_main_menu_header_title);

        // Only the exact setting value "YES" shows the header; any other value hides it with GONE
        // so it takes no space.
        if (showHeaderSetting.equals("YES")) {
            menuHeaderTitle.setVisibility(View.VISIBLE);

            //Toolbar Menu Background
            menuHeaderTitle.setBackground(mDrawables.get("toolbarMenuBackground"));

            //Menu Title
            menuHeaderTitle.setText(mStrings.get("menuTitle"));

            //font_view_title
            float viewHeaderFontSize = mAssetUtils.getTextSizeFromSetting("font_view_title");
            // A null typeface or a size of zero or less keeps the layout's own font and size.
            if (mTypefaces.get("fontViewTitle") != null) {
                menuHeaderTitle.setTypeface(mTypefaces.get("fontViewTitle"));
            }
            if (viewHeaderFontSize > 0.0f) {
                menuHeaderTitle.setTextSize(viewHeaderFontSize);
            }

            //color_view_title_text
            if (mColors.get("viewTitleText", 0) != 0) {
                menuHeaderTitle.setTextColor(mColors.get("viewTitleText"));
            }
        } else {
            menuHeaderTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Loaders start here, after the view and adapters exist, because onLoadFinished swaps cursors
     * into adapters created in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Initialize the menu, bookmarks and notes loaders
        LoaderManager.getInstance(this).initLoader(Constants.Loader.MENU_ITEMS_ID, null, this);
        // TOPIC_BOOKMARKS_ID is not started here; it is started only from
        // initTopicsLoaderForBookmarks once the bookmark rows are known.
        LoaderManager.getInstance(this).initLoader(Constants.Loader.BOOKMARKS_ID, null, this);
        LoaderManager.getInstance(this).initLoader(Constants.Loader.NOTES_ID, null, this);
    }

    /**
     * Reads every configurable asset once, up front; later code reads these maps only by the keys
     * set here.
     */
    private void initAssets() {

        //Strings
        mStrings.put("bookmarksSectionTitle", mStringUtils.getString("section_title_bookmarks"));
        // The edit and edit-stop titles are stored like the others but are not read anywhere in
        // this class.
        mStrings.put("bookmarksEmptyTitle", mStringUtils.getString("menu_bookmarks_empty"));
        mStrings.put("bookmarksEditTitle", mStringUtils.getString("menu_bookmarks_edit"));
        mStrings.put("bookmarksEditStopTitle", mStringUtils.getString("menu_bookmarks_edit_stop"));

        mStrings.put("notesSectionTitle", mStringUtils.getString("section_title_notes"));
        mStrings.put("notesEmptyTitle", mStringUtils.getString("menu_notes_empty"));
        mStrings.put("notesEditTitle", mStringUtils.getString("menu_notes_edit"));
        mStrings.put("notesEditStopTitle", mStringUtils.getString("menu_notes_edit_stop"));

        mStrings.put("menuTitle", mStringUtils.getString("menu_title"));

        //Drawables
        mDrawables.put("bookmarksEditIcon", mAssetUtils.getAssetDrawable("menu_icon_bookmarks_edit@2x.png", "gui"));
        // Every drawable comes from the "gui" asset folder by file name; an unavailable asset
        // simply leaves its key unset or null in the map.
        mDrawables.put("notesEditIcon", mAssetUtils.getAssetDrawable("menu_icon_notes_edit@2x.png", "gui"));
        mDrawables.put("menuItemBackground", mAssetUtils.getAssetDrawable("menu_item_background@2x.png", "gui"));
        mDrawables.put("menuSectionBackground", mAssetUtils.getAssetDrawable("menu_section_background@2x.png", "gui"));
        mDrawables.put("menuItemSelector", mAssetUtils.getAssetDrawable("menu_item_background_selected@2x.png", "gui"));
        mDrawables.put("toolbarMenuBackground", mAssetUtils.getAssetDrawable("toolbar_menu_background@2x.png", "gui"));

        //Typeface
        mTypefaces.put("fontMenu", mAssetUtils.getTypefaceFromSetting("font_menu", "fonts"));
        // Typefaces are resolved through settings keys against the "fonts" folder; fontViewTitle
        // styles the header, the other two style section and empty rows.
        mTypefaces.put("fontMenuSection", mAssetUtils.getTypefaceFromSetting("font_menu_section", "fonts"));
        mTypefaces.put("fontViewTitle", mAssetUtils.getTypefaceFromSetting("font_view_title", "fonts"));

        //Colors
        mColors.put("menuBackground", mAssetUtils.getColorFromSetting("color_menu_background"));
        // The header text color prefers color_menu_title_text; when that is zero (unset) it falls
        // back to color_view_title_text.
        if (mAssetUtils.getColorFromSetting("color_menu_title_text") == 0) {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting("color_view_title_text"));
        } else {
            mColors.put("viewTitleText", mAssetUtils.getColorFromSetting("color_menu_title_text"));
        }

        // Section titles and menu rows each get their own color; a zero value means the row keeps
        // its layout color.
        mColors.put("sectionTitleText", mAssetUtils.getColorFromSetting("color_section_title"));
        mColors.put("menuText", mAssetUtils.getColorFromSetting("color_menu_text"));
    }

    /**
     * Inflates a section header row with no parent, so it is styled here from the asset maps and
     * then handed to the MergeAdapter as a standalone view.
     */
    private View getSectionView(String title) {

        // Inflating with a null root means layout params from the XML root are not applied until
        // the list attaches the view.
        View sectionView = getActivity().getLayoutInflater().inflate(R.layout.lap_menu_list_item_section, null);

        LinearLayout layout = sectionView.findViewById(R.id.lap_list_item_layout);

        TextView sectionTitle = layout.findViewById(R.id.lap_menu_title);
        sectionTitle.setText(title);

        //Menu Section Background
        layout.setBackground(mDrawables.get("menuSectionBackground"));

        //font_menu_section
        float sectionFontSize = mAssetUtils.getTextSizeFromSetting("font_menu_section");
        // Uses the font_menu_section size and typeface, which may differ from the font_menu
        // styling of ordinary rows.
        if (mTypefaces.get("fontMenuSection") != null) {
            sectionTitle.setTypeface(mTypefaces.get("fontMenuSection"));
        }
        if (sectionFontSize > 0.0f) {
            sectionTitle.setTextSize(sectionFontSize);
        }

        //color_section_title
        if (mColors.get("sectionTitleText", 0) != 0) {
            sectionTitle.setTextColor(mColors.get("sectionTitleText"));
        }

        return sectionView;
    }

    /**
     * Builds an empty-state row styled like a menu item but with half-transparent text, so it
     * reads as a placeholder.
     */
    private View getEmptyView(String title) {

        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.lap_menu_list_item_empty, null);

        LinearLayout layout = emptyView.findViewById(R.id.lap_list_item_layout);

        TextView sectionTitle = layout.findViewById(R.id.lap_menu_title);

        sectionTitle.setText(title);

        //Menu Item Background
        layout.setBackground(mDrawables.get("menuItemBackground"));

        //font_menu
        float menuFontSize = mAssetUtils.getTextSizeFromSetting("font_menu");
        if (mTypefaces.get("fontMenu") != null) {
            sectionTitle.setTypeface(mTypefaces.get("fontMenu"));
        }
        if (menuFontSize > 0.0f) {
            sectionTitle.setTextSize(menuFontSize);
        }
        //color_menu_text
        if (mColors.get("menuText", 0) != 0) {
            // Keeps the configured RGB but forces alpha to 127; for example 0xFF336699 becomes
            // 0x7F336699, about half opacity.
            int colorWithAlpha = mColors.get("menuText");
            int alpha = 127;
            int red = Color.red(colorWithAlpha);
            int blue = Color.blue(colorWithAlpha);
            int green = Color.green(colorWithAlpha);
            // Color.argb takes red, green, blue in that order, which is why the values read above
            // are passed in that order here.
            colorWithAlpha = Color.argb(alpha, red, green, blue);
            sectionTitle.setTextColor(colorWithAlpha);
        }

        return emptyView;
    }

    /**
     * Observers are registered only while the fragment is resumed; changes made while it is paused
     * are not seen until a later change arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri bookmarksTableContentUri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getActivity());
        Uri notesTableContentUri = NoteProviderMetaData.NoteTableMetaData.getContentUri(getActivity());

        // A null content URI skips registration; onPause still unregisters, which is safe for an
        // observer that was never registered.
        if (bookmarksTableContentUri != null) {
            contentResolver.registerContentObserver(bookmarksTableContentUri, false, mBookmarksContentObserver);
        }

        if (notesTableContentUri != null) {
            // The notes observer also listens to descendant URIs (notifyForDescendants true),
            // while the bookmarks observer only reacts to the exact table URI.
            contentResolver.registerContentObserver(notesTableContentUri, true, mNotesContentObserver);
        }
    }

    /**
     * Pairs with onResume so the observers never restart loaders while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ContentResolver contentResolver = getActivity().getContentResolver();

        //unregister your observer
        contentResolver.unregisterContentObserver(mBookmarksContentObserver);
        contentResolver.unregisterContentObserver(mNotesContentObserver);
    }

    /**
     * Builds each query URI from the table's content URI plus a fixed path segment; an unknown id
     * is logged and returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Uri.Builder uriBuilder = null;

        // Path segments per loader: menu gets "nested", bookmarks and notes get "not_deleted",
        // topics get "bookmarked".
        switch (loaderId) {
            case Constants.Loader.MENU_ITEMS_ID:
                //Menu
                uriBuilder = MenuProviderMetaData.MenuTableMetaData.getContentUri(getActivity()).buildUpon();
                uriBuilder.appendEncodedPath("nested");
                break;
            case Constants.Loader.BOOKMARKS_ID:
                //Get bookmarks
                uriBuilder = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getActivity()).buildUpon();
                uriBuilder.appendEncodedPath("not_deleted");
                break;
            case Constants.Loader.NOTES_ID:
                //Get notes
                uriBuilder = NoteProviderMetaData.NoteTableMetaData.getContentUri(getActivity()).buildUpon();
                uriBuilder.appendEncodedPath("not_deleted");
                break;
            case Constants.Loader.TOPIC_BOOKMARKS_ID:
                //Get topics
                uriBuilder = TopicProviderMetaData.TopicTableMetaData.getContentUri(getActivity()).buildUpon();
                uriBuilder.appendEncodedPath("bookmarked");
                break;
            default:
                Log.e(LOG_TAG, "Unknown loader id found");
                return null;
        }

        // Stays null for every loader started without a bundle, so their queries run with no
        // selection.
        String whereClause = null;
        String[] selectionArgs = null;

        // Only loader TOPIC_BOOKMARKS_ID is started with a bundle, so only the topics query gets a selection.
        if (bundle != null) {
            ArrayList<String> topicIds = bundle.getStringArrayList("topic_ids");
            if (topicIds != null) {
                // An empty id list leaves the selection and its arguments null, so the topics
                // query then runs with no selection at all.
                if (topicIds.size() > 0) {
                    // One bind argument per id, in list order, so each "?" below lines up with one
                    // id.
                    selectionArgs = topicIds.toArray(new String[topicIds.size()]);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("?");
                    // Builds a comma-separated placeholder list with one "?" per id; for 3 ids the
                    // loop runs twice, giving "?,?,?".
                    for (int i = 1; i < topicIds.size(); i++) {
                        stringBuilder.append(",?");
                    }
                    whereClause = stringBuilder.toString();
                }
            }
        }
        // Projection and sort order are null, so the provider's defaults decide the columns and
        // row order.
        return new CursorLoader(getActivity(), uriBuilder.build(), null, whereClause, selectionArgs, null);
    }

    /**
     * Routes each finished cursor by loader id; only the bookmarks loader's cursor is not shown,
     * it just feeds the next loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        //Send data to adapter to be processed
        if (loader.getId() == Constants.Loader.MENU_ITEMS_ID) {
            // swapCursor leaves closing the old cursor to the loader, which owns the cursors it
            // delivers.
            mMainMenuAdapter.swapCursor(cursor);
        } else if (loader.getId() == Constants.Loader.TOPIC_BOOKMARKS_ID) {

            //Bookmarked topics
            mBookmarksAdapter.swapCursor(cursor);

            if (mEmptyBookmarksView != null) {
                // The empty row is active exactly when the topics cursor has no rows; for example
                // 0 rows shows it, 2 rows hides it.
                mMergeAdapter.setActive(mEmptyBookmarksView, !(cursor.getCount() > 0));
            }

        } else if (loader.getId() == Constants.Loader.BOOKMARKS_ID) {
            // The bookmark cursor only supplies topic ids; the rows the user sees come later from
            // TOPIC_BOOKMARKS_ID.
            initTopicsLoaderForBookmarks(cursor);
        } else if (loader.getId() == Constants.Loader.NOTES_ID) {

            //Notes
            if (mNotesAdapter != null) {
                // When notes are disabled this adapter is null and the cursor is ignored.
                mNotesAdapter.swapCursor(cursor);
                if (mEmptyNotesView != null) {
                    mMergeAdapter.setActive(mEmptyNotesView, !(cursor.getCount() > 0));
                }
            }
        }
    }

    /**
     * Collects the topic_id of every bookmark row and restarts loader TOPIC_BOOKMARKS_ID with them. restartLoader
     * is used rather than initLoader so that a changed id list replaces the old query.
     */
    private void initTopicsLoaderForBookmarks(Cursor cursor) {
        // A null cursor returns before restarting the topics loader, so the bookmarks list keeps
        // its previous rows.
        if (cursor == null) {
            Log.w(LOG_TAG, "initTopicsLoaderForBookmarks failed. Cursor was null");
            return;
        }

        // Stays empty for an empty cursor, because moveToFirst fails and isAfterLast is then true,
        // so the loop below never runs.
        ArrayList<String> topicIdsList = new ArrayList<>();

        //Extract the topic id and build query
        try {
            // Walks the rows from the first, so the ids keep the cursor's row order.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Looks up the "topic_id" column by name on each row; null values are added to the
                // list as they are.
                final String topicId = cursor.getString(cursor.getColumnIndex("topic_id"));
                topicIdsList.add(topicId);
                cursor.moveToNext();
            }
        } catch (CursorIndexOutOfBoundsException e) {
            // Only logged; ids read before the exception are still passed on to the topics loader.
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        }

        //Init topics loader
        Bundle bundle = new Bundle();
        // The key "topic_ids" must match the one read in onCreateLoader, or the topics query runs
        // with no selection.
        bundle.putStringArrayList("topic_ids", topicIdsList);
        // Loader TOPIC_BOOKMARKS_ID's results arrive later in onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(Constants.Loader.TOPIC_BOOKMARKS_ID, bundle, this);
    }

    /**
     * Releases the cursors the loaders are about to close, so the adapters no longer hold them.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case Constants.Loader.MENU_ITEMS_ID:
                // Passing null empties the adapter without closing anything, since the loader owns
                // the cursor.
                mMainMenuAdapter.swapCursor(null);
                break;
            case Constants.Loader.TOPIC_BOOKMARKS_ID:
                mBookmarksAdapter.swapCursor(null);
                break;
            // Loader BOOKMARKS_ID's cursor was never handed to an adapter, so there is nothing to release.
            case Constants.Loader.BOOKMARKS_ID:
                //Do nothing here
                break;
            case Constants.Loader.NOTES_ID:
                if (mNotesAdapter != null) {
                    mNotesAdapter.swapCursor(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The MergeAdapter view type tells which sub-adapter owns the clicked row. Types TYPE_MENU_ITEM and 4 are
     * cast to the menu and bookmarks adapters, note rows are found by their adapter (their type
     * depends on the optional views before them), and the section and empty rows fall through
     * with no action.
     */
    public void onItemClick(AdapterView<?> adapterView, View selectedView, int positionInList, long id) {

        //Here comes the methods for selecting items in menu

        int selectedListType = ((MergeAdapter) adapterView.getAdapter()).getItemViewType(positionInList);
        // Only set and read in the menu branch below.
        String action;
        if (selectedListType == MainMenuAdapter.TYPE_MENU_ITEM) {
            MergeAdapter adapter = (MergeAdapter) adapterView.getAdapter();
            MainMenuAdapter mainMenuAdapter = (MainMenuAdapter) adapter.getAdapter(positionInList);
            Cursor cursor = mainMenuAdapter.getCursor();
            // A click before the menu loader has delivered any data is ignored.
            if (cursor == null) {
                return;
            }

            // Maps the row id passed to onItemClick back to a position in the adapter's own
            // cursor, because the list position also counts rows of other sub-adapters.
            int realPosWithinAdapterIndex = mainMenuAdapter.getPositionWithItemId(id);
            cursor.moveToPosition(realPosWithinAdapterIndex);

            action = cursor.getString(cursor.getColumnIndex("action"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            String titleValue = cursor.getString(cursor.getColumnIndex("title"));

            //FA - menu_select
            LapBundle activeBundle = BundleProvider.getActiveLapBundle(getActivity());
            // An analytics broadcast carrying the active bundle's product info and the row title
            // goes out before the action runs, even when the action value matches no case below.
            Intent faMenuSelectIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            faMenuSelectIntent.putExtra("com.valvifen.android.product_info", activeBundle.getProductInformation());
            faMenuSelectIntent.putExtra("event_name", "menu_select");
            Bundle faMenuSelectBundle = new Bundle();
            faMenuSelectBundle.putString("topic_title", titleValue);
            faMenuSelectIntent.putExtra("key_bundle", faMenuSelectBundle);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(faMenuSelectIntent);

            Intent menuIntent = new Intent();
            // The cursor's "action" column picks what happens and "value" is its argument, such as
            // a topic, a file, a table name or a link; an action matching no case does nothing
            // more.
            switch (action) {
                case "topic":
                    menuIntent.putExtra("topic", value);
                    menuIntent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC");
                    menuIntent.setClass(getActivity(), ManualViewerActivity.class);
                    ((BaseActivity) getActivity()).closeNavigationDrawer();
                    getActivity().startActivity(menuIntent);
                    break;
                case "file":
                    menuIntent.putExtra("file", value);
                    menuIntent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_PDF");
                    menuIntent.setClass(getActivity(), ManualViewerActivity.class);
                    ((BaseActivity) getActivity()).closeNavigationDrawer();
                    getActivity().startActivity(menuIntent);
                    break;
                case "list_bundles":
                    // Bundle picking is not done here; it is sent as a local broadcast for another
                    // component to handle.
                    menuIntent.setAction("com.valvifen.android.lap.ACTION_SHOW_BUNDLE_PICKER");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(menuIntent);
                    break;
                case "show_menu":
                    // The row's value is the table name to show and its title becomes the submenu
                    // title.
                    Bundle subMenuBundle = new Bundle();
                    subMenuBundle.putString("table", value);
                    subMenuBundle.putString("title", titleValue);
                    showSubMenu(subMenuBundle);
                    break;
                case "show_topic_list":
                    Bundle topicListMenuBundle = new Bundle();
                    topicListMenuBundle.putString("title", titleValue);
                    topicListMenuBundle.putString("table", value);
                    showTopicListMenu(topicListMenuBundle);
                    break;
                case "show_alert":
                    // Reads the "value" column again; it holds the text shown in the info dialog.
                    String alertMsg = cursor.getString(cursor.getColumnIndex("value"));
                    ((BaseActivity) getActivity()).showDialog(InfoDialog.newInstance(alertMsg));
                    break;
                // The value is a link that handleNativeUrl parses; links with a scheme other than
                // "native" are ignored there.
                case "native_url":
                    String nativeUrl = cursor.getString(cursor.getColumnIndex("value"));
                    handleNativeUrl(nativeUrl);
                    break;
            }
        } else if (selectedListType == 4) {
            MergeAdapter adapter = (MergeAdapter) adapterView.getAdapter();
            BookmarksAdapter bookmarksAdapter = (BookmarksAdapter) adapter.getAdapter(positionInList);
            Cursor cursor = bookmarksAdapter.getCursor();

            if (cursor == null) {
                return;
            }

            // Same id-to-position mapping as the menu branch, against the bookmarks adapter's
            // cursor.
            int realPosWithinAdapterIndex = bookmarksAdapter.getPositionWithItemId(id);
            cursor.moveToPosition(realPosWithinAdapterIndex);

            final String filename = cursor.getString(cursor.getColumnIndex("filename"));
            final String titleValue = cursor.getString(cursor.getColumnIndex("title"));

            //FA - bookmark_select
            LapBundle activeBundle = BundleProvider.getActiveLapBundle(getActivity());
            Intent faMenuSelectIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            faMenuSelectIntent.putExtra("event_name", "bookmark_select");
            Bundle faMenuSelectBundle = new Bundle();
            faMenuSelectBundle.putString("topic_title", titleValue);
            faMenuSelectIntent.putExtra("key_bundle", faMenuSelectBundle);
            faMenuSelectIntent.putExtra("com.valvifen.android.product_info", activeBundle.getProductInformation());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(faMenuSelectIntent);

            // Opens the bookmarked topic by its "filename" column, closing the drawer first like
            // the menu topic action.
            Intent intent = new Intent(getActivity(), ManualViewerActivity.class);
            intent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC");
            intent.putExtra("topic", filename);
            ((BaseActivity) getActivity()).closeNavigationDrawer();
            getActivity().startActivity(intent);

        } else if (mNotesAdapter != null && ((MergeAdapter) adapterView.getAdapter()).getAdapter(positionInList) == mNotesAdapter) {
            // Matched by adapter identity rather than view type, so a note row is found wherever
            // it sits in the merged list.
            MergeAdapter adapter = (MergeAdapter) adapterView.getAdapter();
            NotesAdapter notesAdapter = (NotesAdapter) adapter.getAdapter(positionInList);
            Cursor cursor = notesAdapter.getCursor();

            if (cursor == null) {
                return;
            }

            // Without this move the cursor would be read at whatever row it was last left on.
            int realPosWithinAdapterIndex = notesAdapter.getPositionWithItemId(id);
            cursor.moveToPosition(realPosWithinAdapterIndex);

            // Column INDEX_TOPIC_ID is read by index. The intent below passes it as the topic to open.
            String topicValue = cursor.getString(NoteProviderMetaData.NoteTableMetaData.INDEX_TOPIC_ID);

            Intent menuIntent = new Intent(getActivity(), ManualViewerActivity.class);
            menuIntent.setAction("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC");
            menuIntent.putExtra("topic", topicValue);
            // The show_note flag is what separates this from a plain topic load with the same
            // action.
            menuIntent.putExtra("show_note", true);
            ((BaseActivity) getActivity()).closeNavigationDrawer();
            getActivity().startActivity(menuIntent);
        }
    }

    //Shows a new submenu
    public void showSubMenu(Bundle fragmentBundle) {

        // Both steps, hiding this fragment and showing the submenu, go into one transaction so a
        // single Back press reverses them together.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.animator.lap_slide_in_right, R.animator.lap_slide_out_left, R.animator.lap_slide_in_left, R.animator.lap_slide_out_right);

        //Hide the MainMenuFragment
        Fragment mainMenuFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // An existing SubMenuFragment is shown as it is; fragmentBundle is used only when a new
        // instance is created.
        Fragment subMenuFragment = fragmentManager.findFragmentByTag("SubMenuFragment");
        // This fragment is hidden, not removed, so it keeps its list and loaders while the submenu
        // is on screen.
        fragmentTransaction.hide(mainMenuFragment);

        //Check if there is an existing fragment.
        if (subMenuFragment == null) {
            // New submenus are added into the navigation drawer container under the tag looked up
            // above.
            subMenuFragment = new SubMenuFragment();
            subMenuFragment.setArguments(fragmentBundle);
            fragmentTransaction.add(R.id.lap_navigation_drawer, subMenuFragment, "SubMenuFragment");
        } else {
            //If there is a previous instance of the fragment
            fragmentTransaction.show(subMenuFragment);
        }

        // The back stack entry lets Back undo the hide and the add or show, playing the pop
        // animations set above.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    //Handles native:// links: search, modal (image or external page) and external
    public void handleNativeUrl(String nativeUrl) {
        // Splits the link into scheme, host and query, for example host "modal" with query
        // parameters type and src.
        Uri urlUri = Uri.parse(nativeUrl);

        // Only "native" links are handled; the host then names the action: search, modal or
        // external.
        if (urlUri.getScheme().equals("native")) {
            String action = urlUri.getHost();

            // The host is compared with equals on the parsed value, so a link without a host fails
            // here.
            if (action.equals("search")) {
                loadSearchUrl();
            } else if (action.equals("modal")) {
                // The modal's "type" parameter picks image or external; any other value, or none,
                // does nothing.
                String modalType = urlUri.getQueryParameter("type");

                // For type "image" the "src" parameter is the image path passed to
                // ImageViewerActivity.
                if ("image".equals(modalType)) {
                    loadImageUrlDialog(urlUri.getQueryParameter("src"));
                }

                // For type "external", "src" is the page to load and "color" the dialog background
                // in hex without a leading '#'.
                if ("external".equals(modalType)) {
                    String externalUrl = urlUri.getQueryParameter("src");
                    String colorHex = urlUri.getQueryParameter("color");
                    // No color parameter means white, so a missing value becomes "#FFFFFF".
                    if (colorHex == null) {
                        colorHex = "FFFFFF";
                    }
                    // Adds the '#' that Color.parseColor expects; for example "FF0000" becomes
                    // "#FF0000".
                    colorHex = "#" + colorHex;
                    loadWebUrlDialog(externalUrl, colorHex);
                }
            } else if (action.equals("external")) {
                // The "url" parameter is handed to the activity to show inline rather than in a
                // dialog.
                String urlPath = urlUri.getQueryParameter("url");
                ((BaseActivity) getActivity()).showExternalUrlInline(urlPath);
            }
        }

    }

    /**
     * Opens the image viewer as a separate activity; the drawer is left as it is.
     */
    public void loadImageUrlDialog(String imgPath) {
        Intent imageViewIntent = new Intent(getActivity(), ImageViewerActivity.class);
        imageViewIntent.putExtra("image_path", imgPath);
        startActivity(imageViewIntent);
    }

    /**
     * Closes the navigation drawer before opening the search drawer.
     */
    public void loadSearchUrl() {
        ((BaseActivity) getActivity()).closeNavigationDrawer();
        ((BaseActivity) getActivity()).openSearchDrawer();
    }

    /**
     * Shows the external page in a full-screen dialog whose background comes from colorHex; a
     * malformed color string makes Color.parseColor throw an IllegalArgumentException.
     */
    public void loadWebUrlDialog(String externalUrl, String colorHex) {
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.lap_dialog_web_view);
        // Starts from the window's current attributes and widens them to MATCH_PARENT; they are
        // applied after show() at the end of the method.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Background of the modal layout in the requested color
        LinearLayout web_modal_layout = (LinearLayout) dialog.findViewById(R.id.web_modal_layout);
        int colorValue = Color.parseColor(colorHex);
        web_modal_layout.setBackgroundColor(colorValue);

        // The web view, spinner and connectivity views must all exist in lap_dialog_web_view for
        // the lookups below.
        WebView dialogWebView = (WebView) dialog.findViewById(R.id.webview);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.web_modal_spinner);
        // Loads right away when a network is up; otherwise an offline panel is shown instead.
        if (isNetworkAvailable()) {
            initializeDialogWebView(dialogWebView, externalUrl, progressBar);
        } else {
            // The web view stays hidden until a retry succeeds, and initializeDialogWebView makes
            // it visible again.
            dialogWebView.setVisibility(View.GONE);

            // Show connectivity layout; once the network is available, the button loads the web view.
            LinearLayout connectivityLayout = (LinearLayout) dialog.findViewById(R.id.connectivity_layout);
            connectivityLayout.setVisibility(View.VISIBLE);

            Button connectivityDialogButton = (Button) dialog.findViewById(R.id.connectivity_dialog_button);
            connectivityDialogButton.setOnClickListener(view -> {
                // A press while still offline does nothing, so the panel stays up until a press
                // finds a network.
                if (isNetworkAvailable()) {
                    connectivityLayout.setVisibility(View.GONE);
                    initializeDialogWebView(dialogWebView, externalUrl, progressBar);
                }
            });
        }
        // Cancelable, so Back or an outside touch dismisses the dialog.
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Enables JavaScript and DOM storage, starts the load and ties the spinner to page start and
     * finish events.
     */
    public void initializeDialogWebView(WebView dialogWebView, String externalUrl, ProgressBar progressBar) {
        dialogWebView.setVisibility(View.VISIBLE);
        dialogWebView.getSettings().setJavaScriptEnabled(true);
        dialogWebView.getSettings().setDomStorageEnabled(true);
        dialogWebView.loadUrl(externalUrl);

        // The client shows the spinner on each page start and hides it on finish, including pages
        // reached through links inside the view.
        dialogWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same flow as showSubMenu, with the "TopicListMenuFragment" tag. An existing instance is shown
     * again for the same table and replaced for another one.
     */
    public void showTopicListMenu(Bundle fragmentBundle) {
        // Unlike showSubMenu, an existing topic list fragment is kept only when its "table"
        // argument matches the new one.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.lap_slide_in_right, R.animator.lap_slide_out_left, R.animator.lap_slide_in_left, R.animator.lap_slide_out_right);

        //Hide the MainMenuFragment
        Fragment mainMenuFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        Fragment topicListMenuFragment = fragmentManager.findFragmentByTag("TopicListMenuFragment");
        fragmentTransaction.hide(mainMenuFragment);
        // TextUtils.equals treats two null tables as equal, so a null table on both sides reuses
        // the existing fragment.
        if (topicListMenuFragment != null && !TextUtils.equals(fragmentBundle.getString("table"),
                topicListMenuFragment.getArguments().getString("table"))) {
            fragmentTransaction.remove(topicListMenuFragment);
            topicListMenuFragment = null;
        }

        //Check if there is an existing fragment.
        if (topicListMenuFragment == null) {
            topicListMenuFragment = new TopicListMenuFragment();
            topicListMenuFragment.setArguments(fragmentBundle);
            fragmentTransaction.add(R.id.lap_navigation_drawer, topicListMenuFragment, "TopicListMenuFragment");
        } else {
            //If there is a previous instance of the fragment
            fragmentTransaction.show(topicListMenuFragment);
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Reports a network only when there is an active network and it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as in airplane mode, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}

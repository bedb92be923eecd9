/*
 * Shows manual content in a WebView and picks the first page from an incoming intent, from a topic
 * row in an external configuration provider, or from the configured initial topic or file; PDF
 * files go to PSPDFKitInitHelper. Data moves through cursor loaders. handleIntent or a finished
 * page load starts a loader by id, and onLoadFinished reads the row to load a topic, open a PDF,
 * or restyle the toolbars and bottom nav bar for the topic now shown. The WebView and chrome
 * clients report page finishes, special links and full-screen video back through the listener
 * methods here. The current topic name is derived from the WebView's file URL, and bookmark, note
 * and feedback actions use that name. Content observers, registered in onResume and removed in
 * onPause, keep the bookmark and note buttons in step with the database.
 */
package com.valvifen.android.lap.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.dialog.AddNoteDialog;
import com.valvifen.android.lap.dialog.FeedbackDialog;
import com.valvifen.android.lap.dialog.TOCDialog;
import com.valvifen.android.lap.helper.PSPDFKitInitHelper;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.ExternalTopicProviderMetaData;
import com.valvifen.android.lap.provider.FilesProviderMetaData;
import com.valvifen.android.lap.provider.NoteProviderMetaData;
import com.valvifen.android.lap.provider.TopicProviderMetaData;
import com.valvifen.android.lap.utils.BookmarkUtils;
import com.valvifen.android.lap.utils.NoteUtils;
import com.valvifen.android.lap.utils.PrefUtils;
import com.valvifen.android.lap.utils.TOCUtils;
import com.valvifen.android.lap.view.CheckableImageButton;
import com.valvifen.android.lap.webview.LapWebChromeClient;
import com.valvifen.android.lap.webview.LapWebViewClient;
import com.valvifen.android.lap.webview.WebViewInterface;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that displays the main manual interface in which the user can view
 * manual content in the form of html, pdf, and image files.
 */
public class ManualViewerActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        LapWebViewClient.LapWebViewClientListener,
        LapWebChromeClient.LapWebChromeClientListener,
        BookmarkUtils.BookmarksDatabaseListener,
        AddNoteDialog.AddNoteDialogListener,
        FeedbackDialog.FeedbackDialogListener,
        TOCDialog.TOCDialogListener {
    private static final String LOG_TAG = "ManualViewerActivity";
    /**
     * Holds the WebView's custom view, such as full-screen video, while one is shown; it is empty
     * and hidden otherwise.
     */
    private FrameLayout mVideoContainer;
    /**
     * Parent of the toolbar and web view container while the topic shows its top toolbar;
     * onLoadFinished moves both children between this layout and mFullScreenContainerLayout.
     */
    private LinearLayout mStandardContainerLayout;
    /**
     * Used as the parent instead when the topic hides its top toolbar, so the transparent toolbar
     * is stacked over the web content rather than above it.
     */
    private FrameLayout mFullScreenContainerLayout;
    private RelativeLayout mWebViewContainer;
    private FrameLayout mNavBarContainer;
    private RelativeLayout mNavBar;
    private BookmarkUtils mBookmarkUtils;
    private LapWebViewClient mLapWebViewClient;
    private LapWebChromeClient mLapWebChromeClient;
    private NoteUtils mNoteUtils;
    /**
     * Set from the intent's show_note extra; the next TOPIC_ID result opens the note dialog once
     * and then clears it.
     */
    private boolean mShowTopicNoteOnLoad;
    private WebView mWebView;
    private TOCUtils mTOCUtils;
    /**
     * The feature flags are read once in onCreate. They decide which nav bar buttons are visible
     * and which ones invalidateNavBarButtons refreshes.
     */
    private boolean mIsTOCFeatureEnabled;
    /**
     * Row _id of the topic last read from the topics provider, or 0 when no row was found. It keys
     * the TOC lookups and lets onLoadFinished skip a repeated result for the same row.
     */
    private int mCurrentPageId;
    private boolean mIsNotesFeatureEnabled;
    private boolean mIsFeedbackFeatureEnabled;
    /**
     * Runs on the main thread through the Handler made here. On any bookmark table change it
     * re-reads whether the current topic is bookmarked and sets the button's checked state, so
     * async adds and removes show up without a reload.
     */
    private ContentObserver mBookmarksContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            String currentTopic = getCurrentTopic();
            if (mNavBar != null && currentTopic != null) {
                CheckableImageButton bookmarkButton = mNavBar.findViewById(R.id.lap_bookmark_btn);
                bookmarkButton.setChecked(mBookmarkUtils.isPageBookmarked(currentTopic));
            }
        }
    };

    /*
     * Note content observer to watch for notes changes and
     * adjust the note button state accordingly.
     */
    private ContentObserver mNotesContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Skipped when notes are off, because the note button is hidden and has no state to
            // keep.
            if (mIsNotesFeatureEnabled) {
                String currentTopic = getCurrentTopic();
                if (mNavBar != null && currentTopic != null) {
                    CheckableImageButton noteButton = mNavBar.findViewById(R.id.lap_note_btn);
                    noteButton.setChecked(mNoteUtils.pageHasNote(currentTopic));
                }
            }
        }
    };

    /**
     * The helpers and feature flags are set before initViews, because initViews shows or hides
     * buttons based on the flags. A saved state restores the WebView history instead of handling
     * the launch intent again, so syncs and the initial topic lookup are not repeated after
     * recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lap_activity_manual_viewer);
        mNoteUtils = new NoteUtils(this);
        mTOCUtils = new TOCUtils(this);
        mBookmarkUtils = new BookmarkUtils(this);
        mIsTOCFeatureEnabled = mSettingUtils.isTOCFeatureEnabled();
        mIsNotesFeatureEnabled = mSettingUtils.isNotesFeatureEnabled();
        mIsFeedbackFeatureEnabled = mSettingUtils.isFeedbackFeatureEnabled();
        initViews();
        initActionBar();
        initNavigationDrawer();
        if (savedInstanceState != null) {
            // Restores the WebView's back/forward list and page; the toolbar and nav bar state
            // follow once the restored page finishes and the TOPIC_ID loader runs.
            mWebView.restoreState(savedInstanceState);
        } else {
            if (getIntent() != null) {
                handleIntent(getIntent());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers are registered here and unregistered in onPause, so they only react while the
        // activity is in the foreground; a null content URI skips registration.
        Uri bookmarksUri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(this);
        if (bookmarksUri != null) {
            getContentResolver().registerContentObserver(bookmarksUri,
                    false, mBookmarksContentObserver);
        }

        Uri noteUri = NoteProviderMetaData.NoteTableMetaData.getContentUri(this);
        if (noteUri != null) {
            // Notes are observed with notifyForDescendants true, so changes to child URIs under
            // the note table also fire; bookmarks at 158 only react to the table URI itself.
            getContentResolver().registerContentObserver(noteUri,
                    true, mNotesContentObserver);
        }

        // The web view is looked up again from the current layout before being resumed and
        // focused.
        mWebView = findViewById(R.id.lap_web_view);

        if (mWebView != null) {
            mWebView.onResume();
            mWebView.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying these two loaders drops any pending file or external-topic result, so it is
        // not delivered after the activity is paused. A later intent restarts them through
        // restartLoader.
        LoaderManager.getInstance(this).destroyLoader(Constants.Loader.FILE_ID);
        LoaderManager.getInstance(this).destroyLoader(Constants.Loader.INITIAL_EXTERNAL_TOPIC_ID);
        getContentResolver().unregisterContentObserver(mBookmarksContentObserver);
        getContentResolver().unregisterContentObserver(mNotesContentObserver);
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; only the WebView's state is saved here.
        mWebView.saveState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent runs the same path as a first launch: the syncs, then the topic, PDF or
        // initial-page lookup.
        handleIntent(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mStandardContainerLayout = findViewById(R.id.lap_standard_container_layout);
        mFullScreenContainerLayout = findViewById(R.id.lap_full_screen_container_layout);
        mWebViewContainer = findViewById(R.id.lap_web_view_container_layout);
        mVideoContainer = findViewById(R.id.lap_video_container_layout);
        mNavBarContainer = findViewById(R.id.lap_nav_bar_container_layout);

        mWebView = findViewById(R.id.lap_web_view);
        if (mWebView != null) {
            // The WebView cache is cleared on every initViews call, so topic HTML is read from
            // disk again.
            mWebView.clearCache(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.setVerticalScrollBarEnabled(true);
            mLapWebViewClient = new LapWebViewClient();
            mLapWebViewClient.addLapWebViewClientListener(this);
            mWebView.setWebViewClient(mLapWebViewClient);

            mLapWebChromeClient = new LapWebChromeClient();
            mLapWebChromeClient.addLapWebChromeClientListener(this);
            mWebView.setWebChromeClient(mLapWebChromeClient);
            // Pages can call WebViewInterface methods through the JavaScript name Android, which
            // is possible because JavaScript is enabled just above.
            mWebView.addJavascriptInterface(new WebViewInterface(this, this), "Android");
        }

        mNavBar = findViewById(R.id.lap_nav_bar_layout);
        // The asset background replaces the layout default only when the asset is found.
        Drawable resourceDrawable = mAssetUtils.getAssetDrawable("toolbar_bottom_background@2x.png", "gui");
        if (resourceDrawable != null) {
            mNavBar.setBackgroundDrawable(resourceDrawable);
        }

        CheckableImageButton backButton = mNavBar.findViewById(R.id.lap_back_btn);
        setImageButtonDrawable(backButton, "toolbar_icon_back_android.png", null);
        // These are the first enabled states; invalidateNavBarButtons updates them after each
        // topic load.
        backButton.setEnabled(mWebView.canGoBack());
        backButton.setOnClickListener(view -> navigateBack());

        CheckableImageButton forwardButton = mNavBar.findViewById(R.id.lap_forward_btn);
        setImageButtonDrawable(forwardButton, "toolbar_icon_forward_android.png", null);
        forwardButton.setEnabled(mWebView.canGoForward());
        forwardButton.setOnClickListener(view -> navigateForward());

        CheckableImageButton notesButton = mNavBar.findViewById(R.id.lap_note_btn);
        if (mIsNotesFeatureEnabled) {
            notesButton.setVisibility(View.VISIBLE);
            notesButton.setOnClickListener(view -> showNoteDialog());
            setImageButtonDrawable(notesButton,
                    "toolbar_icon_notes_android.png",
                    "toolbar_icon_notes_selected_android.png");
        } else {
            notesButton.setVisibility(View.GONE);
        }

        CheckableImageButton bookmarkButton = mNavBar.findViewById(R.id.lap_bookmark_btn);
        setImageButtonDrawable(bookmarkButton,
                "toolbar_icon_bookmarks_android.png",
                "toolbar_icon_bookmarks_selected_android.png");

        // The click handler toggles the button first, so toggleBookmark receives the new state:
        // checked means add, unchecked means remove. The bookmark observer later re-reads the
        // stored state.
        bookmarkButton.setOnClickListener(view -> {
            CheckableImageButton button = (CheckableImageButton) view;
            button.toggle();
            toggleBookmark(button.isChecked());
        });

        CheckableImageButton tocButton = mNavBar.findViewById(R.id.lap_toc_btn);
        if (mIsTOCFeatureEnabled) {
            tocButton.setVisibility(View.VISIBLE);
            setImageButtonDrawable(tocButton,
                    "toolbar_icon_toc_android.png",
                    "toolbar_icon_toc_selected_android.png");

            tocButton.setOnClickListener(view -> showTOCDialog());
        } else {
            tocButton.setVisibility(View.GONE);
        }

        // The TOC button is placed left of the note button only when both are shown; otherwise its
        // position comes from the layout file.
        if (mIsNotesFeatureEnabled && mIsTOCFeatureEnabled) {
            RelativeLayout.LayoutParams tocLayoutParams = (RelativeLayout.LayoutParams)
                    tocButton.getLayoutParams();
            tocLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.lap_note_btn);
        }

        CheckableImageButton feedbackButton = mNavBar.findViewById(R.id.lap_feedback_btn);
        if (mIsFeedbackFeatureEnabled) {
            feedbackButton.setVisibility(View.VISIBLE);
            // The feedback flow starts at the "was this helpful" state; a negative answer reopens
            // it in the questions state through onFeedbackDialogNegativeClick.
            feedbackButton.setOnClickListener(view -> showFeedbackDialog(FeedbackDialog.STATE_WAS_THIS_HELPFUL));
            // The same asset is used for the normal and checked states, so setting the feedback
            // button checked does not change how it looks.
            setImageButtonDrawable(feedbackButton,
                    "toolbar_icon_feedback_android.png",
                    "toolbar_icon_feedback_android.png");
        } else {
            feedbackButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the previous WebView page only when the chrome client does not consume
            // it (for example to close custom video), neither drawer is open, and there is
            // history. Otherwise the base class handles the key. Unlike the nav bar button, this
            // path sends no back_button_press broadcast.
            if (!(mLapWebChromeClient != null &&
                    mLapWebChromeClient.onBackPressed()) &&
                    !mDrawerLayout.isDrawerOpen(Gravity.START) &&
                    !mDrawerLayout.isDrawerOpen(Gravity.END) &&
                    mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lap_manual_viewer_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.lap_menu_item_search);
        // The menu's own icon is replaced only when a toolbar_search_icon drawable was loaded.
        if (mDrawables.get("toolbar_search_icon") != null) {
            searchItem.setIcon(mDrawables.get("toolbar_search_icon"));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search opens the search drawer instead of a new screen.
        if (item.getItemId() == R.id.lap_menu_item_search) {
            openSearchDrawer();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles an intent by either syncing the database or loading a topic
     * or pdf.
     *
     * @param intent Any intent.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Both extras default to false. show_note is stored now and used later, when the topic's
        // row arrives in onLoadFinished.
        boolean performApiSync = intent.getBooleanExtra("perform_api_syncs", false);
        mShowTopicNoteOnLoad = intent.getBooleanExtra("show_note", false);
        if (performApiSync) {
            checkForBundleUpdateAsync(false);
        }

        // Bookmark and note syncs start on every handled intent, independent of the action and
        // before any content loads.
        if (mSettingUtils.isSyncBookmarksEnabled()) {
            mBookmarkUtils.syncBookmarksAsync();
        }

        if (mSettingUtils.isNotesFeatureEnabled()) {
            mNoteUtils.syncNotesAsync();
        }

        // ACTION_LOAD_TOPIC loads the topic HTML directly, and ACTION_LOAD_PDF looks up the file
        // row first. Any other action loads nothing. An intent with no action starts the
        // INITIAL_EXTERNAL_TOPIC_ID loader, whose result chooses between an external topic and the
        // initial topic or file.
        if (!TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals("com.valvifen.android.lap.intent.ACTION_LOAD_TOPIC")) {
                String topic = intent.getStringExtra("topic");
                loadWebViewTopic(topic);
            } else if (intent.getAction().equals("com.valvifen.android.lap.intent.ACTION_LOAD_PDF")) {
                Bundle bundle = new Bundle();
                String filename = intent.getStringExtra("file");
                // The file name is passed to onCreateLoader under file_key and appended as a path
                // to the files content URI.
                bundle.putString("file_key", filename);
                LoaderManager.getInstance(this).restartLoader(Constants.Loader.FILE_ID, bundle, this);
            }
        } else {
            // No action: look up the active external topic first
            LoaderManager.getInstance(this).restartLoader(Constants.Loader.INITIAL_EXTERNAL_TOPIC_ID, null, this);
        }
    }

    /**
     * Loads either the provided initial topic or the provided initial file.
     */
    private void loadInitialTopicOrFile() {
        // A configured initial topic wins over an initial file. For example, if misc_initial_topic
        // is "intro", intro.html is loaded and misc_initial_file is ignored.
        String initialTopic = mSettingUtils.getSetting("misc_initial_topic");
        String initialFilename = mSettingUtils.getSetting("misc_initial_file");
        if (!TextUtils.isEmpty(initialTopic)) {
            loadWebViewTopic(initialTopic);
        } else if (!TextUtils.isEmpty(initialFilename)) {
            Bundle bundle = new Bundle();
            bundle.putString("file_key", initialFilename);
            LoaderManager.getInstance(this).restartLoader(Constants.Loader.FILE_ID, bundle, this);
        } else {
            // When neither setting is present, this exception is thrown on the loader callback
            // path that called it.
            throw new IllegalArgumentException("Unable to get topic or file to load.");
        }
    }

    /**
     * Used to load the needed content from the topics or files providers.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // TOPIC_ID uses the full topic URI built by onPageFinished.
        if (id == Constants.Loader.TOPIC_ID) {
            Uri uri = args.getParcelable("topic_uri");
            return new CursorLoader(this, uri, null, null, null, null);
        } else if (id == Constants.Loader.FILE_ID || id == Constants.Loader.INITIAL_EXTERNAL_TOPIC_ID) {
            String authority;
            Uri.Builder builder;

            // FILE_ID queries the files provider with the file key appended as a path. If the
            // files content URI is null, FILE_ID continues into the same external configuration
            // loader used for INITIAL_EXTERNAL_TOPIC_ID.
            if (id == Constants.Loader.FILE_ID) {
                Uri fileUri = FilesProviderMetaData.FilesTableMetaData.getContentUri(this);
                if (fileUri != null) {
                    builder = fileUri.buildUpon();
                    builder.appendEncodedPath(args.getString("file_key"));
                    return new CursorLoader(this, builder.build(), null, null, null, null);
                }
            }

            CursorLoader cursorLoader = new CursorLoader(this);
            authority = PrefUtils.getExternalConfigurationsContentProvider(this);
            cursorLoader.setUri(Uri.parse("content://" + authority + "/topic"));
            return cursorLoader;
        } else if (id == Constants.Loader.EXTERNAL_TOPIC_ID) {
            // The external topic name from args is appended as a path to the external topic table
            // URI.
            Uri uri = ExternalTopicProviderMetaData.ExternalTopicTableMetaData
                    .getContentUri(this);
            if (uri != null) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendEncodedPath(args.getString("external_topic"));
                return new CursorLoader(this, builder.build(), null, null, null, null);
            }
        }
        // Unknown ids and null content URIs get no loader.
        return null;
    }

    /**
     * Used to load the data from the cursor when it loads from the topics or files providers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Reached after each finished page load. This branch sets the title, sends the topic_view
        // event, arranges both toolbars and refreshes the nav bar for the topic's row.
        if (loader.getId() == Constants.Loader.TOPIC_ID) {
            int oldPageId = mCurrentPageId;
            // The id is reset first, so a missing row leaves 0 and the next found topic never
            // counts as a repeat.
            mCurrentPageId = 0;

            if (data == null || !data.moveToFirst()) {
                Log.e(LOG_TAG, "Unable to find table row for topic");
                return;
            } else {
                mCurrentPageId = data.getInt(data.getColumnIndex("_id"));

                // A second result for the same row, such as a reload of the same topic at another
                // anchor, returns here. Title, event, toolbars and nav bar are left as they are.
                if (oldPageId == mCurrentPageId) {
                    return;
                }
            }

            String title = data.getString(data.getColumnIndex("title"));
            String filename = data.getString(data.getColumnIndex("filename"));
            // The flag columns are integers, and only the value 1 counts as true.
            boolean hidesTopToolbar = data.getInt(data.getColumnIndex("hides_top_toolbar")) == 1;
            boolean hidesBottomToolbar = data.getInt(data.getColumnIndex("hides_bottom_toolbar")) == 1;
            setActionBarTitle(title);

            // The topic view is reported by a local broadcast inside the app, with title and file
            // name in key_bundle.
            Intent broadcastIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            broadcastIntent.putExtra("event_name", "topic_view");
            Bundle bundle = new Bundle();
            bundle.putString("topic_title", title);
            bundle.putString("topic_filename", filename);
            broadcastIntent.putExtra("key_bundle", bundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            // The container's visibility is set again below, depending on the top toolbar; mNavBar
            // itself keeps the visibility set in this step.
            if (hidesBottomToolbar) {
                mNavBarContainer.setVisibility(View.GONE);
                mNavBar.setVisibility(View.GONE);
            } else {
                mNavBarContainer.setVisibility(View.VISIBLE);
                mNavBar.setVisibility(View.VISIBLE);
            }

            // Clears any full-screen state left from a previous topic, so the toolbar is visible
            // again before this topic's styling is applied.
            setTopicIsFullscreen(false);

            // A hidden top toolbar means a transparent toolbar and no title. Both views move into
            // the full-screen FrameLayout, with the web view container added first so the toolbar
            // is drawn over it. Parent ids are compared so that a view already in place is not
            // moved again.
            if (hidesTopToolbar) {
                mActionBarToolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                if (mWebViewContainer.getParent() != null && mActionBarToolbar.getParent() != null) {
                    ViewGroup webviewParent = (ViewGroup) mWebViewContainer.getParent();
                    ViewGroup toolbarParent = (ViewGroup) mActionBarToolbar.getParent();

                    if (webviewParent.getId() == mStandardContainerLayout.getId()) {
                        webviewParent.removeView(mWebViewContainer);
                        mFullScreenContainerLayout.addView(mWebViewContainer);
                    }

                    if (toolbarParent.getId() == mStandardContainerLayout.getId()) {
                        toolbarParent.removeView(mActionBarToolbar);
                        mFullScreenContainerLayout.addView(mActionBarToolbar);
                    }
                }

                // The nav bar container is hidden here even when the topic keeps its bottom
                // toolbar.
                mNavBarContainer.setVisibility(View.GONE);
                setActionBarTitleVisible(false);
            } else {
                if (mDrawables.get("toolbar_background") != null) {
                    mActionBarToolbar.setBackgroundDrawable(mDrawables.get("toolbar_background"));
                }

                if (mWebViewContainer.getParent() != null && mActionBarToolbar.getParent() != null) {
                    ViewGroup webViewParent = (ViewGroup) mWebViewContainer.getParent();
                    ViewGroup toolbarParent = (ViewGroup) mActionBarToolbar.getParent();

                    // When moving back, the toolbar is re-added before the web view container so
                    // the vertical layout keeps the toolbar above the content.
                    if (toolbarParent.getId() == mFullScreenContainerLayout.getId()) {
                        toolbarParent.removeView(mActionBarToolbar);
                        mStandardContainerLayout.addView(mActionBarToolbar);
                    }

                    if (webViewParent.getId() == mFullScreenContainerLayout.getId()) {
                        webViewParent.removeView(mWebViewContainer);
                        mStandardContainerLayout.addView(mWebViewContainer);
                    }
                }

                // Button states are refreshed only on this branch, after mCurrentPageId is set,
                // because the TOC check reads it.
                invalidateNavBarButtons();
                mNavBarContainer.setVisibility(View.VISIBLE);
                setActionBarTitleVisible(true);
            }

            // The note dialog opens only after the topic row has loaded, so it uses the topic now
            // shown; the flag is cleared so it opens only once.
            if (mShowTopicNoteOnLoad) {
                showNoteDialog();
                mShowTopicNoteOnLoad = false;
            }
        } else if (loader.getId() == Constants.Loader.FILE_ID) {
            // FILE_ID resolves the row's path against the active bundle's installation path. Only
            // rows of type application/pdf open anything; other types are read and ignored.
            if (data == null || !data.moveToFirst()) {
                Log.e(LOG_TAG, "Unable to find table row for file");
            } else {
                LapBundle bundle = BundleProvider.getActiveLapBundle(this);
                if (bundle == null) {
                    Log.e(LOG_TAG, "Couldn't load file. Active bundle not found.");
                    return;
                }

                String path = data.getString(data.getColumnIndex("path"));
                String mimeType = data.getString(data.getColumnIndex("type"));
                String title = data.getString(data.getColumnIndex("title"));

                if (TextUtils.isEmpty(path)) {
                    Log.e(LOG_TAG, "Couldn't load file. File path not set.");
                    return;
                }

                if (mimeType.equals("application/pdf")) {
                    File installationPath = new File(bundle.getInstallationPath());
                    File pdfFile = new File(installationPath, path);
                    Uri uri = Uri.fromFile(pdfFile);
                    try {
                        // Missing files and URIs that PSPDFKitInitHelper reports as not openable
                        // are logged and skipped.
                        if (!pdfFile.exists() || !PSPDFKitInitHelper.isOpenableUri(this, uri)) {
                            Log.w(LOG_TAG, "Unable to open pdf file");
                            return;
                        }

                        // The viewer configuration is built in steps on one builder object:
                        // annotations off, horizontal paging, outline and search on, thumbnail bar
                        // hidden, and the row's title. It is then turned into an activity
                        // configuration before the document is shown.
                        Object configurationBuilder = PSPDFKitInitHelper.getBuilder(this);
                        PSPDFKitInitHelper.disableAnnotations(configurationBuilder, this);
                        PSPDFKitInitHelper.setScrollDirection(configurationBuilder, "HORIZONTAL");
                        PSPDFKitInitHelper.enableOutline(configurationBuilder);
                        PSPDFKitInitHelper.enableSearch(configurationBuilder);
                        PSPDFKitInitHelper.hideThumbnailBar(configurationBuilder);
                        PSPDFKitInitHelper.setTitle(configurationBuilder, title);
                        Object pdfActivityConfiguration = PSPDFKitInitHelper.getActivityConfiguration(configurationBuilder);
                        PSPDFKitInitHelper.showDocument(this, uri, pdfActivityConfiguration);
                    } catch (Exception e) {
                        // Any exception from the PDF helpers is logged, and the activity stays on
                        // its current page.
                        Log.w(LOG_TAG, "Error while trying to load PSPDFKit", e);
                    }
                }
            }
        } else if (loader.getId() == Constants.Loader.INITIAL_EXTERNAL_TOPIC_ID) {
            // With no provider row or no active bundle, this falls back to the initial topic or
            // file.
            if (data == null || !data.moveToFirst()) {
                loadInitialTopicOrFile();
            } else {
                LapBundle bundle = BundleProvider.getActiveLapBundle(this);
                if (bundle == null) {
                    loadInitialTopicOrFile();
                } else {
                    try {
                        // The bundle token is parsed as JSON, and its ProductModelSettings.vin
                        // must match the row's vin. A parse error or a missing key falls back to
                        // the initial topic or file.
                        JSONObject jsonObject = new JSONObject(bundle.getToken());
                        String tokenVin = jsonObject.getJSONObject("ProductModelSettings").getString("vin");
                        String vin = data.getString(data.getColumnIndex("vin"));
                        String topic = data.getString(data.getColumnIndex("topic"));
                        String visitedExternalTopicId = PrefUtils.getVisitedExternalTopicId(this);
                        String externalTopicId = data.getString(data.getColumnIndex("topicID"));
                        // && binds tighter than ||. The fallback is taken on a vin mismatch, an
                        // empty topic, or a stored visited id equal to this row's topicID. For
                        // example, with stored visited id "7" and row topicID "7", the initial
                        // topic loads even when the vin matches.
                        if (!tokenVin.equals(vin) || TextUtils.isEmpty(topic) ||
                                !TextUtils.isEmpty(visitedExternalTopicId) &&
                                        visitedExternalTopicId.equals(externalTopicId)) {
                            loadInitialTopicOrFile();
                        } else {
                            Bundle args = new Bundle();
                            args.putString("external_topic", topic);
                            // A usable external topic is resolved through a second query on the
                            // external topic table; the EXTERNAL_TOPIC_ID branch then loads it.
                            LoaderManager.getInstance(this).restartLoader(Constants.Loader.EXTERNAL_TOPIC_ID, args, this);
                        }
                        // The row's topicID is stored after either choice, so the same external
                        // topic is opened at most once across launches.
                        PrefUtils.setVisitedExternalTopicId(this, externalTopicId);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Unable to parse token for active bundle", e);
                        loadInitialTopicOrFile();
                    }
                }
            }
        } else if (loader.getId() == Constants.Loader.EXTERNAL_TOPIC_ID) {
            if (data == null || !data.moveToFirst()) {
                loadInitialTopicOrFile();
            } else {
                // The row's topic_id column is used as the topic name; no row means the initial
                // topic or file is loaded instead.
                String externalTopic = data.getString(data.getColumnIndex("topic_id"));
                loadWebViewTopic(externalTopic);
            }
        }
    }

    /**
     * Nothing to release, because onLoadFinished copies the values it needs out of the cursor
     * right away.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * This gets called when the WebView is done loading its page from disk.
     * It will cause the topics provider db to be queried to see if there is a topic with this name.
     *
     * @param topicName The name of the topic that loaded.
     */
    @Override
    public void onPageFinished(String topicName) {
        // The loaded topic name is appended to the topics table URI. For example, "intro" becomes
        // the topics URI plus /intro, and its result reaches the TOPIC_ID branch of
        // onLoadFinished.
        Uri uri = TopicProviderMetaData.TopicTableMetaData.getContentUri(this);
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon();
            builder.appendEncodedPath(topicName);
            Bundle bundle = new Bundle();
            bundle.putParcelable("topic_uri", builder.build());
            LoaderManager.getInstance(this).restartLoader(Constants.Loader.TOPIC_ID, bundle, this);
        }
    }

    /**
     * Loading progress is not shown.
     */
    @Override
    public void onWebViewProgressChanged(int progress) {

    }

    @Override
    public void onSearchUrlLoading() {
        openSearchDrawer();
    }

    @Override
    public void onImageUrlLoading(String imagePath) {
        // The image path from the link is passed to ImageViewerActivity under image_path.
        Intent imageIntent = new Intent(this, ImageViewerActivity.class);
        imageIntent.putExtra("image_path", imagePath);
        startActivity(imageIntent);
    }

    @Override
    public void onMailtoUrlLoading(MailTo mailTo) {

        // The mailto link's to, cc, subject and body are copied into a send intent. The
        // message/rfc822 type limits the handlers to mail apps, and a device with none only logs
        // it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
        intent.setType("message/rfc822");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i(LOG_TAG, "No activity found for email intent", e);
        }
    }

    @Override
    public void onWebDialogUrlLoading(String url, String bkgdColor) {
        // Opens the URL in a full-screen dialog with its own WebView. The dialog's window
        // attributes are copied before show and applied after it, so the window fills the screen.
        final Dialog webModalDialog =
                new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        webModalDialog.setContentView(R.layout.lap_dialog_web_view);
        WindowManager.LayoutParams alertDialogLayout = new WindowManager.LayoutParams();
        alertDialogLayout.copyFrom(webModalDialog.getWindow().getAttributes());
        alertDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        alertDialogLayout.height = WindowManager.LayoutParams.MATCH_PARENT;

        LinearLayout background = webModalDialog.findViewById(R.id.web_modal_layout);
        // The background colour string from the link is parsed with Color.parseColor.
        background.setBackgroundColor(Color.parseColor(bkgdColor));
        WebView webView = webModalDialog.findViewById(R.id.webview);
        ProgressBar spinner = webModalDialog.findViewById(R.id.web_modal_spinner);

        // Without a connection the page is not loaded and a retry layout is shown instead. The
        // retry button loads the page only once a connection exists; until then a click changes
        // nothing.
        if (isNetworkAvailable()) {
            initializeDialogWebView(webView, url, spinner);
        } else {
            webView.setVisibility(View.GONE);
            LinearLayout connectivityLayout = webModalDialog.findViewById(R.id.connectivity_layout);
            connectivityLayout.setVisibility(View.VISIBLE);

            Button button = webModalDialog.findViewById(R.id.connectivity_dialog_button);
            button.setOnClickListener(v -> {
                if (isNetworkAvailable()) {
                    connectivityLayout.setVisibility(View.GONE);
                    initializeDialogWebView(webView, url, spinner);
                }
            });
        }

        webModalDialog.setCancelable(true);
        webModalDialog.show();
        webModalDialog.getWindow().setAttributes(alertDialogLayout);
    }

    /**
     * Check there is an active network connection.
     *
     * @return true if the network connection is available
     */
    private boolean isNetworkAvailable() {
        // Connected means an active network exists and reports itself connected; no active network
        // gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onInlineExternalUrlLoading(String url) {
        // Inline external URLs are passed to the base class's inline viewer.
        showExternalUrlInline(url);
    }

    /**
     * Configures the WebView for full screen modal usage.
     *
     * @param webView    WebView instance.
     * @param url        The URL of the external web page.
     * @param progressBar Progress bar spinner.
     */
    public void initializeDialogWebView(final WebView webView, String url, final ProgressBar progressBar) {
        // The dialog's WebView gets JavaScript and DOM storage but none of the main view's
        // listeners. Its client only shows the spinner while a page loads and hides it when the
        // page finishes.
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);

        WebViewClient webViewClient = new WebViewClient() {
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
        };

        webView.setWebViewClient(webViewClient);
    }

    @Override
    public void onWebViewShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // The custom view takes the web view container's place and the screen goes full screen;
        // onWebViewHideCustomView reverses every step.
        mWebViewContainer.setVisibility(View.GONE);
        mVideoContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mVideoContainer.setVisibility(View.VISIBLE);
        toggleFullscreen(true);
    }

    @Override
    public void onWebViewHideCustomView() {
        mVideoContainer.setVisibility(View.GONE);
        // All child views are removed, so the next custom view is added to an empty container.
        mVideoContainer.removeAllViews();
        mWebViewContainer.setVisibility(View.VISIBLE);
        toggleFullscreen(false);
    }

    @Override
    public void onBookmarkToggleComplete(boolean bookmarkWasAdded) {
        String toastText;
        // The toast text comes from the app's string settings and reports whether the async toggle
        // added or removed the bookmark.
        if (bookmarkWasAdded) {
            toastText = (mStringUtils.getString("status_bookmark_added"));
        } else {
            toastText = (mStringUtils.getString("status_bookmark_removed"));
        }

        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAddNoteDialogPositiveClick(String note) {
        String currentTopic = getCurrentTopic();
        String statusMessage = "";
        if (currentTopic != null) {
            // The note is saved with the current time for the current topic. Results other than
            // added or saved show no toast, and no topic means nothing is saved.
            int result = mNoteUtils.addNote(currentTopic, note,
                    System.currentTimeMillis(), false, true);

            if (result == NoteUtils.STATUS_ADDED) {
                statusMessage = (mStringUtils.getString("status_note_added"));
            } else if (result == NoteUtils.STATUS_SAVED) {
                statusMessage = (mStringUtils.getString("status_note_saved"));
            }

            if (!TextUtils.isEmpty(statusMessage)) {
                Toast.makeText(this, statusMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A positive answer needs no follow-up step.
     */
    @Override
    public void onFeedbackDialogPositiveClick() {

    }

    @Override
    public void onFeedbackDialogNegativeClick() {
        // A negative answer moves the same dialog flow on to its questions state.
        showFeedbackDialog(FeedbackDialog.STATE_QUESTIONS);
    }

    @Override
    public void onTOCItemClick(String contentId) {
        // Any anchor is removed from the current URL and contentId is appended as given. For
        // example, ".../intro.html#a" with "#b" loads ".../intro.html#b".
        String url = URLUtil.stripAnchor(mWebView.getUrl());
        url = String.format("%s%s", url, contentId);
        mWebView.loadUrl(url);
    }

    @Override
    public void onTOCDialogStart() {
        // The TOC button's checked state follows the dialog: checked while it is started,
        // unchecked when it pauses.
        if (mNavBar != null) {
            CheckableImageButton tocButton = mNavBar.findViewById(R.id.lap_toc_btn);
            tocButton.setChecked(true);
        }
    }

    @Override
    public void onTOCDialogPause() {
        if (mNavBar != null) {
            CheckableImageButton tocButton = mNavBar.findViewById(R.id.lap_toc_btn);
            tocButton.setChecked(false);
        }
    }

    /**
     * Called from within the topic html when the user clicks a video.
     * It will handle playing it in an external player.
     *
     * @param path Path to the video
     */
    @JavascriptInterface
    public void videoClicked(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
        intent.setDataAndType(Uri.parse(path), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i(LOG_TAG, "No activity found for video intent", e);
        }
    }

    /**
     * Method to set whether the current topic is fullscreen or not.
     * Fullscreen mode hides the title bar and disables the nav drawer.
     *
     * @param isFullscreen true to enable fullscreen mode.
     */
    public void setTopicIsFullscreen(final boolean isFullscreen) {
        // The change runs on the UI thread, so this public method can also be called from other
        // threads. Full screen hides the toolbar and turns off drawer swiping.
        runOnUiThread(() -> {
            mActionBarToolbar.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
            mDrawerLayout.swipeEnabled = !isFullscreen;
        });
    }

    /**
     * Given a topic name, the file will be loaded into the WebView from disk.
     *
     * @param topic Sets the URL to the given topic, and loads it into the WebView.
     */
    private void loadWebViewTopic(String topic) {
        if (mWebView != null) {
            // With no active bundle nothing loads. Otherwise the topic file lies under the
            // bundle's installation path in an html folder.
            LapBundle bundle = BundleProvider.getActiveLapBundle(this);
            if (bundle == null) {
                Log.e(LOG_TAG, "Couldn't load topic. Active bundle not found.");
                return;
            }
            Uri.Builder builder = Uri.parse(bundle.getInstallationPath()).buildUpon();
            builder.scheme("file").authority("");
            builder.appendPath("html");
            builder.appendPath(String.format("%s.html", topic));
            mWebView.loadUrl(builder.build().toString());
        }

    }

    /**
     * Gets the name of the current topic being displayed in the WebView.
     *
     * @return The current topic name, or null if it cannot be found.
     */
    private String getCurrentTopic() {
        String topic = null;
        // Only file URLs yield a topic, so an external page or an empty URL gives null, and
        // bookmark, note and feedback actions then do nothing or are disabled.
        if (mWebView != null && !TextUtils.isEmpty(mWebView.getUrl())) {
            try {
                if (URLUtil.isFileUrl(mWebView.getUrl())) {
                    String fileName = Uri.parse(mWebView.getUrl()).getLastPathSegment();
                    topic = fileName.substring(0, fileName.lastIndexOf('.'));
                }
            } catch (NullPointerException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }

        return topic;
    }

    /**
     * Method to navigate the user back to the previous topic in the WebView, if possible.
     */
    private void navigateBack() {
        // Sends back_button_press with the product information and the current title before going
        // back. With no history the click does nothing.
        if (mWebView.canGoBack()) {
            LapBundle bundle = BundleProvider.getActiveLapBundle(this);
            Intent broadcastIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            broadcastIntent.putExtra("com.valvifen.android.product_info", bundle.getProductInformation());
            broadcastIntent.putExtra("event_name", "back_button_press");
            Bundle params = new Bundle();
            params.putString("topic_title", getActionBarTitle());
            broadcastIntent.putExtra("key_bundle", params);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            mWebView.goBack();
        }
    }

    /**
     * Method to navigate the user forward to the next topic in the WebView, if possible.
     */
    private void navigateForward() {
        // The same as navigateBack, but sends forward_button_press and goes forward.
        if (mWebView.canGoForward()) {
            LapBundle bundle = BundleProvider.getActiveLapBundle(this);
            Intent broadcastIntent = new Intent("com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
            broadcastIntent.putExtra("com.valvifen.android.product_info", bundle.getProductInformation());
            broadcastIntent.putExtra("event_name", "forward_button_press");
            Bundle params = new Bundle();
            params.putString("topic_title", getActionBarTitle());
            broadcastIntent.putExtra("key_bundle", params);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            mWebView.goForward();
        }
    }

    /**
     * Method to handle when the user clicks the bookmark toggle button.
     *
     * @param isChecked Whether the bookmark button is checked or not.
     */
    private void toggleBookmark(boolean isChecked) {
        // No topic means no change. The add or remove runs asynchronously,
        // onBookmarkToggleComplete shows the result, and the bookmark observer re-syncs the button
        // state.
        String currentTopic = getCurrentTopic();
        if (currentTopic == null) {
            return;
        }

        // The add stores the current time and the toolbar title together with the topic.
        if (isChecked) {
            mBookmarkUtils.addBookmarkAsync(currentTopic,
                    System.currentTimeMillis(), false, getActionBarTitle());
        } else {
            mBookmarkUtils.removeBookmarkAsync(currentTopic, getActionBarTitle());
        }
    }

    /**
     * Sets the drawables for a given CheckableImageButton.
     * Both a normal and checked drawable can be specified.
     *
     * @param button        CheckableImageButton
     * @param normalAsset   Normal drawable.
     * @param selectedAsset Selected drawable.
     */
    private void setImageButtonDrawable(CheckableImageButton button, String normalAsset,
                                        String selectedAsset) {
        // The icon drawable switches between the normal and selected assets; back and forward pass
        // null for the selected asset. The pressed background comes from the
        // color_btn_pressed_background setting.
        StateListDrawable stateListDrawable = mAssetUtils.getToolbarButtonDrawable(
                normalAsset, selectedAsset);
        StateListDrawable backgroundColorStateListDrawable = mAssetUtils.getColorStateListFromSetting("color_btn_pressed_background");
        button.setImageDrawable(stateListDrawable);
        button.setBackgroundDrawable(backgroundColorStateListDrawable);
    }

    /**
     * This method checks if the nav bar buttons need to be
     * enabled or disabled. It gets called when a new topic is loaded into the WebView.
     */
    private void invalidateNavBarButtons() {
        // Back and forward follow the WebView history. The other buttons are enabled only when the
        // page is a topic file, and a checked state means the topic has a bookmark or note.
        if (mNavBar != null && mWebView != null) {
            CheckableImageButton backButton = mNavBar.findViewById(R.id.lap_back_btn);
            CheckableImageButton forwardButton = mNavBar.findViewById(R.id.lap_forward_btn);
            CheckableImageButton bookmarkButton = mNavBar.findViewById(R.id.lap_bookmark_btn);
            CheckableImageButton noteButton = mNavBar.findViewById(R.id.lap_note_btn);
            CheckableImageButton tocButton = mNavBar.findViewById(R.id.lap_toc_btn);
            CheckableImageButton feedbackButton = mNavBar.findViewById(R.id.lap_feedback_btn);
            backButton.setEnabled(mWebView.canGoBack());
            forwardButton.setEnabled(mWebView.canGoForward());
            String currentTopic = getCurrentTopic();
            if (currentTopic != null) {
                bookmarkButton.setEnabled(true);
                bookmarkButton.setChecked(mBookmarkUtils.isPageBookmarked
                        (currentTopic));
                if (mIsNotesFeatureEnabled) {
                    noteButton.setChecked(mNoteUtils.pageHasNote(currentTopic));
                    noteButton.setEnabled(true);
                }

                if (mIsFeedbackFeatureEnabled) {
                    // The feedback button is set checked whenever a topic is shown.
                    feedbackButton.setChecked(true);
                    feedbackButton.setEnabled(true);
                }

                if (mIsTOCFeatureEnabled) {
                    // The TOC button is enabled only if the topic row in mCurrentPageId has TOC
                    // data; showTOCDialog reads the same id.
                    tocButton.setEnabled(mTOCUtils.pageHasTOC(mCurrentPageId));
                }
            } else {
                // Without a topic all four buttons are disabled, whatever the feature flags say.
                bookmarkButton.setEnabled(false);
                noteButton.setEnabled(false);
                tocButton.setEnabled(false);
                feedbackButton.setEnabled(false);
            }
        }
    }

    /**
     * Method to display the AddNoteDialog.
     */
    private void showNoteDialog() {
        // The dialog opens with the current topic's saved note; the positive click returns to
        // onAddNoteDialogPositiveClick.
        AddNoteDialog dialog = AddNoteDialog.newInstance(mNoteUtils.getNote(getCurrentTopic()));
        dialog.setAddNoteDialogListener(this);
        showDialog(dialog);
    }

    /**
     * Method to display the TOCDialog and load the TOC items.
     */
    private void showTOCDialog() {
        // The dialog opens only when TOC JSON exists for the current page id; a picked item
        // returns to onTOCItemClick.
        String toc = mTOCUtils.getTOCJson(mCurrentPageId);
        if (toc != null) {
            TOCDialog dialog = TOCDialog.newInstance(toc);
            dialog.setTOCDialogListener(this);
            showDialog(dialog);
        }
    }

    /**
     * Method to display the FeedbackDialog.
     */
    private void showFeedbackDialog(int mode) {
        // The dialog gets the state to start in and the current topic, which may be null on a
        // non-topic page.
        FeedbackDialog dialog = FeedbackDialog.newInstance(mode, getCurrentTopic());
        showDialog(dialog);
    }
}

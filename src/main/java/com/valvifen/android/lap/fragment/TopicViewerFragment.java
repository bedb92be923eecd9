/*
 * Shows one help topic at a time as a local HTML file in a WebView, with back/forward, bookmark,
 * note, table-of-contents, feedback and search actions. onCreate reads the arguments and feature
 * flags, and onActivityCreated builds the views, optionally starts background syncs, then restores
 * saved web state or loads the first topic. Each finished page restarts a cursor loader on the
 * topic's provider URI; onLoadFinished records the page id and title and shows or hides the nav
 * bar (phones) or rebuilds the options menu (tablets). Content observers, registered while
 * resumed, keep the bookmark and note indicators in step with the database. The current topic is
 * always derived from the web view's file URL, not from stored state.
 */
package com.valvifen.android.lap.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.valvifen.android.lap.Constants;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.activity.BaseActivity;
import com.valvifen.android.lap.activity.ImageViewActivity;
import com.valvifen.android.lap.activity.SearchActivity;
import com.valvifen.android.lap.dialog.AddNoteDialog;
import com.valvifen.android.lap.dialog.FeedbackDialog;
import com.valvifen.android.lap.dialog.TOCDialog;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BookmarkProviderMetaData;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.provider.NoteProviderMetaData;
import com.valvifen.android.lap.provider.TopicProviderMetaData;
import com.valvifen.android.lap.utils.BookmarkUtils;
import com.valvifen.android.lap.utils.DisplayUtils;
import com.valvifen.android.lap.utils.NoteUtils;
import com.valvifen.android.lap.utils.TOCUtils;
import com.valvifen.android.lap.view.CheckableImageButton;
import com.valvifen.android.lap.webview.LapWebChromeClient;
import com.valvifen.android.lap.webview.LapWebViewClient;

import java.util.ArrayList;

/**
 * The fragment is itself the listener for the web clients, the bookmark helper and the three
 * dialogs, and it is also exposed to page JavaScript as "Android", so callbacks from all of these
 * land on this one object.
 */
public class TopicViewerFragment extends BaseViewerFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		LapWebViewClient.LapWebViewClientListener, LapWebChromeClient.LapWebChromeClientListener,
		BookmarkUtils.BookmarksDatabaseListener, AddNoteDialog.AddNoteDialogListener,
		FeedbackDialog.FeedbackDialogListener, TOCDialog.TOCDialogListener {

	private static final String TAG = "TopicViewerFragment";
	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String ARG_TOPIC_KEY = "arg_topic_key";
	private static final String ARG_SHOW_NOTE = "arg_show_note";
	private static final String ARG_PERFORM_API_SYNC = "arg_perform_api_sync";

	// Key of the topic to load initially
	private String mTopicKey;

	// Web view holds and displays the current HTML content
	private WebView mWebView;

	// Web view client intercepts restricted links, etc
	private LapWebViewClient mLapWebViewClient;

	// Web chrome client helps with progress updates
	private LapWebChromeClient mLapWebChromeClient;

	// Feature flags for the nav bar
	private boolean mIsTOCFeatureEnabled;
	/**
	 * Flags are read once in onCreate, so a setting changed afterwards only takes effect when the
	 * fragment is recreated; tablets use the same flags for their menu items.
	 */
	private boolean mIsNotesFeatureEnabled;
	private boolean mIsFeedbackFeatureEnabled;

	// Child views
	private RelativeLayout mWebViewContainer;
	/**
	 * Receives the chrome client's custom (video) view while it is shown full screen; empty and
	 * hidden otherwise.
	 */
	private FrameLayout mVideoContainer;
	/**
	 * Hidden per topic when the topic row has hides_toolbar set to 1.
	 */
	private FrameLayout mNavBarContainer;
	/**
	 * Assigned only on phones and stays null on tablets, which is why the observers and refresh
	 * methods test it before use.
	 */
	private RelativeLayout mNavBar;

	/**
	 * _id of the topic row from the latest loader result; reset to 0 at the start of every
	 * onLoadFinished and used as the key for TOC lookups.
	 */
	private int mCurrentPageId;

	// Flag to indicate whether this app is running on a tablet device or not
	private boolean mIsTablet;

	/**
	 * Helpers built in onCreate from the activity, so they are not available before that point.
	 */
	private BookmarkUtils mBookmarkUtils;
	private NoteUtils mNoteUtils;
	private TOCUtils mTOCUtils;

	/**
	 * One-shot request: when true the note dialog opens after the next topic load finishes, then
	 * the flag is cleared.
	 */
	private boolean mShowNoteOnLoad;

	/**
	 * When true, onActivityCreated starts the bookmark and note syncs once the views exist.
	 */
	private boolean mPerformApiSync;

	/**
	 * Set and cleared by the TOC dialog's start and pause callbacks; drives the checked state of
	 * the TOC button or menu item.
	 */
	private boolean mIsTOCDialogShowing;

	/**
	 * Stores the arguments in a Bundle so they survive fragment recreation; onCreate copies them
	 * into fields.
	 */
	public static TopicViewerFragment newInstance(String topic, boolean showNote, boolean performApiSync) {
		TopicViewerFragment fragment = new TopicViewerFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TOPIC_KEY, topic);
		args.putBoolean(ARG_SHOW_NOTE, showNote);
		args.putBoolean(ARG_PERFORM_API_SYNC, performApiSync);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Indicate that this fragment has menu items
		setHasOptionsMenu(true);
		
		// Arguments are null when the fragment is built with its constructor directly, leaving the
		// topic null and both flags false.
		if (getArguments() != null) {
			mTopicKey = getArguments().getString(ARG_TOPIC_KEY);
			mShowNoteOnLoad = getArguments().getBoolean(ARG_SHOW_NOTE);
			mPerformApiSync = getArguments().getBoolean(ARG_PERFORM_API_SYNC);
		}
		
		// Decides the whole UI mode: a bottom nav bar on phones, options menu items on tablets.
		mIsTablet = DisplayUtils.isTablet(getActivity());
		mNoteUtils = new NoteUtils(getActivity());
		mTOCUtils = new TOCUtils(getActivity());
		mBookmarkUtils = new BookmarkUtils(getActivity());
		
		mIsTOCFeatureEnabled = mSettingUtils.isTOCFeatureEnabled();
		mIsNotesFeatureEnabled = mSettingUtils.isNotesFeatureEnabled();
		mIsFeedbackFeatureEnabled = mSettingUtils.isFeedbackFeatureEnabled();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates; views are wired in onActivityCreated, which needs getView() to be
		// non-null.
		return inflater.inflate(R.layout.lap_fragment_topic_viewer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		View view = getView();
		if (view == null) {
			Log.e(TAG, "View for fragment not found.");
		} else {
			// Views must be initialised before the sync and load below, since loadWebViewTopic
			// does nothing while mWebView is null.
			initFragmentViews(view, savedInstanceState);

			// Bookmark sync also depends on its own setting; the notes check reads the setting
			// afresh rather than using the cached flag.
			if (mPerformApiSync) {
				if (mSettingUtils.isSyncBookmarksEnabled()) {
					mBookmarkUtils.syncBookmarksAsync();
				}
				
				if (mSettingUtils.isNotesFeatureEnabled()) {
					mNoteUtils.syncNotesAsync();
				}
			}
			
			// A saved state brings back the web view's page and history; only a fresh start loads
			// mTopicKey.
			if (savedInstanceState != null) {
				mWebView.restoreState(savedInstanceState);
			} else {
				loadWebViewTopic(mTopicKey);
			}
		}
	}

	/**
	 * Handler created at field initialisation, so onChange runs on the looper of the thread that
	 * constructed the fragment.
	 */
	private ContentObserver mBookmarksContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {

			String topic = getCurrentTopic();

			// Phones update the button directly; tablets rebuild the options menu so
			// onCreateOptionsMenu re-reads the bookmark state. On a phone with no current topic
			// nothing changes.
			if (mNavBar != null && topic != null && !mIsTablet) {

				CheckableImageButton bookmarkButton = (CheckableImageButton) mNavBar
						.findViewById(R.id.lap_bookmark_btn);

				boolean bookmarked = mBookmarkUtils.isPageBookmarked(topic);

				bookmarkButton.setChecked(bookmarked);

			} else if (mIsTablet) {
				getActivity().invalidateOptionsMenu();
			}
		}
	};

	/**
	 * Mirrors the bookmark observer for notes, but ignores every change while the notes feature is
	 * off.
	 */
	private ContentObserver mNotesContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {

			if (mIsNotesFeatureEnabled) {

				if (mNavBar != null && !mIsTablet) {
					String topicKey = getCurrentTopic();

					if (topicKey != null) {
						CheckableImageButton noteButton = (CheckableImageButton) mNavBar.findViewById(R.id.lap_note_btn);

						// Update the state of the add note button based on
						// whether a note exists for the current topic
						noteButton.setChecked(mNoteUtils.pageHasNote(topicKey));
					}

				} else if (mIsTablet) {
					getActivity().invalidateOptionsMenu();
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Ensure we are listening for any changes to Bookmarks and Notes
		ContentResolver contentResolver = getActivity().getContentResolver();
		// Either URI may be null, in which case that observer is simply not registered.
		Uri bookmarksUri = BookmarkProviderMetaData.BookmarkTableMetaData.getContentUri(getActivity());
		Uri notesUri = NoteProviderMetaData.NoteTableMetaData.getContentUri(getActivity());

		if (bookmarksUri != null) {
			// Bookmarks listen to the exact URI only (notifyForDescendants false), while notes
			// also receive changes on descendant URIs.
			contentResolver.registerContentObserver(bookmarksUri, false, mBookmarksContentObserver);
		}

		if (notesUri != null) {
			contentResolver.registerContentObserver(notesUri, true, mNotesContentObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ContentResolver contentResolver = getActivity().getContentResolver();
		// Pairs with onResume so the observers only fire while the fragment is resumed.
		contentResolver.unregisterContentObserver(mBookmarksContentObserver);
		contentResolver.unregisterContentObserver(mNotesContentObserver);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Writes the web view's back/forward list into outState for onActivityCreated to restore.
		mWebView.saveState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// On phones only the search item is configured here; the navigation actions live in the
		// nav bar instead.
		inflater.inflate(R.menu.lap_topic_viewer_menu, menu);

		if (mIsTablet) {

			MenuItem backMenuItem = menu.findItem(R.id.lap_menu_item_back);

			// Back and forward enabled states come from the web history at build time;
			// onLoadFinished invalidates the menu on tablets after each load so they are rebuilt.
			initMenuItem(backMenuItem, "toolbar_icon_back_android.png", null, "toolbar_back_tooltip", true, false,
					mWebView.canGoBack());

			MenuItem forwardMenuItem = menu.findItem(R.id.lap_menu_item_forward);

			initMenuItem(forwardMenuItem, "toolbar_icon_forward_android.png", null, "toolbar_forward_tooltip", true,
					false, mWebView.canGoForward());
			
			MenuItem tocMenuItem = menu.findItem(R.id.lap_menu_item_toc);
			// TOC is enabled only when the feature is on and the page from the last load
			// (mCurrentPageId) has a TOC; checked mirrors mIsTOCDialogShowing.
			initMenuItem(tocMenuItem, "toolbar_icon_toc_android.png",
					"toolbar_icon_toc_selected_android.png", "toolbar_toc_tooltip",
					mIsTOCFeatureEnabled,
					mIsTOCDialogShowing,
					mIsTOCFeatureEnabled && mTOCUtils.pageHasTOC(mCurrentPageId));

			MenuItem notesMenuItem = menu.findItem(R.id.lap_menu_item_notes);
			initMenuItem(notesMenuItem, "toolbar_icon_notes_android.png",
					"toolbar_icon_notes_selected_android.png", "toolbar_notes_tooltip",
					mIsNotesFeatureEnabled, false, true);

			MenuItem feedbackMenuItem = menu.findItem(R.id.lap_menu_item_feedback);
			initMenuItem(feedbackMenuItem, "toolbar_icon_feedback_android.png",
					"toolbar_icon_feedback_selected_android.png", "toolbar_feedback_tooltip",
					mIsFeedbackFeatureEnabled, false, true);

			MenuItem bookmarksMenuItem = menu.findItem(R.id.lap_menu_item_bookmarks);
			// Checked state is looked up for getCurrentTopic(), which is null until a file URL has
			// loaded.
			initMenuItem(bookmarksMenuItem, "toolbar_icon_bookmarks_android.png",
					"toolbar_icon_bookmarks_selected_android.png", "toolbar_bookmark_tooltip", true,
					mBookmarkUtils.isPageBookmarked(getCurrentTopic()), true);
		}

		// Binds the search view to SearchActivity's searchable configuration so submitted queries
		// go to that activity.
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(getActivity(), SearchActivity.class));

		MenuItem searchMenuItem = menu.findItem(R.id.lap_menu_item_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setSearchableInfo(info);

		// Applies pressed-state backgrounds to the action item views found in the activity; any id
		// whose view is not found is skipped.
		getActivity().runOnUiThread(new InitMenuItemViewsRunnable());

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Handled ids return true; any other id is passed to the superclass for its result.
		boolean success = true;

		if (menuItem.getItemId() == R.id.lap_menu_item_back) {

			goBack();

		} else if (menuItem.getItemId() == R.id.lap_menu_item_forward) {

			goForward();

		} else if (menuItem.getItemId() == R.id.lap_menu_item_toc) {

			showTOCDialog();

		} else if (menuItem.getItemId() == R.id.lap_menu_item_notes) {

			showNoteDialog();

		} else if (menuItem.getItemId() == R.id.lap_menu_item_feedback) {

			showFeedbackDialog(FeedbackDialog.STATE_WAS_THIS_HELPFUL);

		} else if (menuItem.getItemId() == R.id.lap_menu_item_bookmarks) {

			// Checked state is flipped first and the menu invalidated so it is rebuilt, then the
			// new state picks the action: unchecked to checked adds a bookmark stamped with the
			// current time and action bar title, checked to unchecked removes it.
			menuItem.setChecked(!menuItem.isChecked());
			getActivity().invalidateOptionsMenu();
			if (menuItem.isChecked()) {
				mBookmarkUtils.addBookmarkAsync(getCurrentTopic(), System.currentTimeMillis(), false, ((BaseActivity) getActivity()).getActionBarTitle());
			} else {
				mBookmarkUtils.removeBookmarkAsync(getCurrentTopic(), ((BaseActivity) getActivity()).getActionBarTitle());
			}

		} else {
			success = super.onOptionsItemSelected(menuItem);
		}

		return success;
	}

	@SuppressLint( { "JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void initFragmentViews(View view, Bundle savedInstanceState) {
		
		mWebViewContainer = (RelativeLayout) view.findViewById(R.id.lap_web_view_container_layout);

		mWebView = (WebView) view.findViewById(R.id.lap_web_view);
		// Clears the cache, including disk files, each time the views are built, so pages are
		// always read afresh.
		mWebView.clearCache(true);
		// JavaScript must be on for pages to call videoClicked through the "Android" interface.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);
		

		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		}

		// We'll use this web view client to intercept clicks to
		// email, image and search links
		mLapWebViewClient = new LapWebViewClient();
		mLapWebViewClient.addLapWebViewClientListener(this);
		mWebView.setWebViewClient(mLapWebViewClient);

		// We'll use this web chrome client to help with progress updates or
		// showing a custom view (video)
		mLapWebChromeClient = new LapWebChromeClient();
		mLapWebChromeClient.addLapWebChromeClientListener(this);
		mWebView.setWebChromeClient(mLapWebChromeClient);
		// Page scripts see this fragment as window.Android; on modern API levels only methods
		// marked @JavascriptInterface, here videoClicked, are callable.
		mWebView.addJavascriptInterface(this, "Android");
		
		// Until we hit a video in a webpage and load a video view, this container will remain hidden
		mVideoContainer = (FrameLayout) view.findViewById(R.id.lap_video_container_layout);
		
		// This frame layout contains the navigation bar view on phones
		mNavBarContainer = (FrameLayout) view.findViewById(R.id.lap_nav_bar_container_layout);

		// Everything below builds the phone nav bar; on tablets these views stay unused and
		// mNavBar stays null.
		if (!mIsTablet) {

			// Shown or hidden per topic once the topic data has loaded
			mNavBarContainer.setVisibility(View.VISIBLE);

			mNavBar = (RelativeLayout) view.findViewById(R.id.lap_nav_bar_layout);
			// Background comes from the "gui" asset folder; when the asset is missing the layout's
			// own background is kept.
			Drawable navBarBackground = mAssetUtils.getAssetDrawable("toolbar_bottom_background@2x.png", "gui");
			if (navBarBackground != null) {
				mNavBar.setBackgroundDrawable(navBarBackground);
			}

			CheckableImageButton backBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_back_btn);
			CheckableImageButton forwardBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_forward_btn);
			CheckableImageButton noteBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_note_btn);
			CheckableImageButton tocBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_toc_btn);
			CheckableImageButton bookmarkBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_bookmark_btn);
			CheckableImageButton feedbackBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_feedback_btn);

			// Initial enabled states come from the history as it stands now;
			// invalidateNavBarButtons refreshes them after each load.
			backBtn.setEnabled(mWebView.canGoBack());
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goBack();
				}
			});
			forwardBtn.setEnabled(mWebView.canGoForward());
			forwardBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goForward();
				}
			});
			tocBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTOCDialog();
				}
			});
			feedbackBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showFeedbackDialog(FeedbackDialog.STATE_WAS_THIS_HELPFUL);
				}
			});

			noteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNoteDialog();
				}
			});

			bookmarkBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckableImageButton btn = (CheckableImageButton) v;
					// Toggle the checked state since otherwise it won't happen
					// until the database is updated and we receive a change
					// notification in our ContentObserver.
					btn.toggle();
					toggleBookmark(btn);
				}
			});

			if (mIsNotesFeatureEnabled) {
				noteBtn.setVisibility(View.VISIBLE);
				initNavBarButton("toolbar_icon_notes_android.png", "toolbar_icon_notes_selected_android.png", noteBtn);
			} else {
				noteBtn.setVisibility(View.GONE);
			}
			
			if (mIsTOCFeatureEnabled) {
				tocBtn.setVisibility(View.VISIBLE);
				initNavBarButton("toolbar_icon_toc_android.png", "toolbar_icon_toc_selected_android.png", tocBtn);
			} else {
				tocBtn.setVisibility(View.GONE);
			}
			
			// Only when both buttons are visible is TOC placed left of the note button; otherwise
			// the XML position stands.
			if (mIsNotesFeatureEnabled && mIsTOCFeatureEnabled) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tocBtn.getLayoutParams();
				params.addRule(RelativeLayout.LEFT_OF, R.id.lap_note_btn);
			}
			
			if (mIsFeedbackFeatureEnabled) {
				feedbackBtn.setVisibility(View.VISIBLE);
				// Feedback uses the same image for the normal and selected states.
				initNavBarButton("toolbar_icon_feedback_android.png", "toolbar_icon_feedback_android.png", feedbackBtn);
			} else {
				feedbackBtn.setVisibility(View.GONE);
			}

			initNavBarButton("toolbar_icon_back_android.png", null, backBtn);
			initNavBarButton("toolbar_icon_forward_android.png", null, forwardBtn);
			initNavBarButton("toolbar_icon_bookmarks_android.png", "toolbar_icon_bookmarks_selected_android.png", bookmarkBtn);
		}
	}
	
	/**
	 * Re-reads history, bookmark, note and TOC state into the phone nav bar; without a current
	 * topic the bookmark, note and TOC buttons are disabled. Does nothing on tablets.
	 */
	private void invalidateNavBarButtons() {

		if (mNavBar != null && mWebView != null && !mIsTablet) {

			CheckableImageButton backBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_back_btn);
			CheckableImageButton forwardBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_forward_btn);
			CheckableImageButton bookmarkBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_bookmark_btn);
			CheckableImageButton noteBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_note_btn);
			CheckableImageButton tocBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_toc_btn);
			CheckableImageButton feedbackBtn = (CheckableImageButton) mNavBar
					.findViewById(R.id.lap_feedback_btn);
			
			backBtn.setEnabled(mWebView.canGoBack());

			forwardBtn.setEnabled(mWebView.canGoForward());

			String topicKey = getCurrentTopic();

			if (topicKey != null) {

				bookmarkBtn.setEnabled(true);

				boolean bookmarked = mBookmarkUtils.isPageBookmarked(topicKey);
				bookmarkBtn.setChecked(bookmarked);

				if (mIsNotesFeatureEnabled) {
					boolean hasNote = mNoteUtils.pageHasNote(topicKey);
					noteBtn.setChecked(hasNote);
					noteBtn.setEnabled(true);
				}
				
				if (mIsFeedbackFeatureEnabled) {
					// While the feature is on, the feedback button is always shown checked and
					// enabled for a known topic.
					feedbackBtn.setChecked(true);
					feedbackBtn.setEnabled(true);
				}
				
				if (mIsTOCFeatureEnabled) {
					boolean pageHasTOC = mTOCUtils.pageHasTOC(mCurrentPageId);
					tocBtn.setEnabled(pageHasTOC);
				}
			} else {
				bookmarkBtn.setEnabled(false);
				noteBtn.setEnabled(false);
				tocBtn.setEnabled(false);
			}
		}
	}
	
	/**
	 * Takes effect on the next onLoadFinished, which opens the note dialog once and clears the
	 * flag.
	 */
	public void setShowNoteOnLoad(boolean showNoteOnLoad) {
		mShowNoteOnLoad = showNoteOnLoad;
	}
	
	/**
	 * Builds a file URI from the active bundle's installation path plus the segments "html" and
	 * "<topic>.html", e.g. topic "intro" ends in html/intro.html. Silently does nothing before the
	 * web view exists.
	 */
	public void loadWebViewTopic(String topic) {
		if (mWebView != null) {
			LapBundle activeBundle = BundleProvider.getActiveLapBundle(getActivity());
			Uri.Builder builder = Uri.parse(activeBundle.getInstallationPath()).buildUpon();
			builder.scheme("file").appendPath("html").appendPath(String.format("%s.html", topic));
			Uri uri = builder.build();
			mWebView.loadUrl(uri.toString());
		}
	}

	/**
	 * The chrome client gets first chance (for example to close a full-screen view); otherwise the
	 * web history is stepped back. Returns false when neither applies, so the caller can handle
	 * the key itself.
	 */
	public boolean handleBackKeyPress() {
		boolean handled = false;

		if (mLapWebChromeClient == null || !mLapWebChromeClient.onBackPressed()) {
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Broadcasts a tracker event carrying the action bar title, current topic and product
	 * information, then steps back; nothing happens when there is no back history.
	 */
	private void goBack() {
		if (mWebView.canGoBack()) {
			LapBundle activeBundle = BundleProvider.getActiveLapBundle(getActivity());
			
			Intent intent = new Intent("com.valvifen.android.lap.ACTION_GA_TRACKER_EVENT");
			intent.putExtra("com.valvifen.android.lap.category", "Navigation_Bar");
			intent.putExtra("com.valvifen.android.lap.action", "Back_Screen");
			intent.putExtra("com.valvifen.android.lap.label", ((BaseActivity)getActivity()).getActionBarTitle());
			intent.putExtra("com.valvifen.android.custom_dimension", getCurrentTopic());
			intent.putExtra("com.valvifen.android.product_info", activeBundle.getProductInformation());
			getActivity().sendBroadcast(intent);

			mWebView.goBack();
		}
	}

	/**
	 * Same as goBack but for forward navigation, with action "Forward_Screen".
	 */
	private void goForward() {
		if (mWebView.canGoForward()) {
			LapBundle activeBundle = BundleProvider.getActiveLapBundle(getActivity());
			
			Intent intent = new Intent("com.valvifen.android.lap.ACTION_GA_TRACKER_EVENT");
			intent.putExtra("com.valvifen.android.lap.category", "Navigation_Bar");
			intent.putExtra("com.valvifen.android.lap.action", "Forward_Screen");
			intent.putExtra("com.valvifen.android.lap.label", ((BaseActivity)getActivity()).getActionBarTitle());
			intent.putExtra("com.valvifen.android.custom_dimension", getCurrentTopic());
			intent.putExtra("com.valvifen.android.product_info", activeBundle.getProductInformation());
			getActivity().sendBroadcast(intent);
			
			mWebView.goForward();
		}
	}

	/**
	 * The click handler has already toggled the button, so checked means add and unchecked means
	 * remove; with no current topic the database is left untouched.
	 */
	private void toggleBookmark(CheckableImageButton bookmarkBtn) {

		String topicKey = getCurrentTopic();

		if (topicKey != null) {
			if (bookmarkBtn.isChecked()) {
				mBookmarkUtils.addBookmarkAsync(topicKey, System.currentTimeMillis(), false, ((BaseActivity) getActivity()).getActionBarTitle());
			} else {
				mBookmarkUtils.removeBookmarkAsync(topicKey, ((BaseActivity) getActivity()).getActionBarTitle());
			}
		}
	}
	
	private String getCurrentTopic() {
		String ret_topic = null;
		if (mWebView !=null && !TextUtils.isEmpty(mWebView.getUrl()))
			try {
				if(URLUtil.isFileUrl(mWebView.getUrl()))
				{
					Uri uri =  Uri.parse(mWebView.getUrl());
					String file_name = uri.getLastPathSegment();
					ret_topic = file_name.substring(0, file_name.lastIndexOf('.'));
				}
			} catch (NullPointerException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		
		return ret_topic;
	}

	// Listener methods for LapWebViewClient and LapWebChromeClient

	@Override
	public void onWebViewProgressChanged(int progress) {
		// Stub implementation
	}
	
	@Override
	public void onPageFinished(String topic) {

		// Activity is null once the fragment is detached, so late page-finished events are
		// dropped.
		Activity activity = getActivity();

		if (activity != null) {
			Uri contentUri = TopicProviderMetaData.TopicTableMetaData.getContentUri(activity);

			if (contentUri != null) {

				Uri.Builder uriBuilder = contentUri.buildUpon();
				// The topic is appended already encoded, so the string from the web view client is
				// used as-is in the path.
				uriBuilder.appendEncodedPath(topic);

				Bundle bundle = new Bundle();
				bundle.putParcelable("topic_uri", uriBuilder.build());
				// Uses a fixed loader id of TOPIC_ID so each finished page replaces the previous topic
				// query. onCreateLoader and onLoadFinished only act on id TOPIC_ID.
				getLoaderManager().restartLoader(Constants.Loader.TOPIC_ID, bundle, this);
			}
		}
	}

	@Override
	public void onSearchUrlLoading() {
		// Search links open the activity's search UI instead of loading in the web view.
		Activity activity = getActivity();
		if (activity != null) {
			activity.onSearchRequested();
		}
	}

	@Override
	public void onWebDialogUrlLoading(String url, String headerColor) {
		// Web dialog URLs are handled like inline external links and opened in another app.
		onInlineExternalUrlLoading(url);
	}

	@Override
	public void onInlineExternalUrlLoading(String url) {
		try {
			// When no app can view the URL, the failure is only logged and the user sees nothing.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No app to open " + url, e);
		}
	}

	@Override
	public void onImageUrlLoading(String src) {
		// Images open full screen in ImageViewActivity, which receives the source as the "src"
		// extra.
		Intent intent = new Intent(getActivity(), ImageViewActivity.class);
		intent.putExtra("src", src);
		startActivity(intent);
	}

	@Override
	public void onMailtoUrlLoading(MailTo mailTo) {
		// Recipients and CC are wrapped in one-element arrays as the send intent expects; the
		// rfc822 type limits the chooser to mail apps.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { mailTo.getCc() });
		emailIntent.setType("message/rfc822");

		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Log.i(TAG, "No activity found for email intent", e);
		}
	}

	// Loader implementation

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Returns null for any id other than TOPIC_ID.
		CursorLoader loader = null;
		if (id == Constants.Loader.TOPIC_ID) {
			// Topic URI placed in the Bundle by onPageFinished.
			Uri topicUri = (Uri) args.getParcelable("topic_uri");
			loader = new CursorLoader(getActivity(), topicUri, null, null, null, null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Reset first so an empty result does not leave the previous page's id behind; TOC lookups
		// then use id 0.
		mCurrentPageId = 0;

		if (cursor != null && cursor.moveToFirst()) {

			if (loader.getId() == Constants.Loader.TOPIC_ID) {
				mCurrentPageId = cursor.getInt(cursor.getColumnIndex("_id"));

				String title = cursor.getString(cursor.getColumnIndex("title"));

				String filename = cursor.getString(cursor.getColumnIndex("filename"));
				
				// A value of 1 hides the phone nav bar; any other value refreshes the buttons and
				// shows it.
				int hidesToolbar = cursor.getInt(cursor.getColumnIndex("hides_toolbar"));

				// Screen-view tracker broadcast with the topic title and file name; sent and the
				// title set only while attached.
				Intent intent = new Intent("com.valvifen.android.lap.ACTION_GA_TRACKER_SCREEN_VIEW");
				intent.putExtra("com.valvifen.android.screen_name", title);
				intent.putExtra("com.valvifen.android.custom_dimension", filename);
				Activity activity = getActivity();

				if (activity != null) {
					activity.sendBroadcast(intent);
					((BaseActivity)activity).setActionBarTitle(title);
				}
				
				if (!mIsTablet) {

					if (hidesToolbar == 1) {
						mNavBarContainer.setVisibility(View.GONE);
					} else {
						invalidateNavBarButtons();
						mNavBarContainer.setVisibility(View.VISIBLE);
					}

				} else if (activity != null) {
					activity.invalidateOptionsMenu();
				}
				
				// Opens the note dialog once for the requested topic; clearing the flag stops it
				// reopening on later page loads.
				if (mShowNoteOnLoad) {
					showNoteDialog();
					mShowNoteOnLoad = false;
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Stub implementation
	}

	/**
	 * Gives every known action item view the pressed-state background from the color setting; it
	 * must run after the menu views exist to find them.
	 */
	protected class InitMenuItemViewsRunnable implements Runnable {
		@Override
		public void run() {
			ArrayList<Integer> menuItemViewIds = new ArrayList<Integer>();
			menuItemViewIds.add(R.id.lap_menu_item_back);
			menuItemViewIds.add(R.id.lap_menu_item_forward);
			menuItemViewIds.add(R.id.lap_menu_item_feedback);
			menuItemViewIds.add(R.id.lap_menu_item_toc);
			menuItemViewIds.add(R.id.lap_menu_item_notes);
			menuItemViewIds.add(R.id.lap_menu_item_bookmarks);
			menuItemViewIds.add(R.id.lap_menu_item_search);

			for (int viewId : menuItemViewIds) {
				View menuItemView = getActivity().findViewById(viewId);
				StateListDrawable bgDrawable = mAssetUtils.getColorStateListFromSetting(
						"color_btn_pressed_background");

				if (menuItemView != null) {
					menuItemView.setBackgroundDrawable(bgDrawable);
				}
			}
		}
	}

	/**
	 * A null selectedAsset means the button has no separate selected image; a null button is
	 * ignored.
	 */
	@SuppressWarnings("deprecation")
	private void initNavBarButton(String enabledAsset, String selectedAsset, CheckableImageButton button) {

		if (button != null) {

			StateListDrawable imgDrawable = mAssetUtils.getToolbarButtonDrawable(enabledAsset,
					selectedAsset);
			StateListDrawable bgStates = mAssetUtils.getColorStateListFromSetting(
					"color_btn_pressed_background");

			button.setImageDrawable(imgDrawable);
			button.setBackgroundDrawable(bgStates);
		}
	}

	/**
	 * The dialog is pre-filled with any saved note for the current topic, and its positive click
	 * comes back to onAddNoteDialogPositiveClick.
	 */
	private void showNoteDialog() {

		String note = mNoteUtils.getNote(getCurrentTopic());

		AddNoteDialog fragment = AddNoteDialog.newInstance(note);
		fragment.setAddNoteDialogListener(this);

		showDialog(fragment);
	}
	
	/**
	 * No dialog opens when the current page has no TOC JSON.
	 */
	private void showTOCDialog() {
		String tocJson = mTOCUtils.getTOCJson(mCurrentPageId);
				
		if (tocJson != null) {
			TOCDialog fragment = TOCDialog.newInstance(tocJson);
			fragment.setTOCDialogListener(this);

			showDialog(fragment);
		}
	}

	private void showFeedbackDialog(int feedbackDialogState) {
		
		// The current topic travels with the dialog; the state argument picks its opening screen.
		FeedbackDialog fragment = FeedbackDialog.newInstance(feedbackDialogState, getCurrentTopic());

		showDialog(fragment);
	}

	// Listener method for BookmarkUtils
	@Override
	public void onBookmarkToggleComplete(boolean added) {

		String status;
		
		// Toast text is looked up by string key, so added and removed use different messages.
		if (added) {
			status = mStringUtils.getString("status_bookmark_added");
		} else {
			status = mStringUtils.getString("status_bookmark_removed");
		}
		
		Toast statusToast = Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT);
		statusToast.show();
	}
	
	@Override
	public void onAddNoteDialogPositiveClick(String text) {
		
		String topicKey = getCurrentTopic();
		
		if (topicKey != null) {
			
			// The note is stamped with the current time; the returned status decides the toast
			// shown below.
			int status = mNoteUtils.addNote(topicKey, text,
					System.currentTimeMillis(), false, true);
			
			String statusText = "";
			
			// STATUS_ADDED = note added, STATUS_SAVED = existing note saved
			if (status == NoteUtils.STATUS_ADDED) {
				statusText = mStringUtils.getString("status_note_added");
			} else if (status == NoteUtils.STATUS_SAVED) {
				statusText = mStringUtils.getString("status_note_saved");
			}
			
			// Status codes other than STATUS_ADDED and STATUS_SAVED show no toast.
			if (!TextUtils.isEmpty(statusText)) {
				Toast statusToast = Toast.makeText(getActivity(), statusText, Toast.LENGTH_SHORT);
				statusToast.show();
			}
		}
	}
	
	@Override
	public void onFeedbackDialogPositiveClick() {
		// Stub implementation
	}

	@Override
	public void onFeedbackDialogNegativeClick() {
		// A negative click reopens the feedback dialog in state STATE_QUESTIONS rather than closing the flow.
		showFeedbackDialog(FeedbackDialog.STATE_QUESTIONS);
	}
	
	@Override
	public void onTOCItemClick(String anchor) {
		 String newUrl = URLUtil.stripAnchor(mWebView.getUrl()) + anchor;
		 mWebView.loadUrl(newUrl);
	}

	@Override
	public void onTOCDialogStart() {
		// The flag is set before the UI update because the tablet path rebuilds the menu from it.
		mIsTOCDialogShowing = true;
		if (mNavBar != null && !mIsTablet) {

			CheckableImageButton tocBtn = (CheckableImageButton) mNavBar.findViewById(R.id.lap_toc_btn);

			tocBtn.setChecked(mIsTOCDialogShowing);
		} else if (mIsTablet) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.invalidateOptionsMenu();
			}
		}
	}
	
	@Override
	public void onTOCDialogPause() {
		// Cleared when the dialog pauses, unchecking the phone button or rebuilding the tablet
		// menu.
		mIsTOCDialogShowing = false;
		if (mNavBar != null && !mIsTablet) {

			CheckableImageButton tocBtn = (CheckableImageButton) 	mNavBar.findViewById(R.id.lap_toc_btn);

			tocBtn.setChecked(mIsTOCDialogShowing);
		} else if (mIsTablet) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.invalidateOptionsMenu();
			}
		}
	}
	
	@JavascriptInterface   
	public void videoClicked(String url){
		
		Intent intent =  new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		intent.setDataAndType(Uri.parse(url), "video/*");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No app to open " + url, e);
		}

	}

	@Override
	public void onWebViewShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// The web content is hidden while the chrome client's view fills the video container and
		// the activity goes full screen.
		mWebViewContainer.setVisibility(View.GONE);
		mVideoContainer.addView(view, new FrameLayout.LayoutParams(
	            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mVideoContainer.setVisibility(View.VISIBLE);
		
		Activity activity = getActivity();
		
		if (activity != null) {
			((BaseActivity)activity).toggleFullscreen(true);
		}
	}

	@Override
	public void onWebViewHideCustomView() {
		mVideoContainer.setVisibility(View.GONE);
		// Removing all views drops the previous custom view so the next one starts in an empty
		// container.
		mVideoContainer.removeAllViews();
		mWebViewContainer.setVisibility(View.VISIBLE);
		
		Activity activity = getActivity();
		
		if (activity != null) {
			((BaseActivity)activity).toggleFullscreen(false);
		}
	}
}

package com.pspdfkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;
import com.pspdfkit.configuration.theming.DocumentThemeConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.Events;
import com.pspdfkit.exceptions.PSPDFException;
import com.pspdfkit.exceptions.PSPDFInvalidLayoutException;
import com.pspdfkit.framework.preferences.AnnotationPreferences;
import com.pspdfkit.framework.utilities.ScreenUtils;
import com.pspdfkit.framework.utilities.ThreadUtils;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.listeners.ActivityListener;
import com.pspdfkit.listeners.DefaultTextSelectionListener;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.OnVisibilityChangedListener;
import com.pspdfkit.ui.PSPDFViews.Type;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements an activity for browsing documents via a view and thumbnail pages
 */
@SuppressWarnings("deprecation")
public class PSPDFActivityImpl implements View.OnSystemUiVisibilityChangeListener, DocumentListener, OnVisibilityChangedListener,
        ActivityMenuManager.ActivityMenuListener {

    // * Arguments for PSPDFActivity
    // **********************************************************************************************

    /** A list of {@link android.net.Uri} objects, pointing to the documents to display. */
    public static final String PARAM_DOCUMENT_PATHS = "PSPDFKit.Document";
    /** A list of {@link DataProvider} objects, representing the documents to display. */
    public static final String PARAM_SOURCES = "PSPDFKit.Source";
    /**
     * Configuration object. This object must be provided.
     */
    public static final String PARAM_CONFIGURATION = "PSPDFKit.Configuration";
    /** A list of document passwords. */
    public static final String PARAM_PASSWORDS = "PSPDFKit.P";
    /** Stores the previously selected menu option when activity state is saved */
    public static final String PARAM_ACTIVE_VIEW_ITEM = "PSPDFKit.ActiveMenuOption";

    /**
     * A list of content signatures for the documents.
     */
    public static final String PARAM_CONTENT_SIGNATURES = "PSPDFKit.ContentSignatures";

    /**
     * The tag that the PDF fragment in the activity is registered with.
     */
    static final String PDF_FRAGMENT_TAG = "PSPDFKit.Fragment";

    private static final String STATE_PENDING_INITIAL_PAGE = "pendingInitialPage";

    /**
     * Views shown together with the PDF content.
     */
    PSPDFViews views;

    ActivityMenuManager menuManager;

    /**
     * The minimum visibility time for the visible system bars when hiding or showing programmatically.
     */
    private static final int MIN_SYSTEM_UI_VISIBILITY_DURATION = 500;

    /**
     * Whether or not the app is currently showing the system bars.
     */
    private boolean showingSystemBars = true;

    /**
     * Whether the system bars were shown within the last {@link #MIN_SYSTEM_UI_VISIBILITY_DURATION} ms.
     */
    private boolean systemUiChangedRecently = false;

    private PSPDFActivityConfiguration configuration;

    private CompositeSubscription eventSubscriptions;

    /**
     * The PDF fragment shown in the activity's content view.
     */
    protected PSPDFFragment fragment;

    private View rootView;

    /**
     * Status bar tint view added on top of the decor view before Lollipop.
     */
    private View statusBarTintView;

    private DocumentThemeConfiguration docThemeConfig;

    private final FragmentActivity activity;

    private final ActivityListener activityListener;

    /**
     * The currently defined initial page that gets applied once the document has been loaded.
     */
    int pendingInitialPage = -1;

    /** The currently loaded document or null if no document is loaded. */
    PSPDFDocument document;

    public PSPDFActivityImpl(FragmentActivity activity) {
        this.activity = activity;

        // Ensure activity implements ActivityListener.
        if (!(activity instanceof ActivityListener)) {
            // Callbacks for titles and action bar visibility go to the hosting activity, so it
            // must implement ActivityListener.
            throw new IllegalArgumentException("Activity passed to implementation must implement ActivityListener callback.");
        }
        this.activityListener = (ActivityListener) activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Get arguments.
        final Bundle bundle = activity.getIntent().getExtras();

        // Validate extras.
        if (bundle == null || !(bundle.containsKey(PARAM_DOCUMENT_PATHS) || bundle.containsKey(PARAM_SOURCES)) || !bundle.containsKey
                (PARAM_CONFIGURATION)) {
            throw new IllegalArgumentException("PSPDFActivity was not initialized with proper arguments!");
        }

        /**
         * Load configuration
         */
        configuration = bundle.getParcelable(PARAM_CONFIGURATION);
        if (configuration == null) {
            throw new IllegalArgumentException("PSPDFActivity requires a configuration extra!");
        }

        if (configuration.isImmersiveMode()) {
            // Prepare the system UI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int windowFlags;
                // Translucent navigation is used everywhere except on phones in landscape.
                if (!ScreenUtils.isTablet(activity) && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    windowFlags = 0;
                } else {
                    windowFlags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                }

                // Before API 21 the status bar is made translucent and a colored tint view is
                // added to stand in for the bar color.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Old translucent bar styling on pre-Lollipop.
                    windowFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    setupStatusBarTintView();
                }

                activity.getWindow().addFlags(windowFlags);
            } else {
                // Below API 19 there is no immersive mode, so the window is simply made
                // fullscreen.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Show bars by default
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }

        // Create a template for the container layout. Keep a reference to the root view.
        rootView = LayoutInflater.from(activity).inflate(configuration.getLayout(), null);
        activity.setContentView(rootView);

        // If the user provided layout misses our fragment container we can't function. Throw.
        if (activity.findViewById(R.id.pspdf__activity_fragment_container) == null) {
            throw new PSPDFInvalidLayoutException("The activity layout is missing the required ViewGroup with id 'R.id.pspdf__activity_fragment_container.");
        }

        // Resolve document theme.
        docThemeConfig = configuration.getDocumentThemeConfiguration();
        // When no theme is configured, a default built from the activity is used, so
        // docThemeConfig is never null afterwards.
        if (docThemeConfig == null) {
            // Create a default document theme.
            docThemeConfig = new DocumentThemeConfiguration.Builder(activity).build();
        }

        // Create menu manager
        menuManager = new ActivityMenuManager(activity, this, configuration);

        // If not restored, create fragment. Otherwise get from FM.
        if (savedInstanceState == null) {
            // A configured page of 0 is stored as -1, the "nothing pending" marker, so the first
            // page is never re-applied. onDocumentLoaded only jumps when the value is 0 or
            // greater.
            pendingInitialPage = configuration.page() != 0 ? configuration.page() : -1;

            // Initialize PDF document and view frame.
            ArrayList<Uri> documentPaths = bundle.getParcelableArrayList(PARAM_DOCUMENT_PATHS);
            ArrayList<String> passwords = bundle.getStringArrayList(PARAM_PASSWORDS);
            ArrayList<String> contentSignatures = bundle.getStringArrayList(PARAM_CONTENT_SIGNATURES);

            ArrayList<Parcelable> sources = bundle.getParcelableArrayList(PARAM_SOURCES);

            if (documentPaths != null) {
                setDocument(documentPaths, passwords, contentSignatures);
            } else {
                // Entries that are not DataProvider instances are dropped silently. The resulting
                // list may be empty.
                ArrayList<DataProvider> dataProviders = new ArrayList<>(sources.size());
                for (Parcelable source : sources) {
                    if (source instanceof DataProvider) {
                        dataProviders.add((DataProvider) source);
                    }
                }
                setDocument(dataProviders, passwords, contentSignatures);
            }
        } else {
            // Get existing document.
            pendingInitialPage = savedInstanceState.getInt(STATE_PENDING_INITIAL_PAGE);
            // On restore the fragment manager has already re-attached the fragment under
            // PDF_FRAGMENT_TAG. Reusing it avoids creating and loading a second fragment.
            fragment = (PSPDFFragment) activity.getSupportFragmentManager().findFragmentByTag(PDF_FRAGMENT_TAG);
            setFragment(fragment);

            // Update view states (must be called after setting document + fragment).
            toggleView(Type.valueOf(savedInstanceState.getString(PARAM_ACTIVE_VIEW_ITEM)));
        }
    }

    @Override
    public void toggleView(Type type) {
        views.toggleView(type);
    }

    @Override
    public void startEditingAnnotations() {
        // If we don't have an active fragment, the document is still not ready.
        if (this.getViews().getFragment().getAnnotationStateManager() == null) return;

        final AnnotationEditingConfiguration editingConfiguration = CollectionUtils.getEditingConfiguration(activity, configuration.getConfiguration());

        // Only prompt for creator name if it hasn't been previously set and hasn't been preset in the configuration.
        boolean promptUserForCreatorName = !AnnotationPreferences.getInstance(activity).hasCreatorName() && editingConfiguration
                .getDefaultCreatorName() == null;
        if (promptUserForCreatorName) {
            AnnotationCreatorInputDialogFragment.show(activity.getSupportFragmentManager(), null,
                    new AnnotationCreatorInputDialogFragment.OnAnnotationCreatorSetListener() {
                        @Override
                        public void onAnnotationCreatorSet(@NonNull String creator) {
                            // Start editing mode.
                            getViews().getFragment().getAnnotationStateManager().enterDefaultMode();
                        }

                        @Override
                        public void onAbort() {

                        }
                    });
        } else {
            getViews().getFragment().getAnnotationStateManager().enterDefaultMode();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // The stored name is read back with Type.valueOf in onCreate, so it must be the constant's
        // name.
        outState.putString(PARAM_ACTIVE_VIEW_ITEM, this.getActiveView().toString());
        outState.putInt(STATE_PENDING_INITIAL_PAGE, pendingInitialPage);
    }

    public void onResume() {
        // A new composite is created on each resume because an unsubscribed composite cannot take
        // further subscriptions.
        eventSubscriptions = new CompositeSubscription();

        eventSubscriptions.add(fragment.getEventBus()
                .eventsWithType(Commands.ToggleSystemBars.class)
                .subscribe(new Action1<Commands.ToggleSystemBars>() {
                    @Override
                    public void call(Commands.ToggleSystemBars event) {
                        // Bar commands are ignored while any other view, such as search or the
                        // thumbnail grid, is active.
                        if (getActiveView() != Type.VIEW_NONE) {
                            return;
                        }
                        switch (event.action) {
                            // The action codes are 0 for toggle, 1 for show and 2 for hide. Any
                            // other value does nothing.
                            case Commands.ToggleSystemBars.TOGGLE: // Toggle.
                                toggleSystemBars();
                                break;
                            case Commands.ToggleSystemBars.SHOW: // Show.
                                if (!showingSystemBars) {
                                    showSystemBars();
                                }
                                break;
                            case Commands.ToggleSystemBars.HIDE: // Hide.
                                if (showingSystemBars) {
                                    hideSystemBars();
                                }
                                break;
                        }
                    }
                }));

        eventSubscriptions.add(fragment.getEventBus()
                .eventsWithType(Commands.ToggleActionBarIconsVisibility.class)
                .subscribe(new Action1<Commands.ToggleActionBarIconsVisibility>() {
                    @Override
                    public void call(Commands.ToggleActionBarIconsVisibility event) {
                        // An action of 0 shows the menu actions. Every other value hides them.
                        if (event.action == Commands.ToggleActionBarIconsVisibility.SHOW) {
                            showActions();
                        } else {
                            hideActions();
                        }
                    }
                }));

        eventSubscriptions.add(fragment.getEventBus()
                .eventsWithType(Commands.SelectAnnotation.class)
                .subscribe(new Action1<Commands.SelectAnnotation>() {
                    @Override
                    public void call(Commands.SelectAnnotation event) {
                        PSPDFActivityImpl.this.fragment.setSelectedAnnotation(event.annotation);
                    }
                }));

        eventSubscriptions.add(fragment.getEventBus()
                .eventsWithType(Commands.SelectAnnotations.class)
                .subscribe(new Action1<Commands.SelectAnnotations>() {
                    @Override
                    public void call(Commands.SelectAnnotations event) {
                        PSPDFActivityImpl.this.fragment.setSelectedAnnotations(event.annotations);
                    }
                }));

        eventSubscriptions.add(fragment.getEventBus()
                .eventsMainThread()
                .subscribe(new Action1<Events.Event>() {
                    @Override
                    public void call(Events.Event event) {
                        // Close the thumbnail grid on any event.
                        Type activeViewType = getActiveView();
                        if (activeViewType == Type.VIEW_THUMBNAIL_GRID) {
                            toggleView(Type.VIEW_THUMBNAIL_GRID);
                        }
                    }
                }));
    }

    public void onPause() {
        // This drops every subscription added in onResume, so no events reach the activity while
        // it is paused.
        eventSubscriptions.unsubscribe();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuCreated = menuManager.onCreateOptionsMenu(menu, document);
        menuManager.updateMenuIcons(getActiveView());
        // Keep the actions hidden while the search view is shown.
        if (configuration.getSearchType() == PSPDFActivityConfiguration.SEARCH_INLINE && views.getSearchView() != null && views.getSearchView().isShown()) {
            hideActions();
        }
        return menuCreated;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return menuManager.onOptionsItemSelected(item);
    }

    /**
     * Get the currently active View
     *
     * @return the active PSPDFViewType (e.g. {@link PSPDFViews.Type#VIEW_THUMBNAIL_GRID})
     */
    public PSPDFViews.Type getActiveView() {
        return views.getActiveViewType();
    }

    /**
     * @return PSPDFActivityConfiguration that was passed in the intent extras
     */
    public PSPDFActivityConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void onDocumentLoaded(PSPDFDocument document) {
        this.document = document;
        // The title is set again with the loaded document, replacing the one set in setFragment
        // without a document.
        this.activityListener.onSetActivityTitle(configuration, document);

        // Close the thumbnail grid on events.
        views.getFragment().getEventBus()
                .eventsMainThread()
                .doOnNext(new Action1<Events.Event>() {
                    @Override
                    public void call(Events.Event baseEvent) {
                        Type activeViewType = getActiveView();
                        if (activeViewType == Type.VIEW_THUMBNAIL_GRID) {
                            views.toggleView(Type.VIEW_THUMBNAIL_GRID);
                        }
                    }
                });

        // Initialize all views (search, thumbnail grid, thumbnail bar) that can be displayed with the PDF content area.
        views.setDocument(document, fragment.getEventBus());

        // Callback to update the visibility of icons in the action bar depending on the currently active view.
        // -> e.g. icons should be hidden as soon as the thumbnail grid is displayed.
        views.addOnVisibilityChangedListener(this);

        // Update the visibility of icons in the action bar (if required).
        activity.supportInvalidateOptionsMenu();

        // Show pending initial page (if required).
        if (pendingInitialPage >= 0) {
            // Apply initial page.
            fragment.setPage(pendingInitialPage, false);

            // Reset initial page.
            pendingInitialPage = -1;
        }
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
        // Hide the thumbnail bar on error.
        if (getViews().getThumbnailBarView() != null) {
            getViews().getThumbnailBarView().setVisibility(View.INVISIBLE);
        }

        activity.supportInvalidateOptionsMenu();
    }


    /**
     * Toggle the status bar view
     */
    public void toggleSystemBars() {
        if (getActiveView() != Type.VIEW_NONE) {
            // While another view is active, only the keyboard is dismissed and the bars stay as
            // they are.
            hideKeyboard();
            return;
        }

        if (showingSystemBars) {
            hideSystemBars();
        } else {
            showSystemBars();
        }
    }

    /**
     * Hide soft keyboard
     */
    protected void hideKeyboard() {
        // Hide soft keyboard.
        if (activity.getCurrentFocus() != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }


    }

    /**
     * Hide status bar
     */
    protected void hideSystemBars() {
        hideKeyboard();

        // The keyboard is hidden even when the bars stay visible. Hiding is refused while bars
        // were shown in the last 500 ms or the inline search view is on screen.
        if (!showingSystemBars || isSystemUiSticky()) {
            return;
        }

        // The flag is set before the animations start, so a toggle during the animation goes the
        // other way.
        showingSystemBars = false;
        this.activityListener.onToggleActionbarVisibility(false);

        final List<Animator> animatorList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && configuration.isImmersiveMode()) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (statusBarTintView != null) {
            // Slides the tint view up by its own height. For example, a 72 px view moves from 0 to
            // -72 and ends fully off screen.
            animatorList.add(ObjectAnimator.ofFloat(statusBarTintView, "translationY", 0, -statusBarTintView.getHeight()));
        }
        if (configuration.isThumbnailBarEnabled() && views.getThumbnailBarView() != null) {
            // Moves the thumbnail bar down by its height. The page number overlay moves by the
            // same amount, so the two stay aligned.
            animatorList.add(ObjectAnimator.ofFloat(views.getThumbnailBarView(), "translationY", 0, views.getThumbnailBarView().getHeight()));
            // Translate the page number overlay down as well (if showing).
            if (configuration.isShowPageNumberOverlay() && views.getPageNumberOverlayView() != null) {
                animatorList.add(ObjectAnimator.ofFloat(views.getPageNumberOverlayView(), "translationY", 0,
                        views.getThumbnailBarView().getHeight()));
            }
        }
        if (!animatorList.isEmpty()) {
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
            // The 100 ms delay plus 250 ms duration means the bars finish leaving about 350 ms
            // after the call.
            animatorSet.setStartDelay(100);
            animatorSet.playTogether(animatorList);
            animatorSet.start();
        }
    }

    /**
     * Show status bar
     */
    protected void showSystemBars() {
        if (showingSystemBars) {
            return;
        }

        // Show the bars.
        showingSystemBars = true;

        // Disable hiding of system UI for specified timeout.
        systemUiChangedRecently = true;
        // The Handler binds to the calling thread's looper. After 500 ms the flag clears and
        // hideSystemBars is allowed again. This keeps bars visible for at least
        // MIN_SYSTEM_UI_VISIBILITY_DURATION.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                systemUiChangedRecently = false;
            }
        }, MIN_SYSTEM_UI_VISIBILITY_DURATION);


        this.activityListener.onToggleActionbarVisibility(true);
        final List<Animator> animatorList = new ArrayList<>();

        // Show the system bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && configuration.isImmersiveMode()) {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // Animate in the thumbnail bar & tint bar
        if (statusBarTintView != null) {
            animatorList.add(ObjectAnimator.ofFloat(statusBarTintView, "translationY", -statusBarTintView.getHeight(), 0));
        }

        if (configuration.isThumbnailBarEnabled() && views.getThumbnailBarView() != null) {
            // The animation starts from the current translation rather than from the full height.
            // A hide that is still running is reversed from wherever the bar is.
            animatorList.add(ObjectAnimator.ofFloat(views.getThumbnailBarView(), "translationY", views.getThumbnailBarView
                    ().getTranslationY(), 0));
            // Translate the page number overlay back as well (if showing).
            if (configuration.isShowPageNumberOverlay() && views.getPageNumberOverlayView() != null) {
                animatorList.add(ObjectAnimator.ofFloat(views.getPageNumberOverlayView(), "translationY", views.getPageNumberOverlayView
                        ().getTranslationY(), 0));
            }
        }
        if (!animatorList.isEmpty()) {
            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250);
            animatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            animatorSet.playTogether(animatorList);
            animatorSet.start();
        }
    }

    /**
     * Hiding counts as blocked while the bars were just shown, or while the inline search view is
     * visible and would lose its bar.
     */
    protected boolean isSystemUiSticky() {
        final PSPDFSearchView searchView = views.getSearchView();
        final boolean isSticky = searchView != null && searchView.isShown() && searchView instanceof PSPDFSearchViewInline;

        return systemUiChangedRecently || isSticky;
    }

    /**
     * Sets the system ui visibility, adding the layout flags on API 19 and above.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setSystemUiVisibility(int visibility) {
        int additionalFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Layout flags are added to every visibility value, so content is always laid out as
            // if the bars were hidden. Showing or hiding bars then does not resize the content.
            additionalFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                    .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility | additionalFlags);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Follow the visibility of the navigation bar.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            hideSystemBars();
        } else {
            showSystemBars();
        }
    }

    /**
     * Toggles the active view when the user hits back.
     *
     * @return the result of toggling the active view
     */
    public boolean onBackPressed() {
        // Back toggles the active view. The result tells the caller whether the press was
        // consumed.
        return views.toggleView(getActiveView());
    }

    /**
     * @return The currently displayed page.
     */
    protected int getPage() {
        return fragment.getPage();
    }

    /**
     * Set the currently displayed page
     *
     * @param page the page number
     */
    protected void setPage(int page) {
        fragment.setPage(page);
    }

    protected void setPage(int page, boolean animated) {
        fragment.setPage(page, animated);
    }

    private void hideActions() {
        menuManager.hideMenu();
    }

    private void showActions() {
        menuManager.showMenu();
    }

    public void onDestroy() {
        // Remove text selection callback.
        fragment.setTextSelectionListener(null);
    }


    @Override
    public boolean onDocumentClick() {
        // Always reports the click as handled after toggling the bars.
        toggleSystemBars();
        return true;
    }

    @Override
    public void onPageChanged(PSPDFDocument document, int page) {
        if (configuration.isShowPageNumberOverlay() && views.getPageNumberOverlayView() != null) {
            // Look up the page label.
            String pageLabel = document.getPageLabel(page, false);
            if (pageLabel != null && configuration.isShowPageLabels()) {
                // Check that page label is actually different from page number.
                if (String.valueOf(page + 1).equals(pageLabel)) {
                    views.getPageNumberOverlayView().setText(activity.getString(R.string.pspdf__page_overlay, page + 1, document.getPageCount()));
                } else {
                    views.getPageNumberOverlayView().setText(activity.getString(R.string.pspdf__page_overlay_with_label, pageLabel, page + 1,
                            document.getPageCount()));
                }
            } else {
                views.getPageNumberOverlayView().setText(activity.getString(R.string.pspdf__page_overlay, page + 1, document.getPageCount()));
            }
            // Show the page number overlay, then fade it out.
            views.getPageNumberOverlayView().animate().cancel();
            views.getPageNumberOverlayView().animate().alpha(1).setStartDelay(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The overlay stays fully visible for 1500 ms before fading. The listener is
                    // cleared so the fade-out does not schedule itself again.
                    views.getPageNumberOverlayView().animate().alpha(0).setStartDelay(1500).setListener(null);
                }
            });
        }
    }

    public PSPDFViews getViews() {
        return views;
    }

    @Override
    public void onShow(View view) {
        // Hide action bar buttons when the search inline view is shown.
        if (view instanceof PSPDFSearchViewInline) {
            hideActions();
        }
        menuManager.updateMenuIcons(getActiveView());
    }

    @Override
    public void onHide(View view) {
        // Show action bar buttons when the search inline view is hidden.
        if (view instanceof PSPDFSearchViewInline) {
            showActions();
        }
        menuManager.updateMenuIcons(getActiveView());
    }


    /**
     * Set the documents to display.
     *
     * @param documentPaths URIs to open the document from
     * @param passwordList  Passwords for the documents
     */
    public void setDocument(List<Uri> documentPaths, List<String> passwordList, List<String> serializedSignatures) {
        // Fragment transactions and view rebuilding must happen on the UI thread.
        if (!ThreadUtils.isMainThread()) {
            throw new PSPDFException("setDocument() may only be called from the UI thread.");
        }

        // The document is cleared until onDocumentLoaded delivers the new one, so menus built in
        // between see no document.
        document = null;
        setFragment(PSPDFFragment.newInstance(documentPaths, passwordList, serializedSignatures, configuration.getConfiguration()));
    }

    /**
     * Set the data provider for this document.
     *
     * @param dataProviders list of {@link DataProvider}s to open the document from
     */
    public void setDocument(ArrayList<DataProvider> dataProviders, List<String> passwordList, List<String> serializedSignatures) {
        if (!ThreadUtils.isMainThread()) {
            throw new PSPDFException("setDocument() may only be called from the UI thread.");
        }

        document = null;
        setFragment(PSPDFFragment.newInstanceFromSources(dataProviders, passwordList, serializedSignatures, configuration
                .getConfiguration()));
    }

    private void setFragment(PSPDFFragment fragment) {
        // When the same fragment is passed in, as on restore, no transaction is committed. Views
        // are still rebuilt and listeners are still registered below.
        if (this.fragment != fragment) {
            // Move all previously registered listeners to the new fragment.
            if (this.fragment != null) {
                // The previous fragment's listeners are copied here, before this.fragment is
                // reassigned. After the assignment the old list can no longer be reached.
                fragment.documentListeners.addAll(this.fragment.documentListeners);
            }

            // Tell old views to reset their document.
            if (this.views != null) {
                this.views.resetDocument();
            }
            this.fragment = fragment;
            // Replace the fragment in the container.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.pspdf__activity_fragment_container, fragment, PDF_FRAGMENT_TAG)
                    .commit();
        }

        // Views are always rebuilt against the current fragment, even when the fragment did not
        // change. Old views were told to reset above.
        this.views = new PSPDFViews(rootView, fragment, configuration);
        this.activityListener.onSetActivityTitle(configuration, null);

        // Registers this object and the activity listener again on every call. On a reused
        // fragment this runs once per setFragment call.
        fragment.registerDocumentListener(this);
        fragment.registerDocumentListener(activityListener);
        fragment.setTextSelectionListener(new DefaultTextSelectionListener(activity, fragment, menuManager.getIconsColor()));

        // Update the theme color.
        fragment.setBackgroundColor(docThemeConfig.getBackgroundColor());
    }

    private void setupStatusBarTintView() {
        final TypedArray themeTypedArray = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Falls back to the library color when the theme does not define colorPrimary.
        final int colorPrimary = themeTypedArray.getColor(0, activity.getResources().getColor(R.color.pspdf__color));
        themeTypedArray.recycle();

        statusBarTintView = new View(activity);
        statusBarTintView.setBackgroundColor(colorPrimary);

        ((ViewGroup) activity.getWindow().getDecorView()).addView(statusBarTintView, ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight());
    }

    private int getStatusBarHeight() {
        int result = 0;
        // The height is 0 when the platform has no status_bar_height resource, so the tint view
        // then takes no space.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // Unused document listener callbacks.

    @Override
    public boolean onPageClick(PSPDFDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation annotationAtPoint) {
        return false;
    }

    @Override
    public void onDocumentZoomed(PSPDFDocument document, int pageIndex, float scale) {

    }

    @Override
    public boolean onDocumentSave(PSPDFDocument document) {
        return true;
    }

    @Override
    public void onDocumentSaved(PSPDFDocument document) {

    }

    @Override
    public void onDocumentSaveFailed(Throwable exception) {
    }

    public void onWindowFocusChanged(boolean focus) {
    }
}

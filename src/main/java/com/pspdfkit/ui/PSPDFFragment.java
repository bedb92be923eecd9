/*
 * Shows one or more documents in a fragment. The factory methods put the Uris or Parcelable data
 * providers, passwords, signatures and configuration into the arguments. onCreateView builds the
 * DocumentView with a progress bar over it and passes both to the overlay controller.
 * onViewCreated then shows a document that is already loaded, or starts the first load.
 * loadDocument opens the document on an IO thread and returns to the main thread to set the
 * document, show it and notify listeners. The document outlives the view, and pendingPage carries
 * the page across view rebuilds, instance-state restores and calls made before loading finishes.
 * Callbacks from the view reach documentListeners through DocumentListenerDispatcher.
 */
package com.pspdfkit.ui;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.theming.AnnotationToolbarThemeConfiguration;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.document.DocumentSources;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.CollectionUtils;
import com.pspdfkit.framework.views.BackgroundColorCallback;
import com.pspdfkit.framework.views.DocumentOverlayController;
import com.pspdfkit.framework.views.document.AnnotationStateManager;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.AnnotationController;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.TextSelectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Opens the documents given by Uris or data providers and shows their pages in a
 * {@link DocumentView}. Keeps the event bus of the viewer, the document listeners and the page.
 */
public class PSPDFFragment extends Fragment {

    /**
     * loadDocument reads ARG_URIS first and falls back to ARG_SOURCES only when no Uris were
     * stored.
     */
    private static final String ARG_URIS = "PSPDFKit.Uris";
    private static final String ARG_SOURCES = "PSPDFKit.Sources";
    private static final String ARG_PASSWORDS = "PSPDFKit.Passwords";
    private static final String ARG_SIGNATURES = "PSPDFKit.ContentSignatures";
    private static final String ARG_CONFIGURATION = "PSPDFKit.Configuration";
    /**
     * Key of the page saved in the instance state and read back in onCreate.
     */
    private static final String STATE_PAGE = "PSPDFKit.Page";

    /** Listeners told about loading, page changes and clicks. */
    public final List<DocumentListener> documentListeners = new ArrayList<>();

    /**
     * One bus per fragment, shared with the DocumentView in showDocument and used by
     * clearTextSelection.
     */
    private final EventBus eventBus = new EventBus();
    private final DocumentOverlayController overlayController = new DocumentOverlayController(this);
    private PSPDFConfiguration configuration;
    private PSPDFDocument document;
    private DocumentView documentView;
    private AnnotationStateManager annotationStateManager;
    private TextSelectionListener textSelectionListener;
    /**
     * Non-null once a load has started, and it stays set afterwards. onViewCreated uses it so that
     * a rebuilt view never starts a second load.
     */
    private Subscription loadSubscription;
    /**
     * The page to show once both view and document exist; 0 until set or restored.
     */
    private int pendingPage = 0;

    /**
     * The list is copied because a Bundle stores only ArrayLists.
     */
    public static PSPDFFragment newInstance(List<Uri> documentUris, List<String> passwords, List<String> contentSignatures,
                                            PSPDFConfiguration configuration) {
        final Bundle args = arguments(passwords, contentSignatures, configuration);
        args.putParcelableArrayList(ARG_URIS, new ArrayList<>(documentUris));
        return withArguments(args);
    }

    /** Data providers travel in the arguments, so they must be Parcelable to survive recreation. */
    public static PSPDFFragment newInstanceFromSources(List<DataProvider> dataProviders, List<String> passwords, List<String> contentSignatures,
                                                       PSPDFConfiguration configuration) {
        final Bundle args = arguments(passwords, contentSignatures, configuration);
        final ArrayList<Parcelable> sources = new ArrayList<>();
        // Providers that are not Parcelable are left out without notice, so a list with none of
        // them leads to an empty source list.
        for (DataProvider provider : dataProviders) {
            if (provider instanceof Parcelable) {
                sources.add((Parcelable) provider);
            }
        }
        args.putParcelableArrayList(ARG_SOURCES, sources);
        return withArguments(args);
    }

    private static Bundle arguments(List<String> passwords, List<String> contentSignatures, PSPDFConfiguration configuration) {
        final Bundle args = new Bundle();
        // Null passwords or signatures stay null in the arguments.
        args.putStringArrayList(ARG_PASSWORDS, passwords != null ? new ArrayList<>(passwords) : null);
        args.putStringArrayList(ARG_SIGNATURES, contentSignatures != null ? new ArrayList<>(contentSignatures) : null);
        args.putParcelable(ARG_CONFIGURATION, configuration);
        return args;
    }

    private static PSPDFFragment withArguments(Bundle args) {
        final PSPDFFragment fragment = new PSPDFFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments on every create, so the configuration survives recreation.
        configuration = requireArguments().getParcelable(ARG_CONFIGURATION);
        if (savedInstanceState != null) {
            // The page saved by onSaveInstanceState is restored here and applied by showDocument.
            pendingPage = savedInstanceState.getInt(STATE_PAGE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout layout = new FrameLayout(inflater.getContext());
        documentView = new DocumentView(inflater.getContext());
        // A listener set before the view existed is held in a field and applied here.
        documentView.setTextSelectionListener(textSelectionListener);
        layout.addView(documentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        overlayController.layout = layout;
        overlayController.progressBar = progressBar;
        overlayController.pageView = documentView;
        overlayController.documentView = documentView;
        // Emitted only after all four view fields are set.
        overlayController.readySubject.onNext(0);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers a view rebuilt while the fragment survives: onDestroyView keeps the document, so
        // it is shown again without reloading.
        if (document != null) {
            showDocument();
        } else if (loadSubscription == null) {
            loadDocument();
        }
    }

    private void loadDocument() {
        final Bundle args = requireArguments();
        // Null when the fragment came from newInstanceFromSources.
        final ArrayList<Uri> uris = args.getParcelableArrayList(ARG_URIS);
        final ArrayList<DataProvider> providers = new ArrayList<>();
        if (uris == null) {
            final ArrayList<Parcelable> sources = args.getParcelableArrayList(ARG_SOURCES);
            // Used only when no Uris were stored, and the casts hold because only DataProvider
            // objects were put under this key.
            for (Parcelable source : sources) {
                providers.add((DataProvider) source);
            }
        }
        // Exactly one of the Uri list and the provider list is passed as non-null.
        final DocumentSources sources = new DocumentSources(uris, uris == null ? providers : null, null, null);
        final List<String> passwords = args.getStringArrayList(ARG_PASSWORDS);
        // The application context is used so the background work does not hold the activity.
        final android.content.Context context = requireContext().getApplicationContext();
        SharedResources.setContext(context);

        // The open runs on the IO scheduler; the result and any error arrive on the main thread,
        // where views may be touched.
        loadSubscription = Observable.fromCallable(() -> DocumentModel.open(context, sources, passwords))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The document is set before showDocument, which reads it, and before
                    // listeners are told.
                    document = PSPDFDocument.createFromInternalDocument(model);
                    showDocument();
                    // The copy lets a listener register others during the callback without
                    // disturbing this loop.
                    for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                        listener.onDocumentLoaded(document);
                    }
                }, error -> {
                    // On failure only the progress bar is hidden and the listeners told. The
                    // document stays null, and because loadSubscription is set, a new view does
                    // not retry.
                    overlayController.setProgressVisibility(View.GONE);
                    for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                        listener.onDocumentLoadFailed(error);
                    }
                });
    }

    private void showDocument() {
        // The result can arrive between onDestroyView and onDestroy; onViewCreated will show the
        // document on the next view.
        if (documentView == null) {
            return;
        }
        overlayController.setProgressVisibility(View.GONE);
        documentView.setDocument(document, configuration, eventBus, new DocumentListenerDispatcher());
        // The pending page is applied without animation.
        documentView.setPage(pendingPage, false);

        // Editing needs the licence as well as the configuration.
        if (annotationStateManager == null && getActivity() != null
                && SharedResources.getConfig().isAnnotationEditingEnabled(getActivity(), configuration)) {
            // Without a configured toolbar theme, one is built with defaults from the activity.
            final AnnotationToolbarThemeConfiguration toolbarTheme = configuration.getAnnotationToolbarThemeConfiguration() != null
                    ? configuration.getAnnotationToolbarThemeConfiguration() : new AnnotationToolbarThemeConfiguration.Builder(getActivity()).build();
            // Created at most once per view; onDestroyView clears it, so the next view gets a new
            // manager.
            annotationStateManager = new AnnotationStateManager(this, CollectionUtils.getEditingConfiguration(getActivity(), configuration),
                    toolbarTheme, documentView);
            AnnotationActionModeManager.register(this, toolbarTheme);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live page if a document is shown, otherwise the pending one.
        outState.putInt(STATE_PAGE, getPage());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (documentView != null) {
            // Saving the page here lets a rebuilt view open on the same page.
            pendingPage = documentView.getPage();
            documentView.clearDocument();
        }
        documentView = null;
        annotationStateManager = null;
        overlayController.documentView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a result still in flight from being delivered after the fragment is gone.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public PSPDFDocument getDocument() {
        return document;
    }

    public PSPDFConfiguration getConfiguration() {
        return configuration;
    }

    public int getPage() {
        // For example, setPage(4) before loading ends makes this return 4 until the document view
        // takes over.
        return documentView != null && document != null ? documentView.getPage() : pendingPage;
    }

    public void setPage(int page) {
        setPage(page, true);
    }

    public void setPage(int page, boolean animated) {
        // Before the document is shown, the page is only stored; showDocument applies it later
        // without animation, whatever was asked.
        if (documentView != null && document != null) {
            documentView.setPage(page, animated);
        } else {
            pendingPage = page;
        }
    }

    public void registerDocumentListener(DocumentListener listener) {
        // A listener already registered (by equals) is not added twice, so it is not notified
        // twice.
        if (!documentListeners.contains(listener)) {
            documentListeners.add(listener);
        }
    }

    public void setBackgroundColor(int color) {
        overlayController.runWhenReady(new BackgroundColorCallback(overlayController, color));
    }

    public void setTextSelectionListener(TextSelectionListener listener) {
        this.textSelectionListener = listener;
        // Kept in the field as well, so a later view gets the same listener.
        if (documentView != null) {
            documentView.setTextSelectionListener(listener);
        }
    }

    /** The selection of the current page, or null. */
    public TextSelection getTextSelection() {
        // Null when there is no view or the current page has no layout.
        final PageLayout layout = documentView != null ? documentView.getPageLayout(documentView.getPage()) : null;
        return layout != null ? layout.getTextSelection() : null;
    }

    public void clearTextSelection() {
        // The exit command is posted only when a selection exists.
        if (getTextSelection() != null) {
            eventBus.post(new Commands.ExitSpecialMode());
        }
    }

    public void setSelectedAnnotation(Annotation annotation) {
        // Uses the annotation's own page. If that page has no editor, the call does nothing.
        final AnnotationController editor = getPageEditorForPage(annotation.getPageNumber());
        if (editor != null) {
            editor.addAnnotations(annotation);
        }
    }

    /** Selects the annotations of the current page among the given ones. */
    public void setSelectedAnnotations(Collection<Annotation> annotations) {
        final List<Annotation> onPage = new ArrayList<>();
        for (Annotation annotation : annotations) {
            // Compared with the current page on each pass; annotations of other pages are ignored,
            // so the editor may get an empty array.
            if (annotation.getPageNumber() == getPage()) {
                onPage.add(annotation);
            }
        }
        final AnnotationController editor = getPageEditorForPage(getPage());
        if (editor != null) {
            editor.addAnnotations(onPage.toArray(new Annotation[onPage.size()]));
        }
    }

    public AnnotationStateManager getAnnotationStateManager() {
        return annotationStateManager;
    }

    public AnnotationController getPageEditorForPage(int page) {
        return overlayController.getPageEditor(page);
    }

    /** Hands the document view's callbacks to every registered listener. */
    private final class DocumentListenerDispatcher implements DocumentListener {
        /**
         * Loading is reported directly by loadDocument, so these two do nothing here.
         */
        @Override
        public void onDocumentLoaded(PSPDFDocument document) {
        }

        @Override
        public void onDocumentLoadFailed(Throwable exception) {
        }

        @Override
        public boolean onDocumentSave(PSPDFDocument document) {
            // The first listener that returns false vetoes the save, and later listeners are not
            // asked. With no listeners, saving is allowed.
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                if (!listener.onDocumentSave(document)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void onDocumentSaved(PSPDFDocument document) {
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                listener.onDocumentSaved(document);
            }
        }

        @Override
        public void onDocumentSaveFailed(Throwable exception) {
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                listener.onDocumentSaveFailed(exception);
            }
        }

        @Override
        public boolean onPageClick(PSPDFDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation annotationAtPoint) {
            // The first listener that handles the click ends the loop; the rest are not told.
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                if (listener.onPageClick(document, pageIndex, event, pagePosition, annotationAtPoint)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onDocumentClick() {
            // As with page clicks, the first handler wins, and false means no listener took the
            // click.
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                if (listener.onDocumentClick()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageChanged(PSPDFDocument document, int page) {
            // Page changes and zoom changes go to every listener, with no way to stop the loop.
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                listener.onPageChanged(document, page);
            }
        }

        @Override
        public void onDocumentZoomed(PSPDFDocument document, int pageIndex, float scale) {
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                listener.onDocumentZoomed(document, pageIndex, scale);
            }
        }
    }
}

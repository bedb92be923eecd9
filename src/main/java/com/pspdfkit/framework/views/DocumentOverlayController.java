package com.pspdfkit.framework.views;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.framework.views.page.AnnotationController;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.ui.PSPDFFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.ReplaySubject;

/**
 * Controls overlay views of the {@link com.pspdfkit.ui.PSPDFFragment fragment}.
 * Can be used if you place views over {@link DocumentView}.
 */
public final class DocumentOverlayController {
    /**
     * Pointer to the containing controls fragment.
     */
    public final PSPDFFragment fragment;

    public View pageView;
    public EditText editText;
    // The container where controls will be attached
    public FrameLayout layout;
    public DocumentView documentView;
    // Shown when document is loading
    public ProgressBar progressBar;

    /**
     * Replays only the last value, so late subscribers in runWhenReady still get the ready signal.
     */
    public ReplaySubject<Integer> readySubject;

    public DocumentOverlayController(PSPDFFragment fragment) {
        this.fragment = fragment;
        this.readySubject = ReplaySubject.create(1);
    }

    public final int getCurrentPage() {
        if (documentView == null) {
            // -1 means no document view is attached yet.
            return -1;
        }

        return documentView.getPage();
    }

    /**
     * Runs the overlay runnable when controls are ready.
     *
     * @see OverlayCallback
     */
    public final void runWhenReady(final OverlayCallback callback) {
        // With a document view present the callback runs at once on the calling thread; otherwise
        // it waits for the first ready value.
        if (documentView != null) {
            callback.run(this.layout, this.editText, this.pageView, this.documentView);
        } else {
            // first() ensures the callback runs once even if readySubject emits again; the
            // callback runs on the main thread.
            readySubject
                .first()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override public void call(Integer unused) {
                        // The fields are read when the signal arrives, not when runWhenReady was
                        // called.
                        callback.run(layout, editText, pageView, documentView);
                    }
                });
        }
    }

    /**
     * Sets the visibility of the document progress bar once the controls are ready.
     *
     * @param visibility A new visibility state for the progress bar. One of {@link View#VISIBLE},
     *               {@link View#INVISIBLE} or {@link View#GONE}.
     */
    public final void setProgressVisibility(final int visibility) {
        runWhenReady(new OverlayCallback() {
            @Override
            public void run(FrameLayout layout, EditText editText, View pageView, DocumentView documentView) {
                // The progress bar may still be null when the controls become ready, in which case
                // nothing changes.
                if (progressBar != null) {
                    progressBar.setVisibility(visibility);
                }
            }
        });
    }

    public final EventBus getEventBus() {
        // Null until a document view is attached.
        return documentView == null ? null : documentView.getEventBus();
    }

    public final AnnotationController getPageEditor(final int curPage) {
        // Returns null for a negative page, no view, or no loaded document.
        if (curPage < 0 || documentView == null || documentView.getDocument() == null) {
            return null;
        }

        PageLayout view = documentView.getPageLayout(curPage);
        if (view == null) {
            return null;
        } else {
            return view.getPageEditor();
        }
    }

    /**
     * Implement this method to place custom views on the document overlay.
     */
    public interface OverlayCallback {
        /**
         * This method will be called when the {@link com.pspdfkit.ui.PSPDFFragment fragment} is ready
         * to accept overlay controls.
         */
        void run(FrameLayout layout, EditText editText, View pageView, DocumentView documentView);
    }
}

/*
 * Keeps the annotations of an open document in one list per page index, gives each one a sequence
 * number when it is attached, and records whether adding or removing has changed the set since
 * construction. The constructor and addAnnotationToPage both go through attach, which takes the
 * next number and files the annotation under its own page number. Reads return copies, so callers
 * can iterate while other threads add or remove. The Observable forms do nothing until subscribed,
 * then call the synchronized methods on the RxJava IO scheduler.
 */
package com.pspdfkit.annotations;

import com.pspdfkit.utils.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Holds the annotations of a document by page. Those read from the file come in at opening;
 * added and removed ones mark the provider dirty. The async forms run on the IO scheduler.
 */
public class AnnotationProvider {

    /**
     * The outer index is the page index, and the constructor fixes the number of pages from its
     * argument. A page number outside that range throws IndexOutOfBoundsException in attach,
     * getAnnotations and removal.
     */
    private final List<List<Annotation>> pages;
    /**
     * Only ever grows, so numbers of removed annotations are not reused. The constructor's
     * annotations get 0 to n-1 in page order, and later additions continue from n.
     */
    private int nextObjectNumber;
    /**
     * Set by successful adds and removes; no code here clears it.
     */
    private boolean dirty;

    /**
     * @param pageAnnotations the annotations read from the file, one list per page.
     */
    public AnnotationProvider(List<List<Annotation>> pageAnnotations) {
        // Page lists are created one at a time, so an annotation whose page number points at a
        // later page than the one being loaded throws in attach.
        pages = new ArrayList<>();
        for (List<Annotation> annotations : pageAnnotations) {
            pages.add(new ArrayList<Annotation>());
            for (Annotation annotation : annotations) {
                attach(annotation);
            }
        }
    }

    private void attach(Annotation annotation) {
        // Post-increment, so the first annotation gets 0. This method is not synchronized itself:
        // callers hold the lock, or it runs in the constructor before the object is shared.
        annotation.objectNumber = nextObjectNumber++;
        pages.get(annotation.getPageNumber()).add(annotation);
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized List<Annotation> getAnnotations(int pageIndex) {
        // The copy is taken under the lock, so the returned list keeps its contents when
        // annotations are later added or removed. The list itself cannot be changed.
        return Collections.unmodifiableList(new ArrayList<>(pages.get(pageIndex)));
    }

    public Observable<List<Annotation>> getAnnotationsAsync(final int pageIndex) {
        return Observable.fromCallable(new Callable<List<Annotation>>() {
            @Override
            public List<Annotation> call() {
                // Each subscription reads again, so a reused Observable sees the page as it is at
                // subscribe time, not at creation.
                return getAnnotations(pageIndex);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<Optional<Annotation>> getAnnotationAsync(final int pageIndex, final int objectNumber) {
        return Observable.fromCallable(new Callable<Optional<Annotation>>() {
            @Override
            public Optional<Annotation> call() {
                // Searches only the given page and returns the first match. The result is empty
                // when the number is not on that page, for example -1 after a removal.
                for (Annotation annotation : getAnnotations(pageIndex)) {
                    if (annotation.getObjectNumber() == objectNumber) {
                        return Optional.of(annotation);
                    }
                }
                return Optional.empty();
            }
        }).subscribeOn(Schedulers.io());
    }

    public synchronized void addAnnotationToPage(Annotation annotation) {
        // An annotation that is already reported attached is rejected before it is numbered, so it
        // is never filed twice or renumbered.
        if (annotation.isAttached()) {
            throw new IllegalStateException("Annotation is already attached to a document.");
        }
        attach(annotation);
        dirty = true;
    }

    public synchronized void removeAnnotationFromPage(Annotation annotation) {
        // List.remove matches with equals. If the annotation is not on its page's list, nothing
        // changes and dirty keeps its value. A successful removal sets the number to -1.
        if (pages.get(annotation.getPageNumber()).remove(annotation)) {
            annotation.objectNumber = -1;
            dirty = true;
        }
    }

    public Observable<Void> addAnnotationToPageAsync(final Annotation annotation) {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() {
                // An IllegalStateException thrown here reaches the subscriber's onError rather
                // than the caller of this method.
                addAnnotationToPage(annotation);
                return null;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<Void> removeAnnotationFromPageAsync(final Annotation annotation) {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() {
                removeAnnotationFromPage(annotation);
                return null;
            }
        }).subscribeOn(Schedulers.io());
    }
}

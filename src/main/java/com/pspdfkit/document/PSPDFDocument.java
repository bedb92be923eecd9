package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.configuration.rendering.PageRenderConfiguration;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.document.PageRenderer;
import com.pspdfkit.framework.jni.TextRange;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * A document which invokes library functions on its internal document model.
 * Asynchronous saving runs on a shared background scheduler.
 */
public class PSPDFDocument {
    // Cached and shared default rendering configuration.
    private static final PageRenderConfiguration defaultRenderConfiguration = new PageRenderConfiguration.Builder().build();

    // Internal document model instance.
    private final DocumentModel internalDocument;

    /**
     * Creates a document with an existing {@link DocumentModel} instance.
     * This is for internal use only.
     */
    public static PSPDFDocument createFromInternalDocument(DocumentModel model) {
        // Each call wraps the model in a new instance, so two wrappers of one model are different
        // objects.
        return new PSPDFDocument(model);
    }

    /**
     * Creates a new document by using a constructed DocumentModel instance.
     */
    private PSPDFDocument(DocumentModel internalDocument) {
        this.internalDocument = internalDocument;
    }

    /**
     * This provides direct access to the internal documentModel object.
     *
     * @hide
     */
    public DocumentModel getInternal() {
        return this.internalDocument;
    }

    /**
     * Returns the unique ID of the underlying document model.
     */
    public String getUid() {
        return this.internalDocument.uid;
    }

    /**
     * Retrieve the first Uri of the document, or null if the document has no Uris.
     */
    public Uri getUri() {
        List<Uri> uris = this.internalDocument.getUris();
        // Both a null list and an empty list give null.
        return (uris != null && uris.size() > 0) ? uris.get(0) : null;
    }

    /**
     * Get the list of Uris which represent the source files.
     */
    public List<Uri> getUriList() {
        return this.internalDocument.getUris();
    }

    /**
     * Get the number of pages in this document.
     */
    public int getPageCount() {
        return this.internalDocument.getPageCount();
    }

    /**
     * Gets the physical page index associated with given page label passed in.
     *
     * NOTE: Page label may be anything set by author (Roman numeral, "Cover", ...).
     *       Use getPageCount() method to determine true total number of pages.
     *
     * @param pageLabel             Page label to search for.
     * @param caseSensitive         Specifies if the search is case-sensitive or not.
     * @return                      Returns the page index for given page label or null if no page had the page label associated with it.
     */
    public Integer getPageIndexForPageLabel(final String pageLabel, final boolean caseSensitive) {
        return this.internalDocument.getPageIndexForPageLabel(pageLabel, caseSensitive);
    }

    /**
     * Gets the page label for given physical page index passed in.
     *
     * NOTE: Page label may be anything set by author (Roman numeral, "Cover", ...).
     *       Use getPageCount() method to determine true total number of pages.
     *
     * @param pageIndex             Page index.
     * @param fallbackToArabic      Whether to fall back to the page index as an arabic number when no page label exists.
     * @return                      Returns the page label for given page index.
     */
    public String getPageLabel(final int pageIndex, final boolean fallbackToArabic) {
        return this.internalDocument.getPageLabel(pageIndex, fallbackToArabic);
    }

    /**
     * Returns a {@link PSPDFDocumentMetadata} object representing
     * the metadata of the current document.
     */
    public PSPDFDocumentMetadata getMetadata() {
        // Returns the model's field as is, so it may be null if the model holds no metadata.
        return this.getInternal().metadata;
    }

    /**
     * Get a list of all permissions associated with this document.
     */
    public EnumSet<DocumentPermission> getPermissions() {
        return this.getInternal().permissions;
    }

    /**
     * Access the text inside the document.
     *
     * @param zeroBasedPageIndex the index of the page on which the text
     *                           must be retrieved.
     * @return String representation of the text on the given page.
     */
    public String getPageText(final int zeroBasedPageIndex) {
        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + zeroBasedPageIndex);
        }

        return internalDocument.getPageText(zeroBasedPageIndex);
    }

    /**
     * Access the substring inside the document.
     *
     * @param zeroBasedPageIndex the index of the page from which the text
     *                           should be retrieved.
     * @param start              the start position of the substring
     * @param length             the length of the substring to be retrieved
     * @return the substring inside of the page
     */
    public String getPageText(final int zeroBasedPageIndex, final int start, final int length) {
        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + zeroBasedPageIndex);
        }

        // Only the page index is checked here; start and length are passed unchecked to the model.
        return internalDocument.getPageText(zeroBasedPageIndex, start, length);
    }

    /**
     * Returns the length of the text on the document for
     * the specified page.
     */
    public int getPageTextLength(final int zeroBasedPageIndex) {
        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + zeroBasedPageIndex);
        }

        return internalDocument.getPageTextLength(zeroBasedPageIndex);
    }

    /**
     * Provides access to the AnnotationProvider which is
     * responsible for the document annotations.
     */
    public AnnotationProvider getAnnotationProvider() {
        return this.internalDocument.getAnnotationProvider();
    }

    /**
     * Returns a list of OutlineElements, which represent the outline of the document.
     *
     * @see OutlineElement for more information.
     */
    public List<OutlineElement> getOutline() {
        return this.internalDocument.outline;
    }

    /**
     * Returns a list of {@link android.graphics.RectF} that are marking the
     * given text range of the page. If no text range is found, an empty list is returned.
     *
     * @param pageIndex  Page number to extract parameters.
     * @param startIndex Selection's start char index.
     * @param endIndex   Selection's end char index.
     */
    public List<RectF> getPageTextRects(int pageIndex, int startIndex, int endIndex) {
        // Make sure page index is valid.
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + pageIndex);
        }

        // startIndex and endIndex are not validated; a null result from the model turns into an
        // empty list.
        TextRange parameters = this.getInternal().getTextRange(pageIndex, startIndex, endIndex);
        if (parameters == null)
            return new ArrayList<>();
        return parameters.getRects();
    }

    /**
     * Get the char index at position on the page.
     *
     * @param pageIndex which page should be checked.
     * @param x         point x coordinate to check
     * @param y         point y coordinate to check
     * @return the char index
     */
    public int getCharIndexAt(int pageIndex, float x, float y) {
        // Make sure page index is valid.
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + pageIndex);
        }

        return this.getInternal().getCharIndexAt(pageIndex, x, y);
    }

    /**
     * Retrieve the size of a document page at the specified index.
     *
     * @param zeroBasedPageIndex the page index of the document.
     * @return size of the document page
     */
    public PageSize getPageSize(int zeroBasedPageIndex) {
        // Read once so the check and the message use the same count.
        int pageCount = getPageCount();

        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= pageCount) {
            // The interval is half-open: for 3 pages the valid indices are 0 to 2.
            throw new IllegalArgumentException(String.format("Invalid page number passed: %d. Page number has to be in the interval [0, %d[", zeroBasedPageIndex, pageCount));
        }

        return internalDocument.getPageSize(zeroBasedPageIndex);
    }

    /**
     * Renders a specific page of the document to a bitmap using the default render configuration.
     *
     * @param context             is used when rendering.
     * @param zeroBasedPageIndex  the page index of the document
     * @param targetBitmapWidth   the desired width of the resulting bitmap
     * @param targetBitmapHeight  the desired height of the resulting bitmap
     * @return Bitmap containing the rendered page.
     */
    public Bitmap renderPageToBitmap(Context context, int zeroBasedPageIndex, int targetBitmapWidth, int targetBitmapHeight) {
        return renderPageToBitmap(context, zeroBasedPageIndex, targetBitmapWidth, targetBitmapHeight, defaultRenderConfiguration);
    }

    /**
     * Renders a specific page of the document to a bitmap, blocking until rendering is done.
     *
     * @param context             is used when rendering.
     * @param zeroBasedPageIndex  the page index of the document
     * @param targetBitmapWidth   the desired width of the resulting bitmap
     * @param targetBitmapHeight  the desired height of the resulting bitmap
     * @param renderConfiguration to decide paper color, etc... during the rendering
     * @return Bitmap containing the rendered page.
     */
    public Bitmap renderPageToBitmap(Context context, final int zeroBasedPageIndex, final int targetBitmapWidth, final int targetBitmapHeight, final PageRenderConfiguration renderConfiguration) {
        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + zeroBasedPageIndex);
        }

        try {
            // Blocks the calling thread until the observable emits its one bitmap.
            return renderPageToBitmapAsync(context, zeroBasedPageIndex, targetBitmapWidth, targetBitmapHeight, renderConfiguration).toBlocking().single();
        } catch (RuntimeException e) {
            // Unwraps an IllegalArgumentException that Rx wrapped in a RuntimeException, so sync
            // callers see the same exception type as a direct argument failure.
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * Renders a specific page of the document to a bitmap asynchronously using the default render configuration.
     *
     * @param context            is used when rendering.
     * @param zeroBasedPageIndex the page index of the document
     * @param targetBitmapWidth  the desired width of the resulting bitmap
     * @param targetBitmapHeight the desired height of the resulting bitmap
     * @return Observable emitting the rendered page bitmap.
     */
    public Observable<Bitmap> renderPageToBitmapAsync(final Context context, final int zeroBasedPageIndex, final int targetBitmapWidth, final int targetBitmapHeight) {
        return renderPageToBitmapAsync(context, zeroBasedPageIndex, targetBitmapWidth, targetBitmapHeight, defaultRenderConfiguration);
    }

    /**
     * Renders a specific page of the document to a bitmap asynchronously.
     * If the configuration holds a reusable bitmap, it is rendered into and has to match the requested size.
     *
     * @param context             is used when rendering.
     * @param zeroBasedPageIndex  the page index of the document
     * @param targetBitmapWidth   the desired width of the resulting bitmap
     * @param targetBitmapHeight  the desired height of the resulting bitmap
     * @param renderConfiguration to decide paper color, etc... during the rendering
     * @return Observable emitting the rendered page bitmap.
     */
    public Observable<Bitmap> renderPageToBitmapAsync(final Context context, final int zeroBasedPageIndex, final int targetBitmapWidth, final int targetBitmapHeight, final PageRenderConfiguration renderConfiguration) {
        // Check if the page index is valid.
        if (zeroBasedPageIndex < 0 || zeroBasedPageIndex >= getPageCount()) {
            throw new IllegalArgumentException("Invalid page number passed: " + zeroBasedPageIndex);
        }

        // A reusable bitmap has to match the requested size.
        if (renderConfiguration.reuseBitmap != null) {
            // Checked eagerly so a size mismatch throws at call time rather than on subscription.
            if (renderConfiguration.reuseBitmap.getWidth() != targetBitmapWidth || renderConfiguration.reuseBitmap.getHeight() != targetBitmapHeight) {
                throw new IllegalArgumentException("Reusable bitmap has to be the same size as passed width and height.");
            }
        }

        // Deferred so a new bitmap is only allocated when someone subscribes, and again for each
        // subscription.
        final Observable<Bitmap> targetBitmapObservable = Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {
                if (renderConfiguration.reuseBitmap == null) {
                    // A new ARGB_8888 bitmap takes 4 bytes per pixel; for example, 1000x1000 is
                    // about 4 MB.
                    return Observable.just(Bitmap.createBitmap(targetBitmapWidth, targetBitmapHeight, Bitmap.Config.ARGB_8888));
                } else {
                    return Observable.just(renderConfiguration.reuseBitmap);
                }
            }
        });

        // In region mode, regionFullPageWidth and regionFullPageHeight give the full page size,
        // and regionX and regionY give the offset of the bitmap within that page.
        if (renderConfiguration.renderRegion) {
            // Render the configured region of the page into the target bitmap.
            return PageRenderer.renderPageFromObservable(getInternal(), zeroBasedPageIndex, renderConfiguration.paperColor, targetBitmapObservable, renderConfiguration.regionX, renderConfiguration.regionY,
                    renderConfiguration.regionFullPageWidth, renderConfiguration.regionFullPageHeight, renderConfiguration.invertColors, renderConfiguration.toGrayscale, null);
        } else {
            // Only this path takes the context, which PageRenderer.renderPage uses along with the
            // cache.
            if (renderConfiguration.useCache) {
                return targetBitmapObservable.flatMap(new Func1<Bitmap, Observable<Bitmap>>() {
                    @Override
                    public Observable<Bitmap> call(Bitmap bitmap) {
                        return PageRenderer.renderPage(context, getInternal(), zeroBasedPageIndex, bitmap, renderConfiguration.paperColor, renderConfiguration.invertColors, renderConfiguration.toGrayscale, null);
                    }
                });
            } else {
                // Render the whole page into the target bitmap.
                return PageRenderer.renderPageFromObservable(getInternal(), zeroBasedPageIndex, renderConfiguration.paperColor, targetBitmapObservable, 0, 0,
                        targetBitmapWidth, targetBitmapHeight, renderConfiguration.invertColors, renderConfiguration.toGrayscale, null);
            }
        }
    }

    /**
     * Saves the current document to the given path.
     */
    public void save(String outputFilePath) throws IOException {
        this.internalDocument.save(outputFilePath);
    }

    /**
     * Saves the current document if it was modified.
     */
    public void saveIfModified() throws IOException {
        this.internalDocument.saveIfModified();
    }

    /**
     * Saves the current document to the given path if it was modified.
     */
    public void saveIfModified(String outputFilePath) throws IOException {
        this.internalDocument.saveIfModified(outputFilePath);
    }

    /**
     * Asynchronously saves the current document to the given path on a background scheduler.
     */
    public Observable<Void> saveAsync(final String outputFilePath) {

        // The null check runs eagerly, so a null path throws at call time and never becomes an Rx
        // error.
        if (outputFilePath == null) {
            throw new IllegalArgumentException("Path must not be null!");
        }

        // The return value is ignored; the call stays just before the scheduler lookup below.
        SharedResources.getSchedulers();
        // Nothing is saved until someone subscribes, and each subscription saves again.
        return Observable.fromCallable(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        internalDocument.save(outputFilePath);
                        return null;
                    }
                })
                .subscribeOn(ThreadUtils.instance.ioSchedulers.getScheduler(10));
    }

    /**
     * Asynchronously saves the current document if it was modified.
     */
    public Observable<Void> saveIfModifiedAsync() {
        // The return value is ignored; the call stays just before the scheduler lookup below.
        SharedResources.getSchedulers();
        return Observable.fromCallable(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        internalDocument.saveIfModified();
                        return null;
                    }
                })
                .subscribeOn(ThreadUtils.instance.ioSchedulers.getScheduler(10));
    }

    /**
     * Asynchronously saves the current document to the given path if it was modified.
     */
    public Observable<Void> saveIfModifiedAsync(final String outputFilePath) {

        // The null check runs eagerly, so a null path throws at call time and never becomes an Rx
        // error.
        if (outputFilePath == null) {
            throw new IllegalArgumentException("Path must not be null!");
        }

        SharedResources.getSchedulers();
        return Observable.fromCallable(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        internalDocument.saveIfModified(outputFilePath);
                        return null;
                    }
                })
                .subscribeOn(ThreadUtils.instance.ioSchedulers.getScheduler(10));
    }

    /**
     * Checks whether the document's annotations have been modified.
     */
    public boolean wasModified() {
        // Only annotation changes are counted here; other changes to the model do not affect the
        // result.
        return this.getAnnotationProvider().isDirty();
    }
}

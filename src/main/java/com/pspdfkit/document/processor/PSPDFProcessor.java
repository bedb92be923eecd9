package com.pspdfkit.document.processor;

import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.document.DocumentPermission;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.exceptions.PSPDFInvalidLicenseException;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.jni.AnnotationChange;
import com.pspdfkit.framework.jni.AnnotationChangeMode;
import com.pspdfkit.framework.jni.DocumentPermissions;
import com.pspdfkit.framework.jni.DocumentSaveOptions;
import com.pspdfkit.framework.jni.PageRanges;
import com.pspdfkit.framework.jni.Processor;
import com.pspdfkit.framework.jni.ProcessorDelegate;
import com.pspdfkit.framework.jni.Range;
import com.pspdfkit.framework.utilities.PDFLog;
import com.pspdfkit.framework.utilities.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import rx.functions.Action0;

/**
 * PDF file processor.
 * This class allows you to create new PDF files from a document.
 * <br>
 * <b>Example:</b> Generate a new PDF document from an existing document
 * <pre class="prettyprint">
 * PSPDFDocument document = PSPDFKit.openDocument(this, $documentUri, null);
 * PSPDFProcessor processor = new PSPDFProcessor();
 * File targetFile = new File(this.getExternalFilesDir(null), "processor_test_output.pdf");
 * processor.generatePDFDocumentFromDocument(
 *     document,
 *     targetFile,
 *     null, // Use all pages.
 *     PSPDFProcessor.FLATTEN_ALL, // Flatten all annotations.
 *     new ProcessorSaveOptions("owner-password", "user-password", 128, EnumSet.allOf(DocumentPermission.class)),
 *     new ProcessorProgressListener() {
 *         &#064;Override public void onProcessingStep(int index, int total) {
 *             // Update UI.
 *         }
 *         &#064;Override public void onProcessingCompleted() {
 *             // Update UI.
 *         }
 *         &#064;Override public void onProcessingFailed(Throwable throwable) {
 *             // Update UI.
 *         }
 *     }
 * );
 * </pre>
 */
public class PSPDFProcessor {

    public static final EnumSet<AnnotationType> FLATTEN_ALL = EnumSet.allOf(AnnotationType.class);

    public static final EnumSet<AnnotationType> FLATTEN_NONE = EnumSet.noneOf(AnnotationType.class);

    /**
     * The license check runs at construction, so an unlicensed caller fails before any work is
     * scheduled.
     */
    public PSPDFProcessor () {
        if(!SharedResources.getConfig().isDocumentCreationAllowed()) {
            throw new PSPDFInvalidLicenseException("Your current license does not allow creation of new PDF documents.");
        }
    }

    /**
     * Generate a new PDF document from the source document.
     * This method uses default save options. To set passwords
     * or permissions you can use the
     * {@link #generatePDFDocumentFromDocument(PSPDFDocument, File, List, ProcessorSaveOptions, ProcessorProgressListener)}
     * method.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            PSPDFDocument sourceDocument,
            File outputFile,
            List<PageRange> pageRanges,
            ProcessorProgressListener progressListener) {
        this.generatePDFDocumentFromDocument(sourceDocument, outputFile, pageRanges, FLATTEN_ALL, ProcessorAnnotationOption.NONE, null, progressListener);
    }

    /**
     * Generate a new PDF document from the source document.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param saveOptions Options and information for saving the file.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            PSPDFDocument sourceDocument,
            File outputFile,
            List<PageRange> pageRanges,
            ProcessorSaveOptions saveOptions,
            ProcessorProgressListener progressListener) {
        this.generatePDFDocumentFromDocument(sourceDocument, outputFile, pageRanges, FLATTEN_ALL, ProcessorAnnotationOption.NONE, saveOptions, progressListener);
    }

    /**
     * Generate a new PDF document from the source document.
     * This method uses default save options. To set passwords
     * or permissions you can use the
     * {@link #generatePDFDocumentFromDocument(PSPDFDocument, File, List, EnumSet, List, ProcessorSaveOptions, ProcessorProgressListener)}
     * method.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param flattenTypes Which annotation types should be flattened (converted to non-interactive PDF drawings). Null means flatten everything.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            PSPDFDocument sourceDocument,
            File outputFile,
            List<PageRange> pageRanges,
            EnumSet<AnnotationType> flattenTypes,
            ProcessorProgressListener progressListener) {
        this.generatePDFDocumentFromDocument(sourceDocument, outputFile, pageRanges, flattenTypes, ProcessorAnnotationOption.NONE, null, progressListener);
    }

    /**
     * Generate a new PDF document from the source document.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param flattenTypes Which annotation types should be flattened (converted to non-interactive PDF drawings). Null means flatten everything.
     * @param saveOptions Options and information for saving the file.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            PSPDFDocument sourceDocument,
            File outputFile,
            List<PageRange> pageRanges,
            EnumSet<AnnotationType> flattenTypes,
            ProcessorSaveOptions saveOptions,
            ProcessorProgressListener progressListener) {
        this.generatePDFDocumentFromDocument(sourceDocument, outputFile, pageRanges, flattenTypes, ProcessorAnnotationOption.NONE, saveOptions, progressListener);
    }

    /**
     * Generate a new PDF document from the source document.
     * This method uses default save options. To set passwords
     * or permissions you can use the
     * {@link #generatePDFDocumentFromDocument(PSPDFDocument, File, List, EnumSet, List, ProcessorSaveOptions, ProcessorProgressListener)}
     * method.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param flattenTypes Which annotation types should be flattened (converted to non-interactive PDF drawings). Null means flatten everything.
     * @param annotationOptions Additional options for particular annotations. Other annotations are handled according to {@code flattenTypes}.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            PSPDFDocument sourceDocument,
            File outputFile,
            List<PageRange> pageRanges,
            EnumSet<AnnotationType> flattenTypes,
            List<ProcessorAnnotationOption> annotationOptions,
            ProcessorProgressListener progressListener) {
        this.generatePDFDocumentFromDocument(sourceDocument, outputFile, pageRanges, flattenTypes, annotationOptions, null, progressListener);
    }

    /**
     * Generate a new PDF document from the source document asynchronously on a scheduler worker.
     *
     * @param sourceDocument The input document.
     * @param outputFile The file to link the newly generated PDF document with.
     * @param pageRanges The ranges of pages that should be copied to the new PDF file. Pass {@code null} to copy all pages.
     * @param flattenTypes Which annotation types should be flattened (converted to non-interactive PDF drawings). Null means flatten everything.
     * @param annotationOptions Additional options for particular annotations. Other annotations are handled according to {@code flattenTypes}.
     * @param saveOptions Options and information for saving the file.
     * @param progressListener Progress listener to get state updates.
     */
    public void generatePDFDocumentFromDocument(
            final PSPDFDocument sourceDocument,
            final File outputFile,
            final List<PageRange> pageRanges,
            final EnumSet<AnnotationType> flattenTypes,
            final List<ProcessorAnnotationOption> annotationOptions,
            final ProcessorSaveOptions saveOptions,
            final ProcessorProgressListener progressListener) {
        if (sourceDocument == null) {
            throw new IllegalArgumentException("Source document must not be null!");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("Output file must not be null!");
        }

        // Argument checks and initialization run on the caller's thread; everything else runs
        // later on a scheduler worker, so this method returns before the output exists.
        SharedResources.ensureInitialized();
        ThreadUtils.instance.schedulers.getScheduler(1).createWorker().schedule(new Action0() {
            @Override
            public void call() {
                // Nulls are resolved inside the worker: no page ranges means all pages, no flatten
                // types means flatten everything, and no save options means the defaults.
                final List<PageRange> listPageRanges = pageRanges != null ? pageRanges : PageRange.ALL_PAGES;
                final EnumSet<AnnotationType> types = flattenTypes != null ? flattenTypes : FLATTEN_ALL;
                final List<ProcessorAnnotationOption> options = annotationOptions != null ? annotationOptions : ProcessorAnnotationOption.NONE;
                final ProcessorSaveOptions saveOptionsHolder = saveOptions != null ? saveOptions : new ProcessorSaveOptions();

                try {
                    final ArrayList<AnnotationChange> annotationChanges;
                    // When nothing is flattened and no per-annotation options are given,
                    // annotation changes stay null; this both skips the adjust step and halves the
                    // step count below.
                    if (types.equals(FLATTEN_NONE) && options.isEmpty()) { //we won't be changing any annotations
                        annotationChanges = null;
                    } else {
                        // Create a map of annotations with their flattening mode, adopting options that override defaults.
                        final SparseArrayCompat<SparseArrayCompat<ProcessorAnnotationOption.ProcessingMode>> allAnnotationsWithModes = new SparseArrayCompat<>();
                        // Explicit options are stored first, keyed by page and then object number;
                        // if two options name the same annotation, the later one wins.
                        for (final ProcessorAnnotationOption option : options) {
                            if (allAnnotationsWithModes.get(option.getPageNumber()) == null) {
                                allAnnotationsWithModes.put(option.getPageNumber(), new SparseArrayCompat<ProcessorAnnotationOption.ProcessingMode>());
                            }
                            allAnnotationsWithModes.get(option.getPageNumber()).put(option.getObjNum(), option.getProcessingMode());
                        }

                        for (int pageIndex = 0; pageIndex < sourceDocument.getPageCount(); pageIndex++) {
                            if (allAnnotationsWithModes.get(pageIndex) == null) {
                                allAnnotationsWithModes.put(pageIndex, new SparseArrayCompat<ProcessorAnnotationOption.ProcessingMode>());
                            }
                            for (Annotation annotation : sourceDocument.getAnnotationProvider().getAnnotations(pageIndex)) {
                                int objNum = annotation.getObjectNumber();
                                // Type-based defaults only fill gaps, so an explicit option always
                                // overrides the flatten set for that annotation.
                                if (allAnnotationsWithModes.get(pageIndex).indexOfKey(objNum) < 0) {
                                    ProcessorAnnotationOption.ProcessingMode mode = types.contains(annotation.getType())
                                            ? ProcessorAnnotationOption.ProcessingMode.FLATTEN
                                            : ProcessorAnnotationOption.ProcessingMode.KEEP;
                                    allAnnotationsWithModes.get(pageIndex).put(objNum, mode);
                                }
                            }
                        }

                        annotationChanges = new ArrayList<>();

                        // Convert annotations on selected pages to native changes.
                        for (int pageIndex = 0; pageIndex < sourceDocument.getPageCount(); pageIndex++) {
                            // An empty range list keeps every page. Otherwise a page is kept if
                            // any range contains it.
                            boolean keepPage = listPageRanges.isEmpty();
                            for (PageRange range : listPageRanges) {
                                keepPage = keepPage || range.isPageInRange(pageIndex);
                            }
                            if (keepPage) {
                                List<com.pspdfkit.annotations.Annotation> annots =
                                        sourceDocument.getAnnotationProvider().getAnnotations(pageIndex);
                                for (int annotationIndex = 0; annotationIndex < annots.size(); annotationIndex++) {
                                    Annotation annotation = annots.get(annotationIndex);
                                    // Changes are addressed by page index and annotation position
                                    // in the provider's list. A DELETE mode, or an annotation
                                    // missing from the map, adds no change.
                                    ProcessorAnnotationOption.ProcessingMode mode = allAnnotationsWithModes.get(pageIndex).get(annotation.getObjectNumber());
                                    if (mode == ProcessorAnnotationOption.ProcessingMode.FLATTEN) {
                                        annotationChanges.add(new AnnotationChange(pageIndex, annotationIndex, AnnotationChangeMode.FLATTEN));
                                    } else if (mode == ProcessorAnnotationOption.ProcessingMode.KEEP) {
                                        annotationChanges.add(new AnnotationChange(pageIndex, annotationIndex, AnnotationChangeMode.NO_FLATTEN));
                                    }
                                }
                            }
                        }
                    }

                    // Page count for progress. Overlapping ranges are counted once per range, so
                    // pages 0-4 and 2-6 give 10.
                    int totalPagesToProcess = 0;
                    if (listPageRanges.isEmpty()) {
                        totalPagesToProcess = sourceDocument.getPageCount();
                    } else {
                        for (PageRange pageRange : listPageRanges) {
                            totalPagesToProcess += pageRange.getNumberOfPages();
                        }
                    }
                    // With annotation changes, steps are doubled: the first half is page copying
                    // and the second half is annotations. For 10 pages, total is 20 and annotation
                    // i reports 11+i.
                    int totalSteps = totalPagesToProcess;
                    if (annotationChanges != null) {
                        totalSteps *= 2;
                    }
                    final int totalSteps2 = totalSteps;

                    final ProcessorDelegate delegate = new ProcessorDelegate() {
                        @Override
                        public void processorDidCopyPages(int step, int totalLength) {
                            if (progressListener != null) {
                                progressListener.onProcessingStep(step, totalSteps2);
                            }
                        }

                        @Override
                        public void processorDidProcessAnnotations(int annotationIndex, int annotationTotal) {
                            int step = totalSteps2 / 2 + (annotationIndex + 1);
                            if (progressListener != null) {
                                progressListener.onProcessingStep(step, totalSteps2);
                            }
                        }
                    };

                    Processor jniProcessor = Processor.create(sourceDocument.getInternal().nativeDocument, delegate);

                    // This tests the same emptiness as ALL_PAGES; the fallback below can only
                    // apply if the list is non-empty, yet no range is added.
                    if (listPageRanges.size() == 0) {
                        if (!jniProcessor.copyAllPages()) {
                            throw new ProcessorException("Failed to copy pages to new document!");
                        }
                    } else {
                        ArrayList<Range> ranges = new ArrayList<>();
                        for (PageRange pageRange : listPageRanges) {
                            ranges.add(new Range(pageRange.getFirstPage(), pageRange.getNumberOfPages()));
                        }
                        if (ranges.size() == 0) {
                            ranges.add(new Range(0, sourceDocument.getPageCount()));
                        }
                        if (!jniProcessor.copyPages(new PageRanges(ranges), null)) {
                            throw new ProcessorException("Failed to copy pages to new document!");
                        }
                    }

                    if (annotationChanges != null) {
                        jniProcessor.adjustAnnotations(annotationChanges);
                    }

                    // Convert public permission flags to native permission flags
                    List<DocumentPermissions> permissions = new ArrayList<>();
                    for (DocumentPermission permission: saveOptionsHolder.getPermissions()) {
                        // The mapping relies on DocumentPermission and DocumentPermissions
                        // declaring matching constants in the same order; reordering either enum
                        // would change the granted permissions.
                        permissions.add(DocumentPermissions.values()[permission.ordinal()]);
                    }
                    final DocumentSaveOptions saveOptionsInternal = new DocumentSaveOptions(
                            saveOptionsHolder.getUserPassword(),
                            saveOptionsHolder.getOwnerPassword(),
                            saveOptionsHolder.getKeyLength(),
                            permissions.isEmpty() ? EnumSet.noneOf(DocumentPermissions.class) : EnumSet.copyOf(permissions),
                            false
                    );

                    if (!jniProcessor.writeToFilepath(outputFile.getAbsolutePath(), saveOptionsInternal)) {
                        throw new ProcessorException("Failed to write output file!");
                    }

                    // Exactly one of completed or failed is reported, and only for
                    // ProcessorException. Any other exception escapes the worker with no listener
                    // callback.
                    if (progressListener != null) {
                        progressListener.onProcessingCompleted();
                    }
                } catch (ProcessorException e) {
                    if (progressListener != null) {
                        progressListener.onProcessingFailed(e);
                    }
                    PDFLog.log(Log.WARN, "PSPDFKit.Processor", e, "PDF file processing has failed!");
                }
            }
        });
    }
}

/*
 * Caches license feature checks per instance, so each feature is asked of License.license() at
 * most once and later calls reuse the stored answer. The Boolean fields start as null for
 * unchecked and are filled lazily under the instance lock, since every method that writes them is
 * synchronized. Annotation editing also needs the editing configuration from CollectionUtils,
 * which is read again on each call and never cached.
 */
package com.pspdfkit.framework.utilities;

import android.content.Context;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.framework.jni.License;
import com.pspdfkit.framework.jni.LicenseFeatures;

import java.util.EnumSet;
import java.util.List;

/**
 * Caches the results of license feature checks to optimize frequent calls on potentially expensive methods.
 */
public final class LicenseFeatureCache {
    /**
     * Null means not yet checked. No method resets a field once it is set, so a license change
     * after the first query is not seen by this instance.
     */
    private Boolean annotationEditingSupported;
    private Boolean textSelectionSupported;
    private Boolean indexedFtsSupported;
    private Boolean pdfCreationSupported;

    public synchronized boolean isAnnotationEditingLicensed() {
        if (annotationEditingSupported == null) {
            annotationEditingSupported = License.license().supportsFeatures(EnumSet.of(LicenseFeatures.ANNOTATION_EDITING));
        }
        return annotationEditingSupported;
    }

    /**
     * Shares annotationEditingSupported with isAnnotationEditingLicensed, so whichever runs first
     * fills the cache for both.
     */
    public synchronized boolean canEditAnnotations(Context context, PSPDFConfiguration configuration) {
        // When the editing feature in itself is not licensed we can't do any editing.
        if (annotationEditingSupported == null) {
            annotationEditingSupported = License.license().supportsFeatures(EnumSet.of(LicenseFeatures.ANNOTATION_EDITING));
        }
        if (!annotationEditingSupported) {
            return false;
        }
        // Check that the editing is allowed by the configuration.
        return (CollectionUtils.getEditingConfiguration(context, configuration).isAnnotationEditingEnabled());
    }

    /**
     * The name callers use for canEditAnnotations: the same check.
     */
    public boolean isAnnotationEditingEnabled(Context context, PSPDFConfiguration configuration) {
        return canEditAnnotations(context, configuration);
    }

    /**
     * The nested call to canEditAnnotations re-enters the same lock, and the editing configuration
     * is fetched twice.
     */
    public synchronized boolean canEditAnnotationType(Context context, PSPDFConfiguration configuration, AnnotationType annotationType) {
        if (!canEditAnnotations(context, configuration)) {
            return false;
        }

        List<AnnotationType> editableAnnotationTypesList = CollectionUtils.getEditingConfiguration(context, configuration).getEditableAnnotationTypes();
        // An empty list allows every type; for example, a list holding only INK lets INK pass and
        // rejects HIGHLIGHT.
        return (editableAnnotationTypesList.isEmpty() || editableAnnotationTypesList.contains(annotationType));
    }

    public synchronized boolean isTextSelectionLicensed() {
        if (textSelectionSupported == null) {
            textSelectionSupported = License.license().supportsFeatures(EnumSet.of(LicenseFeatures.TEXT_SELECTION));
        }
        return textSelectionSupported;
    }

    /**
     * The name callers use for isTextSelectionLicensed: the same check.
     */
    public boolean isTextSelectionAvailable() {
        return isTextSelectionLicensed();
    }

    public synchronized boolean isIndexedFtsLicensed() {
        if (indexedFtsSupported == null) {
            indexedFtsSupported = License.license().supportsFeatures(EnumSet.of(LicenseFeatures.INDEXED_FTS));
        }
        return indexedFtsSupported;
    }

    /**
     * PDF_CREATION follows the same lazy pattern, so only the first call pays for the license
     * lookup.
     */
    public synchronized boolean isPdfCreationLicensed() {
        if (pdfCreationSupported == null) {
            pdfCreationSupported = License.license().supportsFeatures(EnumSet.of(LicenseFeatures.PDF_CREATION));
        }
        return pdfCreationSupported;
    }

}

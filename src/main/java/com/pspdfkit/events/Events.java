package com.pspdfkit.events;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.framework.text.SearchResult;

import java.util.List;

public final class Events {
    private Events() {} // Not instantiatable type

    /**
     * This marker class represents an event base type.
     */
    public static abstract class Event {
    }

    /**
     * When the annotation is deselected. If reselected is true, it means the annotation was
     * reselected again after deselecting.
     */
    public static class OnAnnotationDeselected extends Event {
        public final Annotation annotation;
        public final boolean reselected;

        /**
         * reselected defaults to false.
         */
        public OnAnnotationDeselected(Annotation annotation) {
            this.annotation = annotation;
            this.reselected = false;
        }

        public OnAnnotationDeselected(Annotation annotation, boolean reselected) {
            this.annotation = annotation;
            this.reselected = reselected;
        }
    }

    /**
     * When the annotation has been selected.
     */
    public static class OnAnnotationSelected extends Event {
        public final Annotation annotation;

        public OnAnnotationSelected(Annotation annotation) {
            this.annotation = annotation;
        }
    }

    /**
     * When the annotation has been edited.
     */
    public static class OnAnnotationUpdated extends Event {
        public final int pageNumber;
        public final Annotation annotation;

        public OnAnnotationUpdated(int pageNumber, Annotation annotation) {
            this.pageNumber = pageNumber;
            this.annotation = annotation;
        }
    }

    /**
     * An event indicating a text has been selected in a PDF.
     */
    public static class OnTextSelected extends Commands.Command {
        /**
         * Extends Commands.Command, not Event; it is still an Event through that base, so type
         * filters on either class match it.
         */
        public final TextSelection selection;

        public OnTextSelected(TextSelection selection) {
            this.selection = selection;
        }
    }

    /**
     * An event indicating a new page has been selected.
     */
    public static class OnPageChanged extends Event {
        public final int pageNumber;

        public OnPageChanged(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        public String toString() {
            return "OnPageChanged{" +
                    "pageNumber=" + pageNumber +
                    '}';
        }

        /**
         * Value equality on pageNumber alone.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OnPageChanged that = (OnPageChanged) o;

            return pageNumber == that.pageNumber;
        }

        @Override
        public int hashCode() {
            // Matches equals: the page number is its own hash.
            return pageNumber;
        }
    }

    /**
     * Event that informs about a new set of search results.
     */
    public static class NewSearchResults extends Event {

        public final List<SearchResult> results;

        public NewSearchResults(List<SearchResult> results) {
            this.results = results;
        }
    }

    /**
     * Event that is triggered when the zoom scale factor changes.
     */
    public static class OnZoomScaleFactorChanged extends Event {
        public final PSPDFDocument document;
        public final float zoomScaleFactor;
        public final int page;

        /**
         * The argument order is page then zoomScaleFactor, unlike the field order.
         */
        public OnZoomScaleFactorChanged(PSPDFDocument document, int page, float zoomScaleFactor) {
            this.document = document;
            this.zoomScaleFactor = zoomScaleFactor;
            this.page = page;
        }
    }
}

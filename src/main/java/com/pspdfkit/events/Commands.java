package com.pspdfkit.events;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.framework.views.page.handler.PageHandler;

import java.util.Collection;

public final class Commands {
    private Commands() {
    } // Not instantiatable type

    /**
     * Pseudo class indicating a command
     */
    public static abstract class Command extends Events.Event {
    }

    /**
     * This command will instruct the UI to enter a new special handling mode.
     */
    public static class EnterSpecialMode extends Command {
        /**
         * Marks that no first page was given.
         */
        public static final int NO_PAGE_SET = -1;
        /**
         * Integer.MIN_VALUE so no likely real coordinate collides with it.
         */
        public static final int NO_COORDINATE_SET = Integer.MIN_VALUE;

        /**
         * The special handler that should handle the UI now.
         */
        public final PageHandler modeHandler;

        /**
         * The first page that should be handled, or {@link #NO_PAGE_SET}.
         */
        public final int pageNumber;
        /**
         * The initial coordinate in UI space, or {@link #NO_COORDINATE_SET}.
         */
        public final int x, y;

        /**
         * Enter a mode without any initial information.
         * @param modeHandler The handler to set.
         */
        public EnterSpecialMode(PageHandler modeHandler) {
            // Page and both coordinates unset; the handler must pick its own start.
            this.modeHandler = modeHandler;
            this.pageNumber = NO_PAGE_SET;
            this.x = NO_COORDINATE_SET;
            this.y = NO_COORDINATE_SET;
        }

        /**
         * Enter a mode with an initial coordinate set in UI space.
         * @param modeHandler The handler to set.
         * @param pageNumber The first page that should be handled.
         * @param x X coordinate.
         * @param y Y coordinate.
         */
        public EnterSpecialMode(PageHandler modeHandler, int pageNumber, int x, int y) {
            // The page and both coordinates are stored as given, with no check against the unset
            // markers.
            this.modeHandler = modeHandler;
            this.pageNumber = pageNumber;
            this.x = x;
            this.y = y;
        }

        /**
         * Enter a mode with an initial page number set.
         * @param modeHandler The handler to set.
         * @param pageNumber The first page that should be handled.
         */
        public EnterSpecialMode(PageHandler modeHandler, int pageNumber) {
            // Page only; both coordinates stay unset.
            this.modeHandler = modeHandler;
            this.pageNumber = pageNumber;
            this.x = NO_COORDINATE_SET;
            this.y = NO_COORDINATE_SET;
        }
    }

    /**
     * This command will instruct the UI to leave a mode.
     */
    public static class ExitSpecialMode extends Command {
    }

    /**
     * Show the annotation editor for the passed in annotation.
     */
    public static class ShowAnnotationEditor extends Command {
        public final Annotation annotation;
        /**
         * Passed through to whoever handles the editor command; this class does not act on it.
         */
        public final boolean deleteOnEmpty;

        public ShowAnnotationEditor(Annotation annotation, boolean deleteOnEmpty) {
            this.annotation = annotation;
            this.deleteOnEmpty = deleteOnEmpty;
        }
    }

    /**
     * Selects the passed in annotation.
     */
    public static class SelectAnnotation extends Command {
        public final Annotation annotation;

        public SelectAnnotation(Annotation annotation) {
            this.annotation = annotation;
        }
    }

    /**
     * Selects the passed in annotations.
     */
    public static class SelectAnnotations extends Command {
        /**
         * The collection is stored by reference, not copied.
         */
        public final Collection<Annotation> annotations;

        public SelectAnnotations(Collection<Annotation> annotations) {
            this.annotations = annotations;
        }
    }

    /**
     * Clear all selected annotations.
     */
    public static class ClearSelectedAnnotations extends Command {
    }

    /**
     * Instruct the UI to show a specific page.
     */
    public static class ShowPage extends Command {
        public final int page;
        /**
         * Defaults to false in the one-argument constructor.
         */
        public final boolean quickSnap;

        public ShowPage(int page) {
            this.page = page;
            this.quickSnap = false;
        }

        public ShowPage(int page, boolean quickSnap) {
            this.page = page;
            this.quickSnap = quickSnap;
        }

        /**
         * Value equality, so two ShowPage commands for the same page and snap mode compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ShowPage showPage = (ShowPage) o;

            return page == showPage.page && quickSnap == showPage.quickSnap;
        }

        @Override
        public int hashCode() {
            // Same fields as equals, so equal commands hash alike: page 3 with quickSnap true
            // gives 31 * 3 + 1 = 94.
            int result = page;
            result = 31 * result + (quickSnap ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ShowPage{" +
                    "page=" + page +
                    ", quickSnap=" + quickSnap +
                    '}';
        }
    }

    /**
     * This command will instruct the UI to perform an action.
     */
    public static class ExecuteAction extends Command {
        public final Action action;

        public ExecuteAction(Action action) {
            this.action = action;
        }
    }

    /**
     * This command will instruct the UI to clear the found search results.
     */
    public static class ClearSearchResults extends Command {
    }

    /**
     * action takes SHOW or HIDE. The field is not final, unlike the other commands.
     */
    public static class ToggleActionBarIconsVisibility extends Command {

        public static final int SHOW = 0;
        public static final int HIDE = 1;

        public int action;

        public ToggleActionBarIconsVisibility(int action) {
            this.action = action;
        }

    }

    /**
     * action takes TOGGLE, SHOW or HIDE.
     */
    public static class ToggleSystemBars extends Command {

        public static final int TOGGLE = 0;
        public static final int SHOW = 1;
        public static final int HIDE = 2;

        public int action;

        public ToggleSystemBars(int action) {
            this.action = action;
        }

    }


}
